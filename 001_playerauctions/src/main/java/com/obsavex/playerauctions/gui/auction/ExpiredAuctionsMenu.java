/*
 * Shows a player their own expired auctions and lets them take the items back. When a search is
 * pending, open hands the build to the auction list. Otherwise an async task fires a menu event,
 * builds one clickable entry per expired auction and shows the inventory. A normal click on an
 * entry collects it, and a right or shift-right click opens the preview menu. onClick handles the
 * back and sort slots before deferring to the parent menu.
 */
package com.obsavex.playerauctions.gui.auction;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.AuctionSortType;
import com.obsavex.playerauctions.api.auction.product.ASerializableProduct;
import com.obsavex.playerauctions.api.events.PlayerAuctionMenuEvent;
import com.obsavex.playerauctions.api.events.PlayerAuctionRemoveEvent;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.command.framework.core.CommandContext;
import com.obsavex.playerauctions.command.framework.core.config.messages.Messages;
import com.obsavex.playerauctions.gui.AuctionItems;
import com.obsavex.playerauctions.gui.ConfiguredSearchMenu;
import com.obsavex.playerauctions.gui.inventory.menu.InventoryMenu;
import com.obsavex.playerauctions.gui.inventory.menu.MenuItems.ItemPlacement;
import com.obsavex.playerauctions.gui.list.ExpiredAuctionList;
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

public class ExpiredAuctionsMenu extends ConfiguredSearchMenu {

    /**
     * Caches both item sections, then gives the list a supplier that keeps only the viewer's
     * auctions whose hasExpired is true, the same filter that open applies on its direct path.
     */
    public ExpiredAuctionsMenu(final ConfigurationSection config) {
        super(config);

        this.cacheItems("items", "clickable-items");
        this.auctionList = new ExpiredAuctionList(this, viewer ->
                this.getAuctionPlayer(viewer).getPlayerAuctions().stream().filter(Auction::hasExpired).collect(Collectors.toList()));
    }

    @Override
    public String getTitle() {
        return this.config.getString("name", "expiredauctions");
    }

    @Override
    public InventoryMenu open(final Player player, final Consumer<Inventory> consumer, final Function<String, String> function) {
        if (!canOpen(player) || !this.isEnabled()) return null;
        final APlayer auctionPlayer = plugin.getAuctionPlayer(player.getUniqueId());
        final GuiPlayer guiPlayer = (GuiPlayer) auctionPlayer.getGUIPlayer();
        this.resetSearch(player, guiPlayer);

        // A pending search with no preset auction list is built by auctionList, and its result is
        // returned. Every other path returns null, because the inventory is only shown later from
        // the task.
        if (guiPlayer.getSearch() != null && guiPlayer.getAuctions() == null) {
            return this.auctionList.build(auctionPlayer);
        }
        // Everything in this task runs off the main thread, so open has already returned before
        // the event fires or the inventory exists.
        Bukkit.getScheduler().runTaskAsynchronously(bukkitPlugin, () -> {
            final PlayerAuctionMenuEvent event = new PlayerAuctionMenuEvent(auctionPlayer,
                    function == null ? this.title : function.apply(this.title), PlayerAuctionMenuEvent.MenuType.EXPIRED_AUCTIONS);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled() || this.antiSpam.isBlocked(player.getUniqueId())) return;
            final List<ItemPlacement> items = this.getCachedItems(player);
            // If getCachedItems already holds entries, they are reused and no auction entries are
            // added. Otherwise the auctions come from the preset on guiPlayer or, when there is
            // none, from the player's expired auctions.
            final List<Auction> list = !items.isEmpty() ? Collections.emptyList() : (guiPlayer.getAuctions() == null ?
                    this.getAuctionPlayer(guiPlayer).getPlayerAuctions().stream().filter(Auction::hasExpired).collect(Collectors.toList()) : guiPlayer.getAuctions());

            for (final Auction auction : list) {
                // Each icon is built lazily by AuctionItems. The comparator reads guiPlayer's sort
                // type when it compares, so a sort change only needs the item cache cleared.
                items.add(new ItemPlacement(() -> AuctionItems.createAuctionItem(auctionPlayer, auction, this), (event1, guiItem) -> {
                    // Ready is cleared before removeAuction and only set back inside its callback,
                    // so further clicks are ignored while a removal is in progress.
                    if (guiPlayer.notReady()) return;
                    if (event1.getClick() != ClickType.RIGHT && event1.getClick() != ClickType.SHIFT_RIGHT) {
                        if (!player.hasPermission("pa.collect")) {
                            plugin.getMessages().getSender().send(Messages.get("permissions", "pa.collect"),
                                    CommandContext.forPlayer(player));
                            return;
                        }
                        guiPlayer.setReady(false);
                        auction.removeAuction(PlayerAuctionRemoveEvent.Cause.EXPIRED_AUCTIONS_MENU, () -> {
                            // The callback empties the clicked slot, clears both caches and
                            // reshows the menu, then hands the auction's product to the player
                            // through its product provider.
                            event1.setCurrentItem(null);
                            player.updateInventory();
                            this.clearItemCache(player);
                            this.clearAuctionCache(player);
                            this.show(player);
                            final ASerializableProduct product = auction.getSerializableProduct();
                            product.getProductProvider(plugin).giveProduct(product.getProduct(), player);
                            guiPlayer.setReady(true);
                        });
                        return;
                    }
                    guiPlayer.setPlayerAuction(auction);
                    settings.getMenu(PreviewMenu.class).show(player); // preview auction
                }, auction).setComparator((o1, o2) ->
                        AuctionUtils.compareAuctions((Auction) o1.value, (Auction) o2.value, guiPlayer.getSortType())));
            }
            final InventoryMenu inventoryMenu = super.createInventory(s ->
                    this.parseTitleWithItems(event.getTitle(), guiPlayer, items));

            // Clearing the preset after use means a later open loads the expired auctions again,
            // unless a preset is set first.
            guiPlayer.setAuctions(null);
            this.initMenu(inventoryMenu, guiPlayer);
            // The caller's consumer and the event's postEvent run only once showInventory has
            // produced the inventory.
            this.showInventory(player, items, inventoryMenu, inventory -> {
                if (consumer != null) consumer.accept(inventory);
                event.postEvent();
            });
            this.config.getStringList("open-actions").forEach(action -> AuctionUtils.runCommand(player, action));
        });
        return null;
    }

    @Override
    public boolean onClick(final InventoryClickEvent event, final InventoryMenu inventory) {
        // handleClick runs for every click. Without a clickable-items section the method returns
        // true and the parent handler is never reached.
        final Player player = (Player) event.getWhoClicked();
        final GuiPlayer guiPlayer = (GuiPlayer) plugin.getAuctionPlayer(player.getUniqueId()).getGUIPlayer();
        this.handleClick(player, event);
        final ConfigurationSection itemsSection = this.config.getConfigurationSection("clickable-items");
        if (itemsSection == null) return true;

        if (ConfigUtils2.getSlots(itemsSection, "menu.slot", player).contains(event.getSlot())) {
            settings.getMenu(PlayerAuctionsMenu.class).show(player);
            return true;
        }

        // Only the item cache is cleared, since the rebuilt entries pick up the new sort type
        // through their comparator.
        if (ConfigUtils2.getSlots(itemsSection, "sort.slot", player).contains(event.getSlot())) {
            guiPlayer.setSortType(AuctionSortType.getNext(guiPlayer.getSortType(), ConfigUtils.getConfig()));
            this.clearItemCache(player);
            this.show(player);
            return true;
        }
        return super.onClick(event, inventory);
    }
}
