/*
 * Lists the unexpired auctions in the viewer's current category and lets players preview them, buy
 * or bid on them, and lets admins cancel them. open sets a default category and hands a pending
 * search to the auction list. Otherwise it builds the entries on an async task after firing a menu
 * event. Each entry's click handler runs a chain of permission, own-auction, cooldown and sub-menu
 * checks before it reaches a direct purchase. onClick handles the refresh, category,
 * category-swapper, my-auctions and sort slots, then defers to the parent.
 */
package com.obsavex.playerauctions.gui.auction;

import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.AuctionSortType;
import com.obsavex.playerauctions.api.events.PlayerAuctionMenuEvent;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.command.framework.core.CommandContext;
import com.obsavex.playerauctions.command.framework.core.config.messages.Messages;
import com.obsavex.playerauctions.cooldown.Cooldowns.Cooldown;
import com.obsavex.playerauctions.gui.AuctionItems;
import com.obsavex.playerauctions.gui.ConfiguredSearchMenu;
import com.obsavex.playerauctions.gui.inventory.menu.InventoryMenu;
import com.obsavex.playerauctions.gui.inventory.menu.MenuItems.ItemPlacement;
import com.obsavex.playerauctions.gui.list.PlayerAuctionList;
import com.obsavex.playerauctions.player.GuiPlayer;
import com.obsavex.playerauctions.utils.AuctionUtils;
import com.obsavex.playerauctions.utils.ConfigUtils;
import com.obsavex.playerauctions.utils.ConfigUtils2;
import com.obsavex.playerauctions.utils.cooldown.BidCooldownManager;
import com.obsavex.playerauctions.utils.cooldown.PurchaseCooldownManager;
import com.obsavex.playerauctions.utils.cooldown.RefreshCooldownManager;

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

public class PlayerAuctionsMenu extends ConfiguredSearchMenu {

    public PlayerAuctionsMenu(final ConfigurationSection config) {
        super(config);

        this.cacheItems("items", "clickable-items");
        // The supplier mirrors the filter in open: the auctions of the viewer's category whose
        // hasExpired is false.
        this.auctionList = new PlayerAuctionList(this, viewer ->
                viewer.getCategory().getAuctions().stream().filter(auction -> !auction.hasExpired()).collect(Collectors.toList()));
    }

    @Override
    public String getTitle() {
        return this.config.getString("name", "playerauction");
    }

