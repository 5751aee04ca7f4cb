/*
 * Builds the player's own-auctions menu: it lists the player's unexpired auctions, or the stored
 * search results, as clickable entries, and routes clicks to cancel, preview, sort or other menus.
 * openMenu first defers to the search flow when a search is pending without results. Otherwise it
 * builds and fills the inventory inside an asynchronous task, so it always returns null and
 * callers get the inventory only through postOpen. A per-player ready flag on GuiPlayer is cleared
 * before a cancel request and set again in its callback, so repeated clicks are ignored while one
 * request is in flight.
 */
package com.obsavex.playerauctions.gui.auction;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.AuctionSortType;
import com.obsavex.playerauctions.api.auction.product.ASerializableProduct;
import com.obsavex.playerauctions.api.events.PlayerAuctionMenuEvent;
import com.obsavex.playerauctions.api.events.PlayerAuctionRemoveEvent;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.commands.framework.core.CommandContext;
import com.obsavex.playerauctions.commands.framework.core.config.lang.Lang;
import com.obsavex.playerauctions.gui.AuctionItems;
import com.obsavex.playerauctions.gui.ConfiguredSearchMenu;
import com.obsavex.playerauctions.gui.base.menu.InventoryMenu;
import com.obsavex.playerauctions.gui.base.menu.ItemMenu;
import com.obsavex.playerauctions.gui.search.AuctionList;
import com.obsavex.playerauctions.player.GuiPlayer;
import com.obsavex.playerauctions.utils.AuctionUtils;
import com.obsavex.playerauctions.utils.ConfigUtils;
import com.obsavex.playerauctions.utils.ConfigUtils2;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class MyAuctionsMenu extends ConfiguredSearchMenu {

    public MyAuctionsMenu(final ConfigurationSection config) {
        super(config);

        // Both configured sections are cached up front; handleClick later reads "clickable-items"
        // again to match slots.
        cacheItems("items", "clickable-items");
        // The search source gives the same unexpired-auction list that openMenu uses when no
        // search results are stored.
        this.search = new AuctionList(
                this,
                guiPlayer -> this.getAuctionPlayer2(guiPlayer).getPlayerAuctions().stream().filter(auction -> !auction.hasExpired()).collect(Collectors.toList()));
    }

    @Override
    public String getTitle() {
        return this.config.getString("name", "myauctions");
    }

    @Override
    public InventoryMenu openMenu(final Player player, final Consumer<Inventory> postOpen, final Function<String, String> title) {
        // A null return here and from the asynchronous path look the same to callers, so null does
        // not mean the menu was refused.
        if (!this.canOpen(player) || !this.isEnabled()) {
            return null;
        }

        final APlayer aPlayer = this.plugin.getAuctionPlayer(player.getUniqueId());
        final GuiPlayer guiPlayer = (GuiPlayer) aPlayer.getGUIPlayer();

        this.resetSearch(player, guiPlayer);

        // A search that is set but has no results yet is handed to the search list, which opens
        // instead of this menu.
        if (guiPlayer.getSearch() != null && guiPlayer.getSearchResults() == null) {
            return this.search.open(aPlayer);
        }

        Bukkit.getScheduler().runTaskAsynchronously(this.bukkitPlugin, () -> {
            PlayerAuctionMenuEvent event = new PlayerAuctionMenuEvent(aPlayer, title == null ? this.title : title.apply(this.title), PlayerAuctionMenuEvent.MenuType.MY_AUCTIONS);
            Bukkit.getPluginManager().callEvent(event);

            // The event is fired off the main thread, and a cancelled event or a held action lock
            // stops the open without building anything.
            if (event.isCancelled() || this.actionLocks.isLocked(player.getUniqueId())) {
                return;
            }

            final List<ItemMenu.ItemPlacement> items = this.createItems(player);
            // Auction entries are added only when createItems returned no placements; otherwise
            // the list is empty. Stored search results take priority over the player's live
            // auctions.
            final List<Auction> auctions =
                    !items.isEmpty() ? Collections.emptyList() : guiPlayer.getSearchResults() == null ?
                    this.getAuctionPlayer2(guiPlayer).getPlayerAuctions().stream().filter(auction -> !auction.hasExpired()).collect(Collectors.toList()) :
                    guiPlayer.getSearchResults();
            for (Auction auction : auctions) {
                ItemMenu.ItemPlacement placement = new ItemMenu.ItemPlacement(
                        () -> AuctionItems.createAuctionItem(aPlayer, auction, this),
                        (e, g) -> {
                            // The ready flag drops clicks while a previous cancel is still waiting
                            // for its callback.
                            if (guiPlayer.notReady()) {
                                return;
                            }

                            // Any click except right or shift-right cancels the auction; those two
                            // open the preview instead.
                            if (e.getClick() != ClickType.RIGHT && e.getClick() != ClickType.SHIFT_RIGHT) {
                                if (!player.hasPermission("pa.cancel")) {
                                    this.plugin.getCommandManager().getMessenger().send(
                                            Lang.get("permissions", "pa.cancel"),
                                            CommandContext.of(player));
                                    return;
                                }

                                // Ready is cleared before the request, and every callback path
                                // below sets it back to true.
                                guiPlayer.setReady(false);

                                // With "cancel-collect" on, the auction is removed and its product
                                // goes straight back to the player, instead of being expired for
                                // later collection.
                                if (this.config.getBoolean("cancel-collect")) {
                                    auction.removeAuction(PlayerAuctionRemoveEvent.Cause.MYAUCTIONS_MENU, () -> {
                                        // The callback clears the clicked slot and reopens the
                                        // menu from the first page before the product is handed
                                        // over.
                                        e.setCurrentItem(null);
                                        player.updateInventory();
                                        this.resetPage(player);
                                        this.invalidate(player);
                                        this.open(player);
                                        ASerializableProduct serializableProduct = auction.getSerializableProduct();
                                        serializableProduct.getProductProvider(this.plugin)
                                                .giveProduct(serializableProduct.getProduct(), player);
                                        guiPlayer.setReady(true);
                                    });

                                    return;
                                }

                                // Setting a null expire time is the non-collect cancel; the
                                // response message is always shown, but the menu is rebuilt only
                                // on success.
                                auction.setExpireTime(null, response -> {
                                    AuctionUtils.sendMessage(player, response.getMessage());

                                    if (response.isSuccessful()) {
                                        this.resetPage(player);
                                        this.invalidate(player);
                                        // Ready is restored only after the reopen finishes, so the
                                        // player cannot click the stale menu in between.
                                        this.reopen(player, (i) -> guiPlayer.setReady(true));
                                    } else {
                                        guiPlayer.setReady(true);
                                    }
                                }, false);
                            } else {
                                // The chosen auction is stored on the GuiPlayer so that
                                // PreviewMenu can read it when it opens.
                                guiPlayer.setPlayerAuction(auction);
                                this.settings.getMenu(PreviewMenu.class)
                                        .open(player);
                            }
                        }, auction)
                        .withComparator((first, second) -> AuctionUtils.compare((Auction) first.value, (Auction) second.value, guiPlayer.getSortType()));
                items.add(placement);
            }

            InventoryMenu inventoryMenu = super.createMenu(s -> this.parseTitleWithItems(event.getTitle(), guiPlayer, items));
            // Search results are cleared once the menu is built, so the next open falls back to
            // the live auction list unless a new search sets them again.
            guiPlayer.setSearchResults(null);
            this.setupMenu(inventoryMenu, guiPlayer);

            this.populate(player, items, inventoryMenu, (i) -> {
                if (postOpen != null) {
                    postOpen.accept(i);
                }
                // postEvent runs only after populate has filled the inventory and the caller's
                // postOpen has run.
                event.postEvent();
            });

            // Open actions run on every successful open, including reopens after a cancel or a
            // sort change.
            this.config.getStringList("open-actions").forEach(cmd -> AuctionUtils.runAction(player, cmd));
        });
        return null;
    }

    @Override
    public boolean handleClick(InventoryClickEvent event, InventoryMenu inventoryMenu) {
        final Player player = (Player) event.getWhoClicked();
        final GuiPlayer guiPlayer = (GuiPlayer) this.plugin.getAuctionPlayer(player.getUniqueId()).getGUIPlayer();

        // The shared click handling runs before any slot checks, so it happens even for slots
        // matched below.
        this.handlePlayerClick(player, event);

        final ConfigurationSection items = this.config.getConfigurationSection("clickable-items");
        // Without a "clickable-items" section the click is reported handled and the base handler
        // is skipped.
        if (items == null) {
            return true;
        }

        if (ConfigUtils2.getSlots(items, "menu.slot", player).contains(event.getSlot())) {
            this.settings.getMenu(PlayerAuctionsMenu.class).open(player);
            return true;
        }

        final ExpiredAuctionsMenu expiredAuctionsMenu = this.settings.getMenu(ExpiredAuctionsMenu.class);
        // A click on the expired slot while ExpiredAuctionsMenu is disabled is not consumed here
        // and falls through to the later checks.
        if (ConfigUtils2.getSlots(items, "expired.slot", player).contains(event.getSlot())
                && expiredAuctionsMenu.isEnabled()) {
            expiredAuctionsMenu.open(player);
            return true;
        }

        if (ConfigUtils2.getSlots(items, "sort.slot", player).contains(event.getSlot())) {
            // Sorting moves to the next type allowed by the sort config, then reopens from the
            // first page.
            guiPlayer.setSortType(AuctionSortType.getNext(guiPlayer.getSortType(), ConfigUtils.getSortConfig()));
            this.resetPage(player);
            this.open(player);
            return true;
        }

        // Placeholders are rebuilt from config on each click and matched to the clicked item by
        // equals.
        final ItemStack availablePlaceholder = ConfigUtils2.createItem(this.getConfig().getConfigurationSection("available-placeholder"), true);
        final ItemStack limitPlaceholder = ConfigUtils2.createItem(this.getConfig().getConfigurationSection("limit-placeholder"), true);

        if (availablePlaceholder != null && availablePlaceholder.equals(event.getCurrentItem())) {
            this.getConfig().getStringList("available-placeholder.commands").forEach(cmd -> AuctionUtils.runAction(player, cmd));
            // Click-specific commands use the lower-cased click name, so a SHIFT_RIGHT click reads
            // "available-placeholder.shift_right-commands" after the common list.
            this.getConfig().getStringList("available-placeholder." + event.getClick().name().toLowerCase() + "-commands").forEach(cmd -> AuctionUtils.runAction(player, cmd));
            return true;
        }

        if (limitPlaceholder != null && limitPlaceholder.equals(event.getCurrentItem())) {
            this.getConfig().getStringList("limit-placeholder.commands").forEach(cmd -> AuctionUtils.runAction(player, cmd));
            this.getConfig().getStringList("limit-placeholder." + event.getClick().name().toLowerCase() + "-commands").forEach(cmd -> AuctionUtils.runAction(player, cmd));
            return true;
        }

        return super.handleClick(event, inventoryMenu);
    }
}
