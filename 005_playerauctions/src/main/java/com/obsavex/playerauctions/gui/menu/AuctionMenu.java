/*
 * Builds the main auction browsing menu from the "pauction" section of the auction menu config and
 * routes its clicks. A click first runs any commands configured for the clicked slot. Navigation,
 * sort, category and my-auctions slots are then handled on the click thread, while search and
 * auction-item clicks are handed to an async task. openPage marks the GUI player not ready, picks
 * and filters the auction list asynchronously, and passes it either to the search handler or to
 * showAuctions. showAuctions sets the player ready again on each of its exits, and that ready flag
 * is what gates item clicks while a page or purchase is in flight.
 */
package com.obsavex.playerauctions.gui.menu;

import com.obsavex.playerauctions.AuctionPlugin;
import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.player.AGUIPlayer;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.auction.AuctionItemStack;
import com.obsavex.playerauctions.auction.OrderType;
import com.obsavex.playerauctions.auction.SqlAuction;
import com.obsavex.playerauctions.gui.BaseMenu;
import com.obsavex.playerauctions.gui.framework.inventory.AuctionGuiHolder;
import com.obsavex.playerauctions.gui.framework.inventory.MenuBuilder;
import com.obsavex.playerauctions.gui.search.AuctionSearchHandler;
import com.obsavex.playerauctions.manager.AuctionManager;
import com.obsavex.playerauctions.manager.CommandToggles;
import com.obsavex.playerauctions.player.AuctionGuiPlayer;
import com.obsavex.playerauctions.utils.ChatUtils;
import com.obsavex.playerauctions.utils.ConfigItemUtil;
import com.obsavex.playerauctions.utils.ConfigManager;
import com.obsavex.playerauctions.utils.Cooldown;
import com.obsavex.playerauctions.utils.CooldownType;
import com.obsavex.playerauctions.utils.text.ColorFormatter;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

public class AuctionMenu extends BaseMenu {