    @Override
    public InventoryMenu open(final Player player, final Consumer<Inventory> consumer, final Function<String, String> function) {
        if (!canOpen(player) || !this.isEnabled()) return null;
        final APlayer auctionPlayer = plugin.getAuctionPlayer(player.getUniqueId());
        final GuiPlayer guiPlayer = (GuiPlayer) auctionPlayer.getGUIPlayer();
        // A player with no category gets the first entry of getAuctionCategories(). The async task
        // uses the category captured in the local below, even if the player's category is changed
        // afterwards.
        if (guiPlayer.getCategory() == null) {
            guiPlayer.setCategory(plugin.getAuctionCategories().get(0));
        }
        final ACategory category = guiPlayer.getCategory();
        this.resetSearch(player, guiPlayer);

        // A pending search with no preset list is built synchronously by auctionList and returned.
        // Every other path returns null, and the inventory appears later from the task.
        if (guiPlayer.getSearch() != null && guiPlayer.getAuctions() == null) {
            return this.auctionList.build(auctionPlayer);
        }
        Bukkit.getScheduler().runTaskAsynchronously(bukkitPlugin, () -> {
            final PlayerAuctionMenuEvent event = new PlayerAuctionMenuEvent(auctionPlayer,
                    function == null ? this.title : function.apply(this.title), PlayerAuctionMenuEvent.MenuType.PLAYER_AUCTION);
            Bukkit.getPluginManager().callEvent(event);
            // A cancelled menu event or an anti-spam block ends the task without showing anything.
            if (event.isCancelled() || this.antiSpam.isBlocked(player.getUniqueId())) return;
            final List<ItemPlacement> items = this.getCachedItems(player);
            // Cached entries are reused without adding auctions. Otherwise the auctions come from
            // the preset on guiPlayer or, when there is none, from the captured category's
            // unexpired auctions.
            final List<Auction> list = !items.isEmpty() ? Collections.emptyList() : (guiPlayer.getAuctions() == null ?
                    category.getAuctions().stream().filter(candidate -> !candidate.hasExpired()).collect(Collectors.toList()) : guiPlayer.getAuctions());

            for (final Auction auction : list) {
                items.add(new ItemPlacement(() -> AuctionItems.createAuctionItem(auctionPlayer, auction, this), (event1, guiItem) -> {
                    // Ready is cleared before each asynchronous action and restored in its
                    // callback, so clicks made in between are ignored.
                    if (guiPlayer.notReady()) return;
                    // Ready is restored and the response message is sent first. The caches are
                    // cleared and the cancelled message is sent only when the response succeeded.
                    // A shift-right click from a player without pa.admin.cancel is not RIGHT, so
                    // it continues on to the purchase path.
                    if (event1.getClick() == ClickType.SHIFT_RIGHT && player.hasPermission("pa.admin.cancel")) {
                        guiPlayer.setReady(false);
                        auction.setExpireTime(null, response -> {
                            guiPlayer.setReady(true);
                            AuctionUtils.sendMessage(player, response.getMessage());
                            if (!response.isSuccessful()) return;
                            this.clearItemCache(player);
                            this.clearAuctionCache(player);
                            this.show(player);
                            AuctionUtils.sendMessage(player, ConfigUtils.getMessage(ConfigUtils.getLanguage(player),
                                    "lang.auctions-cancelled"));
                        }, true);
                        return;
                    }
                    if (event1.getClick() == ClickType.RIGHT) {
                        guiPlayer.setPlayerAuction(auction);
                        settings.getMenu(PreviewMenu.class).show(player); // preview auction
                        return;
                    }
                    // From here on the click is a purchase or bid attempt, which needs
                    // pa.purchase.
                    if (!player.hasPermission("pa.purchase")) {
                        plugin.getMessages().getSender().send(Messages.get("permissions", "pa.purchase"),
                                CommandContext.forPlayer(player));
                        return;
                    }
                    // Acting on one's own auction is refused unless the config allows it, and the
                    // key depends on the auction's mode. For example, a bidding auction reads
                    // settings.bidding.bid-own and replies with lang.errors.bid-own.
                    if (auction.getAuctionPlayer().equals(auctionPlayer) && !ConfigUtils.getConfig()
                            .getBoolean("settings." + (auction.isBidding() ? "bidding.bid-own" : "auction.purchase-own"))) {
                        AuctionUtils.sendMessage(player,
                                ConfigUtils.getMessage(ConfigUtils.getLanguage(player), "lang.errors." + (auction.isBidding() ? "bid" : "purchase") + "-own"));
                        return;
                    }

                    // handles the bidding menu
                    final BiddingMenu biddingMenu = settings.getMenu(BiddingMenu.class);
                    // A bidding auction goes to the bidding menu only while that menu is enabled
                    // and no bid cooldown is active. With the menu disabled, it falls through to
                    // the purchase cooldown, confirm and buy steps below.
                    if (auction.isBidding() && biddingMenu.isEnabled()) {
                        final Cooldown cooldown = BidCooldownManager.getCooldown(player);
                        if (cooldown != null) {
                            AuctionUtils.sendMessage(player, ConfigUtils.getMessage(ConfigUtils.getLanguage(player),
                                    "lang.errors.offer-cooldown").replace("%cooldown%", cooldown.getTimeLeft()));
                            return;
                        }
                        guiPlayer.setPlayerAuction(auction);
                        biddingMenu.show(player);
                        return;
                    }

                    // The remaining time of the purchase cooldown replaces %cooldown% in the error
                    // message, and the click stops there.
                    final Cooldown cooldown = PurchaseCooldownManager.getCooldown(player);
                    if (cooldown != null) {
                        AuctionUtils.sendMessage(player, ConfigUtils.getMessage(ConfigUtils.getLanguage(player),
                                "lang.errors.purchase-cooldown").replace("%cooldown%", cooldown.getTimeLeft()));
                        return;
                    }
                    final ConfirmMenu confirmMenu = settings.getMenu(ConfirmMenu.class);
                    // An enabled confirm menu takes over the purchase, with the auction stored on
                    // guiPlayer. The auction is bought directly only when the confirm menu is
                    // disabled.
                    if (confirmMenu.isEnabled()) {
                        guiPlayer.setPlayerAuction(auction);
                        confirmMenu.show(player);
                        return;
                    }
                    guiPlayer.setReady(false);
                    // A direct buy requests the auction's full getItemAmount. Ready stays false
                    // until the callback rebuilds the menu.
                    auction.buy(auctionPlayer, auction.getItemAmount(), () -> {
                        this.clearItemCache(player);
                        this.show(player);
                        guiPlayer.setReady(true);
                    });
                }, auction).setComparator((o1, o2) ->
                        AuctionUtils.compareAuctions((Auction) o1.value, (Auction) o2.value, guiPlayer.getSortType())));
            }
            final InventoryMenu inventoryMenu = super.createInventory(s ->
                    this.parseTitleWithItems(event.getTitle(), guiPlayer, items));

            // The preset is cleared so that a later open reloads from the category, unless a new
            // preset is set first.
            guiPlayer.setAuctions(null);
            this.initMenu(inventoryMenu, guiPlayer);
            // The caller's consumer and postEvent run once the inventory exists, followed by the
            // configured open-actions commands.
            this.showInventory(player, items, inventoryMenu, inventory1 -> {
                if (consumer != null) consumer.accept(inventory1);
                event.postEvent();
            });
            this.config.getStringList("open-actions").forEach(action -> AuctionUtils.runCommand(player, action));
        });
        return null;
    }

