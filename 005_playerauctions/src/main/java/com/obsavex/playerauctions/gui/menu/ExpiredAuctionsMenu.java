/*
 * Builds the menu that lists the viewer's own expired auctions from the "expiredauctions" section
 * of the expired menu config, and lets the player collect them back. Clicks run configured slot
 * commands first. Next, previous, main-menu and sort slots are then handled on the click thread. A
 * permission and ready check follows, after which search or item handling runs asynchronously.
 * Collecting removes the auction and, in its removal callback, clears the slot, reopens page 0 and
 * gives the player the item with the auction's stored amount. Unlike the main auction menu,
 * openPage does not clear readiness, and showAuctions only restores it when a page is actually
 * displayed.
 */
package com.obsavex.playerauctions.gui.menu;

import com.obsavex.playerauctions.AuctionPlugin;
import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.events.PlayerAuctionRemoveEvent;
import com.obsavex.playerauctions.api.player.AGUIPlayer;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.auction.AuctionItemStack;
import com.obsavex.playerauctions.auction.OrderType;
import com.obsavex.playerauctions.gui.BaseMenu;
import com.obsavex.playerauctions.gui.framework.inventory.AuctionGuiHolder;
import com.obsavex.playerauctions.gui.framework.inventory.MenuBuilder;
import com.obsavex.playerauctions.gui.search.ExpiredSearchHandler;
import com.obsavex.playerauctions.manager.AuctionManager;
import com.obsavex.playerauctions.manager.CommandToggles;
import com.obsavex.playerauctions.player.AuctionGuiPlayer;
import com.obsavex.playerauctions.utils.ChatUtils;
import com.obsavex.playerauctions.utils.ConfigItemUtil;
import com.obsavex.playerauctions.utils.ConfigManager;
import com.obsavex.playerauctions.utils.text.ColorFormatter;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

public class ExpiredAuctionsMenu extends BaseMenu {