    public AuctionMenu(AuctionPlugin plugin, AuctionManager auctionManager, CommandToggles commandToggles) {
        super(plugin, auctionManager, commandToggles);
        // Returning here when the menu is disabled leaves searchHandler and menu unassigned by
        // this constructor, and no items are cached.
        if (!this.isActive()) return;
        this.searchHandler = new AuctionSearchHandler(plugin, auctionManager, commandToggles);
        // The inventory size falls back to 54 slots when pauction.size is absent. Every path
        // through the handler below returns true.
        this.menu = new MenuBuilder(ConfigManager.getAuctionMenuConfig().getInt("pauction.size", 54), "Cached").onClick((event, holder) -> {
            Player player = (Player) event.getWhoClicked();
            // The cast assumes the GUI player stored for this player is an AuctionGuiPlayer.
            AuctionGuiPlayer auctionPlayerGUI = (AuctionGuiPlayer) auctionManager.getAuctionPlayer(player.getUniqueId()).getGUIPlayer();
            APlayer auctioneer = this.resolveAuctionPlayer(auctionPlayerGUI);

            // Looks up the config path of the configured item at the clicked slot, searching the
            // clickable-items and items sections under pauction. Null means no configured item
            // sits there.
            String itemKey = this.findSlotPath(event.getSlot(), "pauction", new String[]{"clickable-items", "items"});
            if (itemKey != null) {
                ConfigManager.getAuctionMenuConfig().getStringList(itemKey + ".commands").forEach(command -> ChatUtils.runCommand(player, command));
                // Click-specific commands are keyed by the lowercased click name. A shift-left
                // click reads "<itemKey>.shift_left-commands", and a right click reads
                // "<itemKey>.right-commands".
                ConfigManager.getAuctionMenuConfig().getStringList(itemKey + "." + event.getClick().name().toLowerCase() + "-commands").forEach(command -> ChatUtils.runCommand(player, command));
            }

            ConfigurationSection clickableItems = ConfigManager.getAuctionMenuConfig().getConfigurationSection("pauction.clickable-items");
            // Without a clickable-items section the handler stops here, so even clicks on auction
            // items are ignored, because the async task below is never scheduled.
            if (clickableItems == null) return true;

            // --------- HANDLE CLICKABLE ITEMS --------- //
            if (ConfigItemUtil.getSlots(clickableItems, "refresh.slot").contains(event.getSlot())) {
                // Refresh reopens the current category at page 0 with the refresh flag set.
                this.openPage(auctioneer, auctionPlayerGUI.getCategory(), 0, false, true);
                return true;
            }
            if (ConfigItemUtil.getSlots(clickableItems, "next-page.slot").contains(event.getSlot())) {
                // Page bounds are not checked here. The next and previous slots just ask for page
                // ±1, so previous from page 0 requests -1. If setPage rejects it in showAuctions,
                // nothing reopens and the player is marked ready.
                this.openPage(auctioneer, auctionPlayerGUI.getCategory(), auctionPlayerGUI.getPage() + 1, false, true);
                return true;
            }
            if (ConfigItemUtil.getSlots(clickableItems, "previous-page.slot").contains(event.getSlot())) {
                this.openPage(auctioneer, auctionPlayerGUI.getCategory(), auctionPlayerGUI.getPage() - 1, false, true);
                return true;
            }
            // The category and my-auctions slots only act when their target menu is active.
            // Otherwise the click falls through to the checks below.
            if (ConfigItemUtil.getSlots(clickableItems, "category.slot").contains(event.getSlot()) && commandToggles.getCategoryMenu().isActive()) {
                commandToggles.getCategoryMenu().open(player, false);
                return true;
            }
            if (ConfigItemUtil.getSlots(clickableItems, "myauctions.slot").contains(event.getSlot()) && commandToggles.getMyAuctionsMenu().isActive()) {
                commandToggles.getMyAuctionsMenu().openPage(auctioneer, player, 0, true);
                return true;
            }
            if (ConfigItemUtil.getSlots(clickableItems, "sort.slot").contains(event.getSlot())) {
                // Cycles to the next order type. If changeOrder returns false the page is not
                // rebuilt. Otherwise the same page is reopened without the refresh flag.
                OrderType orderType = OrderType.next(auctionPlayerGUI.getOrderType());
                if (!auctionPlayerGUI.changeOrder(orderType, clickableItems.getConfigurationSection("sort"))) return true;
                this.openPage(auctioneer, auctionPlayerGUI.getCategory(), auctionPlayerGUI.getPage(), false);
                return true;
            }
            // The ready guard only covers search and auction-item clicks. The navigation slots
            // above are handled even while a page is loading.
            if (auctionPlayerGUI.notReady()) return true;

            // Search and item handling run on an async scheduler thread, and the click handler
            // returns without waiting for it.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                ConfigurationSection search = ConfigManager.getAuctionMenuConfig().getConfigurationSection("pauction.search");
                if (search != null) {
                    // The search slot only opens a search when pauction.search.enabled is true. It
                    // searches over all player auctions.
                    if (ConfigItemUtil.getSlots(search, "item.slot").contains(event.getSlot()) && search.getBoolean("enabled")) {
                        this.searchHandler.openSearch(auctioneer.getPlayer(), "pauction", auctionManager::getPlayerAuctions);
                        return;
                    }
                }

                // Finds the page item whose slot matches the click. Entries without an auction are
                // skipped, and each branch below ends the loop after a single action.
                for (AuctionItemStack itemStack : auctionPlayerGUI.getPageItems()) {
                    if (event.getSlot() != itemStack.getSlot()) continue;
                    Auction auction = itemStack.getAuction();
                    if (auction == null) continue;
                    // When the auction's buying flag is set the click is dropped without any
                    // message. The cast assumes every auction here is a SqlAuction.
                    if (((SqlAuction) auction).buying) return;

                    // Checks run in a fixed order: purchase permission, admin cancel, preview, own
                    // auction, bid, purchase cooldown, purchase menu, then direct buy.
                    if (!player.hasPermission("pa.purchase")) {
                        ChatUtils.sendMessage((CommandSender)player, ConfigManager.getMessage(ConfigManager.getLangConfig(), "lang.errors.no-permission").replace("%permission%", "pa.purchase").replace("%reason%", ""));
                        break;
                    }

                    // An admin shift-right click holds the player not ready until the response
                    // arrives. The callback restores readiness before checking success, so a
                    // failed response still unblocks the menu. On success it reopens page 0 of the
                    // category and sends the cancelled message.
                    if (event.getClick() == ClickType.SHIFT_RIGHT && player.hasPermission("pa.admin.cancel")) {
                        auctionPlayerGUI.setReady(false);
                        auction.setExpireTime(null, response -> {
                            auctionPlayerGUI.setReady(true);
                            ChatUtils.sendMessage((CommandSender)player, response.getMessage());
                            if (!response.isSuccessful()) return;
                            commandToggles.getAuctionMenu().openPage(auctioneer, auctionPlayerGUI.getCategory(), 0, false);
                            ChatUtils.sendMessage((CommandSender)player, ConfigManager.getMessage(ConfigManager.getLangConfig(), "lang.auctions-cancelled"));
                        }, true);
                        break;
                    }

                    // With the preview menu active, a plain right click previews the auction
                    // instead of buying or bidding.
                    if (commandToggles.getPreviewMenu().isActive() && event.getClick() == ClickType.RIGHT) {
                        commandToggles.getPreviewMenu().open(player, auction);
                        break;
                    }
                    // Own auctions are blocked unless a setting allows them. A bidding auction
                    // reads settings.bidding.bid-own and replies with lang.errors.bid-own.
                    // Otherwise it reads settings.auction.purchase-own and replies with
                    // lang.errors.purchase-own.
                    if (auction.getAuctionPlayer().equals(auctioneer) && !ConfigManager.getMainConfig().getBoolean("settings." + (auction.isBidding() ? "bidding.bid-own" : "auction.purchase-own"))) {
                        ChatUtils.sendMessage((CommandSender)player, ConfigManager.getMessage(ConfigManager.getLangConfig(), "lang.errors." + (auction.isBidding() ? "bid" : "purchase") + "-own"));
                        break;
                    }

                    // A bidding auction only goes to the bid menu when that menu is active.
                    // Otherwise it falls through to the purchase path and its purchase cooldown.
                    if (auction.isBidding() && commandToggles.getBidMenu().isActive()) {
                        // A non-null cooldown means the offer cooldown is still running, so the
                        // bid menu is not opened.
                        Cooldown cooldown = CooldownType.AUCTION_OFFER.getCooldown(player);
                        if (cooldown != null) {
                            ChatUtils.sendMessage((CommandSender)player, ConfigManager.getMessage(ConfigManager.getLangConfig(), "lang.errors.offer-cooldown").replace("%cooldown%", cooldown.getFormattedTime()));
                            break;
                        }
                        commandToggles.getBidMenu().open(auctioneer, auction, true, null);
                        break;
                    }

                    Cooldown cooldown = CooldownType.AUCTION_PURCHASE.getCooldown(player);
                    if (cooldown != null) {
                        ChatUtils.sendMessage((CommandSender)player, ConfigManager.getMessage(ConfigManager.getLangConfig(), "lang.errors.purchase-cooldown").replace("%cooldown%", cooldown.getFormattedTime()));
                        break;
                    }

                    // With the purchase menu active the player confirms there. Otherwise the
                    // auction is bought at once.
                    if (commandToggles.getPurchaseMenu().isActive()) {
                        commandToggles.getPurchaseMenu().open(auctioneer, true, auction, null);
                        break;
                    }

                    // The direct buy takes the full item amount and keeps the player not ready
                    // until the buy callback reopens page 0 of the category.
                    auctionPlayerGUI.setReady(false);
                    auction.buy(auctioneer, auction.getItemAmount(), () -> {
                        commandToggles.getAuctionMenu().openPage(auctioneer, auctionPlayerGUI.getCategory(), 0, false);
                        auctionPlayerGUI.setReady(true);
                    });
                    break;
                }
            });
            return true;
        });
        // Passes the show-needed-page-items flag to the menu builder as the needed_page_items
        // option.
        this.menu.setOption("needed_page_items", ConfigManager.getAuctionMenuConfig().getBoolean("pauction.show-needed-page-items"));
        // Caches the configured items and clickable-items for the pauction menu.
        this.cacheItems("pauction", "items", "clickable-items");
    }

    @Override
    public boolean isActive() {
        // A missing pauction.enabled key reads as false, which disables the menu.
        return ConfigManager.getAuctionMenuConfig().getBoolean("pauction.enabled");
    }

    @Override
    public String getMenuName() {
        // The configured title is colour-formatted before use.
        return ColorFormatter.colorize(ConfigManager.getAuctionMenuConfig().getString("pauction.title"));
    }

    public void openPage(APlayer player, ACategory category, int page, boolean clearSearches) {
        this.openPage(player, category, page, clearSearches, false); // don't refresh by default
    }

    public void openPage(APlayer player, ACategory category, int page, boolean clearSearches, boolean refresh) {
        AGUIPlayer aguiPlayer = player.getGUIPlayer();
        // Readiness is cleared synchronously, before the async task starts, so item clicks that
        // arrive while the page is being built are rejected by notReady.
        aguiPlayer.setReady(false);
        // Clearing the search makes the task below list auctions rather than search results.
        if (clearSearches) aguiPlayer.setSearch(null);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            aguiPlayer.setCategory(category);
            if (player.getGUIPlayer().getSearch() != null) {
                this.searchHandler.showResults(player, page, ((AuctionManager) this.auctionManager)::getPlayerAuctions);
                return;
            }
            // The first entry of getCategories stands for all auctions. With categories [A, B],
            // choosing A lists getPlayerAuctions(), while choosing B lists B.getAuctions().
            // Expired auctions are removed in both cases.
            this.showAuctions(player, (category.equals(((AuctionManager) this.auctionManager).getCategories().get(0)) ? ((AuctionManager) this.auctionManager).getPlayerAuctions() : category.getAuctions()).stream().filter(auction -> !auction.hasExpired()).collect(Collectors.toList()), page, this.getMenuName(), refresh);
        });
    }

    public void showAuctions(APlayer player, List<Auction> auctions, int page, String title, boolean refresh) {
        Player bPlayer = player.getPlayer();
        this.wakeSleepingPlayer(bPlayer);
        AuctionGuiPlayer aguiPlayer = (AuctionGuiPlayer) player.getGUIPlayer();
        // If setPage refuses the page, readiness is restored and the current inventory stays open.
        if (!aguiPlayer.setPage(page, refresh)) {
            aguiPlayer.setReady(true);
            return;
        }
        // Records pauction as the previous inventory before the page is built.
        aguiPlayer.setPreviousInventory("pauction");
        AuctionGuiHolder holder = this.buildAuctionPage(auctions, (AuctionGuiPlayer) player.getGUIPlayer(), "pauction", null, title);
        if (holder == null) {
            aguiPlayer.setReady(true);
            return;
        }
        // Readiness is set both in the open callback and directly after the open-actions run, so
        // it does not wait for the callback.
        holder.open(bPlayer, inv -> aguiPlayer.setReady(true));
        // The configured open-actions run as commands for the player each time a page is shown.
        ConfigManager.getAuctionMenuConfig().getStringList("pauction.open-actions").forEach(command -> ChatUtils.runCommand(player.getPlayer(), command));
        aguiPlayer.setReady(true);
    }

}
