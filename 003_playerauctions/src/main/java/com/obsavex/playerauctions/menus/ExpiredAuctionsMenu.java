/*
 * Shows a paged inventory of the expired auctions that belong to the player returned by getOwner,
 * and lets the viewer reclaim them. The constructor sets up an ExpiredItemPaginator with the same
 * expired-auction filter that openMenu applies. openMenu defers to that paginator while a search
 * has no results yet. Otherwise it runs asynchronously to fire a PlayerAuctionMenuEvent, build or
 * reuse the player's cached item list, then create, fill and register the inventory. onClick
 * handles the configured back and sort buttons before falling back to BaseMenu.
 */
package com.obsavex.playerauctions.menus;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.AuctionSortType;
import com.obsavex.playerauctions.api.auction.product.ASerializableProduct;
import com.obsavex.playerauctions.api.events.auction.PlayerAuctionRemoveEvent;
import com.obsavex.playerauctions.api.events.menu.PlayerAuctionMenuEvent;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.gui.BaseMenu;
import com.obsavex.playerauctions.gui.framework.inventory.MenuResult;
import com.obsavex.playerauctions.gui.framework.inventory.MenuItems.AuctionMenuItem;
import com.obsavex.playerauctions.gui.AuctionItems;
import com.obsavex.playerauctions.gui.pagination.ExpiredItemPaginator;
import com.obsavex.playerauctions.command.framework.core.PlayerSender;
import com.obsavex.playerauctions.command.framework.core.message.key.MessageKey;
import com.obsavex.playerauctions.utils.PluginConfig;
import com.obsavex.playerauctions.utils.Log;
import com.obsavex.playerauctions.utils.ItemUtils;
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

public class ExpiredAuctionsMenu extends BaseMenu {

    public ExpiredAuctionsMenu(ConfigurationSection section) {
        super(section);
        loadItemSections("items", "clickable-items");
        // The paginator's source list uses the same filter as the one built in openMenu, so
        // changing one without the other makes paged and direct views disagree.
        this.paginator = new ExpiredItemPaginator(
                this,
                g -> getOwner(g).getPlayerAuctions().stream()
                        .filter(Auction::hasExpired)
                        .collect(Collectors.toList())
        );
    }

    @Override
    public String getName() {
        return this.config.getString("name", "expiredauctions");
    }

    @Override
    public MenuResult openMenu(Player player, Consumer<Inventory> event, Function<String, String> name) {
        // Every path except the paginator hand-off returns null, because the inventory is built
        // later on the scheduler's executor.
        if (!canOpen(player) || !this.isEnabled()) return null;
        APlayer aPlayer = this.plugin.getAuctionPlayer(player.getUniqueId());
        GuiPlayer p = (GuiPlayer) aPlayer.getGUIPlayer();
        setupPlayer(player, p);
        // A search term with no computed results yet goes to the paginator instead of the
        // item-building path below.
        if (p.getSearch() != null && p.getSearchResults() == null)
            return this.paginator.open(aPlayer);
        this.plugin.getScheduler().getExecutor().execute(task -> {
            PlayerAuctionMenuEvent menuEvent = new PlayerAuctionMenuEvent(aPlayer, name == null ? this.title : name.apply(this.title), PlayerAuctionMenuEvent.MenuType.EXPIRED_AUCTIONS);
            Bukkit.getPluginManager().callEvent(menuEvent);
            if (menuEvent.isCancelled() || this.blockedPlayers.isBlocked(player.getUniqueId())) return;
            List<AuctionMenuItem> menuItemList = this.getCachedItems(player);
            // A non-empty cache means items were already built for this player, so the iterator is
            // empty and the cached items are reused; otherwise stored search results take
            // precedence over the owner's expired auctions.
            Iterator<Auction> auctions = !menuItemList.isEmpty() ? Collections.<Auction>emptyList().iterator() :
                    (p.getSearchResults() == null) ? getOwner(p).getPlayerAuctions().stream().filter(Auction::hasExpired)
                            .collect(Collectors.toList()).iterator() :
                            p.getSearchResults().iterator();
            while (auctions.hasNext()) {
                Auction auction = auctions.next();
                menuItemList.add(new AuctionMenuItem(() ->
                        AuctionItems.createItem(aPlayer, auction, this),
                        (e, item) -> {
                            // This guard rejects clicks while a removal started below is still
                            // pending, since ready is only restored inside the removal callback.
                            if (p.notReady()) return;
                            // Right and shift-right store the auction on the GUI player so
                            // AuctionDetailsMenu knows which one to show.
                            if (e.getClick() == ClickType.RIGHT || e.getClick() == ClickType.SHIFT_RIGHT) {
                                p.setPlayerAuction(auction);
                                menuManager.getMenu(AuctionDetailsMenu.class).open(player);
                                return;
                            }
                            if (!player.hasPermission("pa.collect")) {
                                this.plugin.getCommandManager().getMessenger().send(
                                        MessageKey.of("permissions", "pa.collect"),
                                        PlayerSender.of(player)
                                );
                                return;
                            }
                            p.setReady(false);
                            // Inside the callback the slot is cleared and the cache and page reset
                            // before reopening, so the rebuilt list no longer holds the removed
                            // auction; the product is then given to the clicker. If the callback
                            // never runs, the player stays not ready.
                            auction.removeAuction(PlayerAuctionRemoveEvent.Cause.EXPIRED_AUCTIONS_MENU, () -> {
                                e.setCurrentItem(null);
                                player.updateInventory();
                                this.clearCache(player);
                                this.resetPage(player);
                                this.open(player);
                                ASerializableProduct product = auction.getSerializableProduct();
                                product.getProductProvider(this.plugin).giveProduct(product.getProduct(), player);
                                p.setReady(true);
                            });
                        },
                        auction)
                        .withComparator((a, b) -> Log.compare((Auction) a.data, (Auction) b.data, p.getSortType()))
                );
            }
            MenuResult result = super.createInventory(s -> formatTitle(menuEvent.getTitle(), p, menuItemList));
            // Search results are consumed by one open, so the next open falls back to the full
            // expired list.
            p.setSearchResults(null);
            // The caller's inventory consumer and the event's post step only run once filling has
            // completed.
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
        GuiPlayer p = (GuiPlayer) this.plugin.getAuctionPlayer(player.getUniqueId()).getGUIPlayer();
        runClickActions(player, event, this);
        ConfigurationSection section = this.config.getConfigurationSection("clickable-items");
        if (section == null) return true;
        if (ItemUtils.getSlots(section, "menu.slot", player).contains(event.getSlot())) {
            this.menuManager.getMenu(PlayerAuctionsMenu.class).open(player);
            return true;
        }
        if (ItemUtils.getSlots(section, "sort.slot", player).contains(event.getSlot())) {
            // The cooldown is looked up under the clicked slot's entry in clickable-items, so each
            // sort button can have its own value.
            int cooldown = section.getInt(getItemPath(event.getSlot(), true, "slot", "clickable-items") + ".cooldown");
            AuctionSortType type = AuctionSortType.getNext(p.getSortType(), PluginConfig.getConfig());
            // When changeSortType refuses the change, the cache and view are left as they are.
            if (!p.changeSortType(type, cooldown)) return true;
            this.clearCache(player);
            this.open(player);
            return true;
        }
        return super.onClick(event, result);
    }
}