    public ExpiredAuctionsMenu(AuctionPlugin plugin, AuctionManager auctionManager, CommandToggles commandToggles) {
        super(plugin, auctionManager, commandToggles);
        // When the menu is disabled the constructor stops before creating the search handler or
        // menu, so nothing is cached either.
        if (!this.isActive()) return;
        this.searchHandler = new ExpiredSearchHandler(plugin, auctionManager, commandToggles);
        // The menu size defaults to 54 slots when expiredauctions.size is missing.
        this.menu = new MenuBuilder(ConfigManager.getExpiredMenuConfig().getInt("expiredauctions.size", 54), "Cached").onClick((event, holder) -> {
            Player player = (Player) event.getWhoClicked();
            AuctionGuiPlayer auctionPlayerGUI = (AuctionGuiPlayer) auctionManager.getAuctionPlayer(player.getUniqueId()).getGUIPlayer();
            APlayer auctioneer = this.resolveAuctionPlayer(auctionPlayerGUI);

            String itemKey = this.findSlotPath(event.getSlot(), "expiredauctions", new String[]{"clickable-items", "items"});
            if (itemKey != null) {
                ConfigManager.getExpiredMenuConfig().getStringList(itemKey + ".commands").forEach(command -> ChatUtils.runCommand(player, command));
                // A middle click, for example, runs the list under "<itemKey>.middle-commands".
                ConfigManager.getExpiredMenuConfig().getStringList(itemKey + "." + event.getClick().name().toLowerCase() + "-commands").forEach(command -> ChatUtils.runCommand(player, command));
            }

            ConfigurationSection clickableItems = ConfigManager.getExpiredMenuConfig().getConfigurationSection("expiredauctions.clickable-items");
            // Without clickable-items, item clicks are ignored as well, because the collect logic
            // comes after this return.
            if (clickableItems == null) return true;
            // --------- HANDLE CLICKABLE ITEMS --------- //
            if (ConfigItemUtil.getSlots(clickableItems, "next-page.slot").contains(event.getSlot())) {
                // Page bounds are left to setPage inside showAuctions.
                this.openPage(auctioneer, player, auctionPlayerGUI.getPage() + 1, false, true);
                return true;
            }
            if (ConfigItemUtil.getSlots(clickableItems, "previous-page.slot").contains(event.getSlot())) {
                this.openPage(auctioneer, player, auctionPlayerGUI.getPage() - 1, false, true);
                return true;
            }
            if (ConfigItemUtil.getSlots(clickableItems, "menu.slot").contains(event.getSlot())) {
                // The menu slot returns to the main auction menu on its first category at page 0
                // and clears any search.
                commandToggles.getAuctionMenu().openPage(auctionPlayerGUI.getAuctionPlayer(), (ACategory) auctionManager.getCategories().get(0), 0, true);
                return true;
            }
            if (ConfigItemUtil.getSlots(clickableItems, "sort.slot").contains(event.getSlot())) {
                OrderType orderType = OrderType.next(auctionPlayerGUI.getOrderType());
                // The page is only reopened when changeOrder accepts the new order type.
                if (!auctionPlayerGUI.changeOrder(orderType, clickableItems.getConfigurationSection("sort"))) return true;
                this.openPage(auctioneer, player, auctionPlayerGUI.getPage(), false);
                return true;
            }

            // The permission check applies to every click not handled above, including empty
            // slots. Players without pa.collect get the no-permission message instead.
            if (!player.hasPermission("pa.collect")) {
                ChatUtils.sendMessage((CommandSender)player, ConfigManager.getMessage(ConfigManager.getLangConfig(), "lang.errors.no-permission").replace("%reason%", "").replace("%permission%", "pa.collect"));
                return true;
            }
            if (auctionPlayerGUI.notReady()) return true;

            // Readiness is cleared before scheduling the task, so a second click made before the
            // task finishes stops at the notReady check.
            auctionPlayerGUI.setReady(false);
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                ConfigurationSection search = ConfigManager.getExpiredMenuConfig().getConfigurationSection("expiredauctions.search");
                if (search != null) {
                    if (ConfigItemUtil.getSlots(search, "item.slot").contains(event.getSlot()) && search.getBoolean("enabled")) {
                        // The supplier recomputes the expired auctions each time it is called, so
                        // search sees the current list.
                        this.searchHandler.openSearch(player, "expiredauctions", () -> auctioneer.getPlayerAuctions().stream().filter(Auction::hasExpired).collect(Collectors.toList()));
                        return;
                    }
                }

                for (AuctionItemStack itemStack : auctionPlayerGUI.getPageItems()) {
                    if (event.getSlot() == itemStack.getSlot()) {
                        Auction auction = itemStack.getAuction();
                        // A matching slot with no auction keeps scanning. If nothing else matches,
                        // readiness is restored after the loop.
                        if (auction == null) continue;
                        // With the preview menu active, right and shift-right clicks preview the
                        // auction and restore readiness at once without removing it.
                        if (commandToggles.getPreviewMenu().isActive() && (event.getClick() == ClickType.RIGHT || event.getClick() == ClickType.SHIFT_RIGHT)) {
                            commandToggles.getPreviewMenu().open(player, auction);
                            auctionPlayerGUI.setReady(true);
                            return;
                        }

                        // the GUI player becomes ready again once the removal callback has run
                        auction.removeAuction(PlayerAuctionRemoveEvent.Cause.MANUAL, () -> {
                            // The clicked slot is cleared and the page reopened before the item is
                            // handed over.
                            event.setCurrentItem(null);
                            player.updateInventory();
                            commandToggles.getExpiredMenu().openPage(auctioneer, player, 0, false);
                            ItemStack itemStack1 = auction.getItem();
                            // The item is given with the auction's stored amount. An auction
                            // recorded with 16 items yields a stack of 16.
                            itemStack1.setAmount(auction.getItemAmount());
                            ChatUtils.giveItem(player, itemStack1);
                            auctionPlayerGUI.setReady(true);
                        });
                        // Returning here leaves readiness to the removal callback.
                        return;
                    }
                }
                // Reached when no page item with an auction matches the clicked slot.
                auctionPlayerGUI.setReady(true);
            });
            return true;
        });
        this.menu.setOption("needed_page_items", ConfigManager.getExpiredMenuConfig().getBoolean("expiredauctions.show-needed-page-items"));
        this.cacheItems("expiredauctions", "items", "clickable-items");
    }

    @Override
    public boolean isActive() {
        // A missing expiredauctions.enabled key reads as false.
        return ConfigManager.getExpiredMenuConfig().getBoolean("expiredauctions.enabled");
    }

    @Override
    public String getMenuName() {
        // The configured title is colour-formatted before use.
        return ColorFormatter.colorize(ConfigManager.getExpiredMenuConfig().getString("expiredauctions.title"));
    }

    public void openPage(APlayer player, Player bPlayer, int page, boolean clearSearches) {
        this.openPage(player, bPlayer, page, clearSearches, false); // don't refresh by default
    }

    public void openPage(APlayer player, Player bPlayer, int page, boolean clearSearches, boolean refresh) {
        // The GUI player is looked up by the Bukkit player's UUID, while the auction list comes
        // from the APlayer argument.
        AGUIPlayer aguiPlayer = this.auctionManager.getAuctionPlayer(bPlayer.getUniqueId()).getGUIPlayer();
        if (clearSearches) aguiPlayer.setSearch(null);
        Bukkit.getScheduler().runTaskAsynchronously(this.plugin, () -> {
            // The expired list is computed once, before the search check. Search results reuse
            // this snapshot through the supplier.
            List<Auction> auctions = player.getPlayerAuctions().stream().filter(Auction::hasExpired).collect(Collectors.toList());
            if (aguiPlayer.getSearch() != null) {
                this.searchHandler.showResults(aguiPlayer.getAuctionPlayer(), page, () -> auctions);
                return;
            }
            this.showAuctions(aguiPlayer.getAuctionPlayer(), auctions, page, this.getMenuName(), refresh);
        });
    }

    public void showAuctions(APlayer player, List<Auction> auctions, int page, String title, boolean refresh) {
        Player bPlayer = player.getPlayer();
        this.wakeSleepingPlayer(bPlayer);
        AuctionGuiPlayer aguiPlayer = (AuctionGuiPlayer) player.getGUIPlayer();
        // A refused page returns without changing the ready flag.
        if (!aguiPlayer.setPage(page, refresh)) return;
        aguiPlayer.setPreviousInventory("expiredauctions");
        AuctionGuiHolder holder = this.buildAuctionPage(auctions, aguiPlayer, "expiredauctions", null, title);
        if (holder == null) return;
        // Displays the holder, runs open-actions as the player, and only then marks the player
        // ready.
        holder.display(bPlayer);
        ConfigManager.getExpiredMenuConfig().getStringList("expiredauctions.open-actions").forEach(command -> ChatUtils.runCommand(bPlayer, command));
        aguiPlayer.setReady(true);
    }

}
