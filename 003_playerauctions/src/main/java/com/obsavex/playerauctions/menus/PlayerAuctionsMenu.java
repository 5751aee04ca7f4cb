/*
 * Shows a paged inventory of unexpired auctions in the player's current category and routes clicks
 * to buying, bidding, details or admin cancellation. openMenu picks the first configured category
 * when none is set, and defers to the paginator while a search has no results yet. Otherwise it
 * runs on the scheduler's executor to fire a PlayerAuctionMenuEvent, build or reuse the cached
 * item list, fill the inventory and register it. onClick handles the refresh, category,
 * category-swapper, my-auctions and sort buttons, and anything else goes to BaseMenu. Most actions
 * clear the per-player cache before reopening so the list is rebuilt.
 */
package com.obsavex.playerauctions.menus;

import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.AuctionSortType;
import com.obsavex.playerauctions.api.events.menu.PlayerAuctionMenuEvent;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.gui.BaseMenu;
import com.obsavex.playerauctions.gui.framework.inventory.MenuResult;
import com.obsavex.playerauctions.gui.framework.inventory.MenuItems.AuctionMenuItem;
import com.obsavex.playerauctions.gui.AuctionItems;
import com.obsavex.playerauctions.gui.pagination.ItemPaginator;
import com.obsavex.playerauctions.command.framework.core.PlayerSender;
import com.obsavex.playerauctions.command.framework.core.message.key.MessageKey;
import com.obsavex.playerauctions.cooldown.Cooldown;
import com.obsavex.playerauctions.utils.PluginConfig;
import com.obsavex.playerauctions.utils.Log;
import com.obsavex.playerauctions.utils.ItemUtils;
import com.obsavex.playerauctions.utils.Cooldowns;
import com.obsavex.playerauctions.player.GuiPlayer;

import java.util.Collections;
import java.util.Iterator;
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

public class PlayerAuctionsMenu extends BaseMenu {

    public PlayerAuctionsMenu(ConfigurationSection section) {
        super(section);
        loadItemSections("items", "clickable-items");
        // The paginator reads auctions from the GUI player's category with the same unexpired
        // filter as openMenu.
        this.paginator = new ItemPaginator(
                this,
                g -> g.getCategory().getAuctions().stream()
                        .filter(e -> !e.hasExpired())
                        .collect(Collectors.toList())
        );
    }

    @Override
    public String getName() {
        return this.config.getString("name", "playerauction");
    }