    @Override
    public boolean onClick(InventoryClickEvent event, InventoryMenu inventory) {
        final Player player = (Player) event.getWhoClicked();
        // handleClick runs before any slot check. Without a clickable-items section the method
        // returns true and skips the parent handler.
        this.handleClick(player, event);
        final GuiPlayer guiPlayer = (GuiPlayer) plugin.getAuctionPlayer(player.getUniqueId()).getGUIPlayer();
        final ConfigurationSection itemsSection = this.config.getConfigurationSection("clickable-items");
        if (itemsSection == null) return true;
        if (ConfigUtils2.getSlots(itemsSection, "refresh.slot", player).contains(event.getSlot())) {
            // A refresh during its cooldown is swallowed. Otherwise both caches are cleared and
            // the menu is reshown. The new cooldown comes from the clicked item's cooldown key,
            // which getInt reads as 0 when the key is absent.
            if (RefreshCooldownManager.getCooldown(player) != null) return true;
            this.clearItemCache(player);
            this.clearAuctionCache(player);
            this.show(player);
            final String key = this.findItemKey(event.getSlot(), true, "slot", "clickable-items");

            RefreshCooldownManager.setCooldown(player, itemsSection.getInt(key + ".cooldown"));
            return true;
        }

        // Both the category and category-swapper slots act only while CategoryMenu is enabled.
        if (ConfigUtils2.getSlots(itemsSection, "category.slot", player).contains(event.getSlot())
                && settings.getMenu(CategoryMenu.class).isEnabled()) {
            settings.getMenu(CategoryMenu.class).show(player);
            return true;
        }

        if (ConfigUtils2.getSlots(itemsSection, "category-swapper.slot", player).contains(event.getSlot())
                && settings.getMenu(CategoryMenu.class).isEnabled()) {
            final List<ACategory> categories = plugin.getAuctionCategories();

            if (categories.isEmpty()) return true;
            // The swap wraps around. With three categories, a left click at index 2 moves to 0,
            // and any other click at index 0 moves to 2. A current category that is not in the
            // list gives index -1, so a left click moves to 0 and other clicks move to the last
            // category.
            final int index = categories.indexOf(guiPlayer.getCategory());
            guiPlayer.setCategory(categories.get(event.isLeftClick() ? (index == categories.size() - 1 ? 0 : index + 1) :
                    (index <= 0 ? categories.size() - 1 : index - 1)));
            this.clearItemCache(player);
            this.applyCategorySort(this, guiPlayer, guiPlayer.getCategory());
            return true;
        }

        final MyAuctionsMenu myAuctionsMenu = settings.getMenu(MyAuctionsMenu.class);

        if (ConfigUtils2.getSlots(itemsSection, "myauctions.slot", player).contains(event.getSlot())
                && myAuctionsMenu.isEnabled()) {
            myAuctionsMenu.show(player);
            return true;
        }

        // Cycles to the next configured sort type. Only the item cache is cleared, because the
        // entries re-sort by reading the sort type through their comparator.
        if (ConfigUtils2.getSlots(itemsSection, "sort.slot", player).contains(event.getSlot())) {
            guiPlayer.setSortType(AuctionSortType.getNext(guiPlayer.getSortType(), ConfigUtils.getConfig()));
            this.clearItemCache(player);
            this.show(player);
            return true;
        }
        return super.onClick(event, inventory);
    }
}
