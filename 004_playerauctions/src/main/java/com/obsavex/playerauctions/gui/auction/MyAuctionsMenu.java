/*
 * Lists the viewing player's own unexpired auctions as sortable, paged buttons. A right click on
 * one opens ExpiredGui for it, and other clicks cancel it through AuctionImpl.handleClick if the
 * player has "pa.cancel". open fires a PlayerAuctionMenuEvent asynchronously and builds the view
 * in its callback, drawing from cached buttons, search results or a fresh query. handleClick
 * handles sort switching, navigation to other menus and the two configured placeholder items, and
 * hands the rest to AuctionMenu.
 */
package com.obsavex.playerauctions.gui.auction;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.AuctionSortType;
import com.obsavex.playerauctions.api.events.AuctionEvent;
import com.obsavex.playerauctions.api.events.auction.PlayerAuctionRemoveEvent;
import com.obsavex.playerauctions.api.events.menu.PlayerAuctionMenuEvent;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.gui.AuctionIcons;
import com.obsavex.playerauctions.lib.command.api.CommandContext;
import com.obsavex.playerauctions.utils.LangConfig;
import com.obsavex.playerauctions.menu.AuctionMenu;
import com.obsavex.playerauctions.gui.paging.AuctionPager;
import com.obsavex.playerauctions.menu.gui.builder.GUIBuilder;
import com.obsavex.playerauctions.menu.gui.builder.GuiMenuView;
import com.obsavex.playerauctions.gui.ClickState;
import com.obsavex.playerauctions.auction.AuctionImpl;
import com.obsavex.playerauctions.utils.ItemUtils;
import com.obsavex.playerauctions.utils.ItemStackUtils;
import com.obsavex.playerauctions.framework.command.core.message.CommandType;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class MyAuctionsMenu extends AuctionMenu {

    public MyAuctionsMenu(ConfigurationSection section) {
        super(section);
        // The pager uses the same source as a fresh open: the viewer's auctions for this player,
        // with expired ones removed.
        this.auctionSearch = new AuctionPager(this, (state) -> this.getViewer(state)
                .getPlayerAuctions(state.getAuctionPlayer().getPlayer())
                .stream()
                .filter(v -> !v.hasExpired())
                .collect(Collectors.toList()));
    }

    @Override
    public String getMenuName() {
        return this.section.getString("name", "myauctions");
    }

    @Override
    public GuiMenuView open(Player p, Consumer<Inventory> inventoryConsumer, Function<String, String> titleFunction) {
        if (!this.canOpen(p) || !this.isEnabled()) return null;
        APlayer player = this.api.getAuctionPlayer(p.getUniqueId());
        ClickState state = (ClickState) player.getGUIPlayer();
        this.prepare(p, state);
        // A search with no loaded results starts loading instead, and the consumer receives null
        // because no view is built here.
        if (state.getSearch() != null && state.getSearchResults() == null) {
            this.auctionSearch.loadItems(player);
            if (inventoryConsumer != null) inventoryConsumer.accept(null);
            return null;
        }

        this.api.getPlugin().getPluginScheduler().runTaskAsync((t) -> AuctionEvent.callEvent(new PlayerAuctionMenuEvent(player, titleFunction != null ? titleFunction.apply(this.title) : this.title, PlayerAuctionMenuEvent.MenuType.MY_AUCTIONS), (event) -> {
            // Nothing is built if a listener cancelled the event or the player's menu is locked.
            if (event.isCancelled() || this.menuLocks.isLocked(p.getUniqueId())) return;
            List<GUIBuilder.ButtonItem> buttonItems = this.getCachedItems(p);
            // A non-empty cache is reused as is and no auction buttons are added. Otherwise the
            // search results are used if present, or else a fresh list of unexpired own auctions.
            List<Auction> auctions = !buttonItems.isEmpty() ? Collections.emptyList() : state.getSearchResults() == null ? this.getViewer(state).getPlayerAuctions(p).stream().filter(v -> !v.hasExpired()).collect(Collectors.toList()) : state.getSearchResults();
            for (Auction a : auctions) {
                // Each button is sorted by the sort type stored in the ClickState, through
                // compareAuctions.
                buttonItems.add(new GUIBuilder.ButtonItem(() -> AuctionIcons.createIcon(player, a, this), (e, z) -> {
                    // Clicks are ignored while an action is pending or while the auction's
                    // purchasing field is null.
                    if (state.notReady() || ((AuctionImpl) a).purchasing == null) return;
                    if (e.getClick() == ClickType.RIGHT || e.getClick() == ClickType.SHIFT_RIGHT) {
                        state.setPlayerAuction(a);
                        this.menuManager.getMenu(ExpiredGui.class).open(p);
                        return;
                    }
                    if (!p.hasPermission("pa.cancel")) {
                        this.api.getCommandManager().getRouter().send(CommandType.NO_PERMISSION.format("permissions", "pa.cancel"), CommandContext.of(p));
                        return;
                    }
                    // Clicks are blocked before the removal is handed to the auction, which
                    // records the cause as the my-auctions menu.
                    state.setReady(false);
                    ((AuctionImpl) a).handleClick(this.section, state, this, p, e, PlayerAuctionRemoveEvent.Cause.MYAUCTIONS_MENU);
                }, a).sortedBy((b1, b2) -> ItemUtils.compareAuctions(player, (Auction) b1.data, (Auction) b2.data, state.getSortType())));
            }
            // The final title comes from the event and is filled with placeholders that also see
            // the button list.
            final GuiMenuView menuView = super.createView((f) -> this.formatPlaceholders(event.getTitle(), state, buttonItems));
            this.setItems(p, state, menuView, "items", "clickable-items");
            if (!this.equals(state.getCurrentMenu())) this.section.getStringList("open-actions").forEach(cmd -> ItemUtils.executeAction(p, cmd));
            // The consumer and postEvent run only once populate has finished with the view.
            this.populate(p, buttonItems, menuView, (view) -> {
                if (inventoryConsumer != null) inventoryConsumer.accept(view);
                event.postEvent();
            });
            this.fillPlaceholders(menuView, this.blacklistedSlots, player, buttonItems);
        }, true));
        return null;
    }



    @Override
    public boolean handleClick(InventoryClickEvent e, GuiMenuView view) {
        Player p = (Player) e.getWhoClicked();
        ClickState state = (ClickState) this.api.getAuctionPlayer(p.getUniqueId()).getGUIPlayer();
        // Base click handling is deferred. Sort clicks run it only when the sort change is
        // accepted, and every other click runs it right away.
        Runnable runnable = () -> this.onClick(state, e, this);
        ConfigurationSection cfg = this.section.getConfigurationSection("clickable-items");
        if (cfg == null) return true;
        if (ItemStackUtils.getSlotsForPlayer(cfg, "sort.slot", p).contains(e.getSlot())) {
            // The cooldown is read from the clickable item whose slot was clicked.
            int cooldown = cfg.getInt(this.getItemKey(e.getSlot(), true, "slot", "clickable-items") + ".cooldown");
            // A switch inside the cooldown is refused. On success, the search results and cached
            // buttons are cleared so the reopen rebuilds in the new order.
            if (state.trySetSortType(AuctionSortType.handleSwitch(state.getSortType(), LangConfig.getConfig(), e.isLeftClick()), cooldown)) {
                runnable.run();
                state.setSearchResults(null);
                this.clearCachedItems(p);
                this.open(p);
            }
            return true;
        }
        runnable.run();
        if (ItemStackUtils.getSlotsForPlayer(cfg, "menu.slot", p).contains(e.getSlot())) {
            this.menuManager.getMenu(PlayerAuctionsMenu.class).open(p);
            return true;
        }
        ExpiredAuctionsMenu expiredAuctionsMenu = this.menuManager.getMenu(ExpiredAuctionsMenu.class);
        // The expired button does nothing while the expired-auctions menu is disabled.
        if (ItemStackUtils.getSlotsForPlayer(cfg, "expired.slot", p).contains(e.getSlot()) && expiredAuctionsMenu.isEnabled()) {
            expiredAuctionsMenu.open(p);
            return true;
        }
        // Both placeholder items are rebuilt and compared by equality with the clicked item. A
        // match runs the shared "commands", then the click-specific list, such as "right-commands"
        // for a right click.
        ItemStack item = ItemStackUtils.createItem(p, this.getConfig().getConfigurationSection("available-placeholder"), true);
        ItemStack item2 = ItemStackUtils.createItem(p, this.getConfig().getConfigurationSection("limit-placeholder"), true);
        if (item != null && item.equals(e.getCurrentItem())) {
            this.getConfig().getStringList("available-placeholder.commands").forEach(c -> ItemUtils.executeAction(p, c));
            this.getConfig().getStringList("available-placeholder." + e.getClick().name().toLowerCase() + "-commands").forEach(c -> ItemUtils.executeAction(p, c));
            return true;
        }
        if (item2 != null && item2.equals(e.getCurrentItem())) {
            this.getConfig().getStringList("limit-placeholder.commands").forEach(c -> ItemUtils.executeAction(p, c));
            this.getConfig().getStringList("limit-placeholder." + e.getClick().name().toLowerCase() + "-commands").forEach(c -> ItemUtils.executeAction(p, c));
            return true;
        }
        // Clicks matching none of the above fall through to AuctionMenu's handling.
        return super.handleClick(e, view);
    }

}