    @Override
    public MenuResult openMenu(Player player, Consumer<Inventory> event, Function<String, String> name) {
        if (!canOpen(player) || !this.isEnabled()) return null;
        APlayer aPlayer = this.plugin.getAuctionPlayer(player.getUniqueId());
        GuiPlayer p = (GuiPlayer) aPlayer.getGUIPlayer();
        // A player with no category gets the first category in the plugin's list, which assumes
        // that list is non-empty.
        if (p.getCategory() == null) p.setCategory(this.plugin.getAuctionCategories().get(0));
        ACategory category = p.getCategory();
        setupPlayer(player, p);
        if (p.getSearch() != null && p.getSearchResults() == null)
            return this.paginator.open(aPlayer);
        this.plugin.getScheduler().getExecutor().execute(task -> {
            PlayerAuctionMenuEvent menuEvent = new PlayerAuctionMenuEvent(aPlayer, name == null ? this.title : name.apply(this.title), PlayerAuctionMenuEvent.MenuType.PLAYER_AUCTION);
            Bukkit.getPluginManager().callEvent(menuEvent);
            if (menuEvent.isCancelled() || this.blockedPlayers.isBlocked(player.getUniqueId())) return;
            List<AuctionMenuItem> menuItemList = this.getCachedItems(player);
            // A non-empty cache skips rebuilding; otherwise stored search results are used before
            // the category's unexpired auctions.
            Iterator<Auction> auctions = !menuItemList.isEmpty() ? Collections.<Auction>emptyList().iterator() :
                    (p.getSearchResults() == null) ? category.getAuctions().stream().filter(e -> !e.hasExpired())
                            .collect(Collectors.toList()).iterator() :
                            p.getSearchResults().iterator();
            while (auctions.hasNext()) {
                Auction auction = auctions.next();
                menuItemList.add(new AuctionMenuItem(() ->
                        AuctionItems.createItem(aPlayer, auction, this),
                        (e, item) -> {
                            if (p.notReady()) return;
                            // Shift-right by a holder of pa.admin.cancel is checked first, so for
                            // such players it never reaches the details or purchase branches.
                            if (e.getClick() == ClickType.SHIFT_RIGHT && player.hasPermission("pa.admin.cancel")) {
                                p.setReady(false);
                                // Passing a null expire time cancels the auction. Ready is
                                // restored before the response is checked, so a failed
                                // cancellation still unlocks clicks, and only a success rebuilds
                                // and reopens the menu.
                                auction.setExpireTime(null, response -> {
                                    p.setReady(true);
                                    Log.sendMessage(player, response.getMessage());
                                    if (!response.isSuccessful()) return;
                                    this.clearCache(player);
                                    this.resetPage(player);
                                    this.open(player);
                                    Log.sendMessage(player, PluginConfig.getMessage(PluginConfig.getLanguage(player), "lang.auctions-cancelled"));
                                }, true);
                                return;
                            }
                            // Only plain right click opens details here; shift-right without the
                            // admin permission falls through to the purchase path.
                            if (e.getClick() == ClickType.RIGHT) {
                                p.setPlayerAuction(auction);
                                menuManager.getMenu(AuctionDetailsMenu.class).open(player);
                                return;
                            }

                            // Permission is checked before the own-auction rule, so a player
                            // without pa.purchase only ever sees the permission message.
                            if (!player.hasPermission("pa.purchase")) {
                                this.plugin.getCommandManager().getMessenger().send(
                                        MessageKey.of("permissions", "pa.purchase"),
                                        PlayerSender.of(player)
                                );
                                return;
                            }

                            // The setting key depends on the auction mode. For a bidding auction
                            // it checks settings.bidding.bid-own and sends lang.errors.bid-own;
                            // otherwise it checks settings.auction.purchase-own and sends
                            // lang.errors.purchase-own.
                            if (auction.getAuctionPlayer().equals(aPlayer) && !PluginConfig.getConfig().getBoolean("settings." + (auction.isBidding() ? "bidding.bid-own" : "auction.purchase-own"))) {
                                Log.sendMessage(player, PluginConfig.getMessage(PluginConfig.getLanguage(player), "lang.errors." + (auction.isBidding() ? "bid" : "purchase") + "-own"));
                                return;
                            }

                            BidMenu bidMenu = menuManager.getMenu(BidMenu.class);
                            // Bidding auctions only take the offer-cooldown and BidMenu route when
                            // BidMenu is enabled. With it disabled they fall through to the
                            // purchase cooldown and direct purchase below.
                            if (auction.isBidding() && bidMenu.isEnabled()) {
                                Cooldown.Entry cooldown = Cooldowns.offerCooldown.getCooldown(player);
                                if (cooldown != null) {
                                    Log.sendMessage(player,
                                            PluginConfig.getMessage(PluginConfig.getLanguage(player), "lang.errors.offer-cooldown")
                                                    .replace("%cooldown%", cooldown.getFormattedTime())
                                    );
                                    return;
                                }
                                p.setPlayerAuction(auction);
                                bidMenu.open(player);
                                return;
                            }

                            // The purchase cooldown applies both to opening PurchaseMenu and to
                            // the direct buy, since it is checked before either.
                            Cooldown.Entry cooldown = Cooldowns.purchaseCooldown.getCooldown(player);
                            if (cooldown != null) {
                                Log.sendMessage(player,
                                        PluginConfig.getMessage(PluginConfig.getLanguage(player), "lang.errors.purchase-cooldown")
                                                .replace("%cooldown%", cooldown.getFormattedTime())
                                );
                                return;
                            }

                            PurchaseMenu purchaseMenu = menuManager.getMenu(PurchaseMenu.class);
                            // With PurchaseMenu enabled the buy is confirmed there; only when it
                            // is disabled does the click buy the full item amount immediately.
                            if (purchaseMenu.isEnabled()) {
                                p.setPlayerAuction(auction);
                                purchaseMenu.open(player);
                                return;
                            }

                            // Ready is cleared before buying and restored only in the completion
                            // callback, which also rebuilds and reopens the menu.
                            p.setReady(false);
                            auction.buy(aPlayer, auction.getItemAmount(), () -> {
                                this.clearCache(player);
                                this.open(player);
                                p.setReady(true);
                            });

                        },
                        auction)
                        .withComparator((a, b) -> Log.compare((Auction) a.data, (Auction) b.data, p.getSortType()))
                );
            }
            MenuResult result = super.createInventory(s -> formatTitle(menuEvent.getTitle(), p, menuItemList));
            // Search results last for one open only; the next open shows the category again.
            p.setSearchResults(null);
            fillInventory(player, menuItemList, result, i -> {
                if (event != null)
                    event.accept(i);
                menuEvent.postEvent();
            });
            registerOpen(result, p);
            this.config.getStringList("open-actions").forEach(a -> Log.runAction(player, a));
        });
        return null;
    }

    @Override
    public boolean onClick(InventoryClickEvent event, MenuResult result) {
        Player player = (Player) event.getWhoClicked();
        runClickActions(player, event, this);
        GuiPlayer p = (GuiPlayer) this.plugin.getAuctionPlayer(player.getUniqueId()).getGUIPlayer();
        ConfigurationSection section = this.config.getConfigurationSection("clickable-items");
        if (section == null) return true;
        // The cooldown is read for the clicked slot before any button check and is shared by the
        // refresh and sort branches.
        int cooldown = section.getInt(getItemPath(event.getSlot(), true, "slot", "clickable-items") + ".cooldown");
        if (ItemUtils.getSlots(section, "refresh.slot", player).contains(event.getSlot())) {
            // While the refresh cooldown is active the click is consumed without refreshing.
            if (Cooldowns.refreshCooldown.getCooldown(player) != null) return true;

            this.clearCache(player);
            this.resetPage(player);
            this.open(player);
            // The cooldown starts only after the reopen has been requested, so a refresh that was
            // blocked above does not restart it.
            Cooldowns.refreshCooldown.setCooldown(player, cooldown);
            return true;
        }

        if (ItemUtils.getSlots(section, "category.slot", player).contains(event.getSlot())
                && this.menuManager.getMenu(CategoryMenu.class).isEnabled()) {
            this.menuManager.getMenu(CategoryMenu.class).open(player);
            return true;
        }

        if (ItemUtils.getSlots(section, "category-swapper.slot", player).contains(event.getSlot())
                && this.menuManager.getMenu(CategoryMenu.class).isEnabled()) {
            List<ACategory> categories = this.plugin.getAuctionCategories();
            if (categories.isEmpty()) return true;
            // Left click moves forward and wraps, other clicks move back. With 3 categories, index
            // 2 left-clicked gives 0 and index 0 right-clicked gives 2. A category missing from
            // the list gives -1, which becomes 0 on left click and 2 otherwise.
            int next = categories.indexOf(p.getCategory());
            p.setCategory(categories.get(event.isLeftClick() ? (
                    next == categories.size() - 1 ? 0 : next + 1
            ) : (
                    next <= 0 ? categories.size() - 1 : next - 1
            )));
            this.clearCache(player);
            // The cache is cleared before switching so the new category's auctions are rebuilt
            // rather than the old cached items reused.
            switchCategory(this, p, p.getCategory());
            return true;
        }

        MyAuctionsMenu myAuctionsMenu = this.menuManager.getMenu(MyAuctionsMenu.class);
        if (ItemUtils.getSlots(section, "myauctions.slot", player).contains(event.getSlot())
                && myAuctionsMenu.isEnabled()) {
            myAuctionsMenu.open(player);
            return true;
        }

        // Unlike the expired menu, this uses the cooldown read earlier for the clicked slot.
        if (ItemUtils.getSlots(section, "sort.slot", player).contains(event.getSlot())) {
            AuctionSortType type = AuctionSortType.getNext(p.getSortType(), PluginConfig.getConfig());
            if (!p.changeSortType(type, cooldown)) return true;

            this.clearCache(player);
            this.open(player);
            return true;
        }
        return super.onClick(event, result);
    }
}
