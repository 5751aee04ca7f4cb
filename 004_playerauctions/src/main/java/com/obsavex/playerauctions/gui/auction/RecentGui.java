/*
 * Lists the player's recent auction entries of the current action type as clickable buttons,
 * sorted by the player's sort type. open hands off to RecentAuctionSearch while a search is set
 * but has no results yet. Otherwise it fires a RECENT menu event on an async task and builds the
 * page in the callback from cached items, stored search results or the filtered recent list. A
 * right click on an entry previews it through ExpiredGui, and any other click deletes it if the
 * player has pa.recent.remove. Extra configured slots lead back to the auctions menu or cycle the
 * sort order.
 */
package com.obsavex.playerauctions.gui.auction;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.AuctionSortType;
import com.obsavex.playerauctions.api.auction.recent.ARecent;
import com.obsavex.playerauctions.api.events.AuctionEvent;
import com.obsavex.playerauctions.api.events.menu.PlayerAuctionMenuEvent;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.framework.command.core.message.CommandType;
import com.obsavex.playerauctions.lib.command.api.CommandContext;
import com.obsavex.playerauctions.gui.AuctionIcons;
import com.obsavex.playerauctions.gui.ClickState;
import com.obsavex.playerauctions.gui.search.RecentAuctionSearch;
import com.obsavex.playerauctions.menu.AuctionMenu;
import com.obsavex.playerauctions.menu.gui.builder.GUIBuilder;
import com.obsavex.playerauctions.menu.gui.builder.GuiMenuView;
import com.obsavex.playerauctions.utils.ItemUtils;
import com.obsavex.playerauctions.utils.LangConfig;
import com.obsavex.playerauctions.utils.ItemStackUtils;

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

/**
 * A class representing the recent auctions menu.
 */
public class RecentGui extends AuctionMenu {

    /**
     * Constructs a new object of RecentGui.
     * @param config ConfigurationSection of the menu.
     */
    public RecentGui(final ConfigurationSection config) {
        super(config);

        // The search draws from the same list the menu shows by default: the viewer's recent
        // entries whose type equals the click state's recent action type.
        this.auctionSearch = new RecentAuctionSearch(
                this,
                guiPlayer -> this.getViewer(guiPlayer).getRecentAuctions(guiPlayer.getPlayer())
                        .stream()
                        .filter(recent -> recent.getType() == guiPlayer.getRecentActionType())
                        .collect(Collectors.toList()));
    }

    @Override
    public String getMenuName() {
        return this.section.getString("name", "recent");
    }

    @Override
    public GuiMenuView open(
            final Player player,
            final Consumer<Inventory> postOpen,
            final Function<String, String> title
    ) {
        if (!this.canOpen(player) || !this.isEnabled()) {
            return null;
        }

        final APlayer aPlayer = this.api.getAuctionPlayer(player.getUniqueId());
        final ClickState guiPlayer = (ClickState) aPlayer.getGUIPlayer();

        this.prepare(player, guiPlayer);

        // A search that is set but has no stored results must be loaded first; RecentAuctionSearch
        // builds its pages by opening this menu again.
        if (guiPlayer.getSearch() != null && guiPlayer.getSearchResults() == null) {
            return this.auctionSearch.loadItems(aPlayer);
        }

        this.api.getPlugin().getPluginScheduler().runTaskAsync(task -> AuctionEvent.callEvent(new PlayerAuctionMenuEvent(
                aPlayer,
                title == null
                        ? this.title : title.apply(this.title),
                PlayerAuctionMenuEvent.MenuType.RECENT), event -> {
            if (event.isCancelled() || this.menuLocks.isLocked(player.getUniqueId())) {
                return;
            }

            final List<GUIBuilder.ButtonItem> items = this.getCachedItems(player);
            // If getCachedItems returns any items, no entries are listed. Every stored search
            // result must be an ARecent, because each one is cast here.
            final List<ARecent> recents =
                    !items.isEmpty() ? Collections.emptyList()
                            : guiPlayer.getSearchResults() == null ? this.getViewer(guiPlayer).getRecentAuctions(player)
                            .stream()
                            .filter(recent -> recent.getType() == guiPlayer.getRecentActionType())
                            .collect(Collectors.toList()) : guiPlayer.getSearchResults().stream()
                            .map(auction -> (ARecent) auction)
                            .collect(Collectors.toList());
            for (ARecent recent : recents) {
                // The lore path follows the action type, so a type named SOLD would use
                // icon.lore-sold.
                GUIBuilder.ButtonItem placement = new GUIBuilder.ButtonItem(() -> AuctionIcons.createIcon(aPlayer, recent, this,
                        "icon.lore-" + guiPlayer.getRecentActionType().name().toLowerCase()), (e, v) -> {
                    // An entry that is no longer in the player's recent list is ignored, so a
                    // button from an outdated page does nothing.
                    if (!aPlayer.getRecentAuctions(player).contains(recent)) {
                        return;
                    }

                    // Only a plain right click previews; left clicks, shift clicks and every other
                    // click type take the removal path.
                    if (e.getClick() == ClickType.RIGHT) {
                        guiPlayer.setPlayerAuction(recent);
                        this.menuManager.getMenu(ExpiredGui.class).open(player);
                    } else {
                        if (!player.hasPermission("pa.recent.remove")) {
                            this.api.getCommandManager().getRouter().send(
                                    CommandType.NO_PERMISSION.format("permissions", "pa.recent.remove"),
                                    CommandContext.of(player));
                            return;
                        }

                        // The ready flag is cleared and the entry deleted before the page index
                        // and cached buttons are reset, so the reopen below rebuilds its buttons
                        // from the updated list.
                        guiPlayer.setReady(false);
                        recent.deleteAuction();

                        this.resetPage(player);
                        this.clearCachedItems(player);
                        this.open(player);
                    }
                }, recent).sortedBy((first, second) -> ItemUtils.compareAuctions(aPlayer, (Auction) first.data, (Auction) second.data, guiPlayer.getSortType()));
                items.add(placement);
            }

            // Placeholders are filled from the built buttons, and [type] becomes the action type's
            // name in the configured language.
            GuiMenuView inventoryMenu = super.createView(s ->
                    this.formatPlaceholders(event.getTitle(), guiPlayer, items)
                            .replace("[type]", guiPlayer.getRecentActionType()
                                    .getName(LangConfig.getLang())));
            // Stored results serve this page only. Clearing them makes the next open either reload
            // the search or fall back to the full filtered list.
            guiPlayer.setSearchResults(null);
            this.setItems(player, guiPlayer, inventoryMenu, "items", "clickable-items");

            this.populate(player, items, inventoryMenu, (inventory) -> {
                if (postOpen != null) {
                    postOpen.accept(inventory);
                }
                event.postEvent();
            });

            // Open actions run after the page has been handed to populate, each one for the player
            // and in list order.
            this.section.getStringList("open-actions").forEach(cmd -> ItemUtils.executeAction(player, cmd));
        }, true));

        return null;
    }

    @Override
    public boolean handleClick(InventoryClickEvent event, GuiMenuView inventoryMenu) {
        final Player player = (Player) event.getWhoClicked();
        final ClickState guiPlayer = (ClickState) this.api.getAuctionPlayer(player.getUniqueId()).getGUIPlayer();

        this.onClick(guiPlayer, event, this);

        final ConfigurationSection items = this.section.getConfigurationSection("clickable-items");
        // Without a clickable-items section the click is cancelled and the parent handler is
        // skipped.
        if (items == null) {
            return true;
        }

        if (ItemStackUtils.getSlotsForPlayer(items, "menu.slot", player).contains(event.getSlot())) {
            this.menuManager.getMenu(PlayerAuctionsMenu.class).open(player);
            return true;
        }

        if (ItemStackUtils.getSlotsForPlayer(items, "sort.slot", player).contains(event.getSlot())) {
            // The sort type moves to the one after the current one, the page goes back to its
            // start, and the menu reopens so the buttons are sorted again.
            guiPlayer.setSort(AuctionSortType.getNext(guiPlayer.getSortType(), LangConfig.getConfig()), null);
            this.resetPage(player);
            this.open(player);
            return true;
        }

        // Clicks on none of the configured slots go to AuctionMenu, and its result decides whether
        // the click is cancelled.
        return super.handleClick(event, inventoryMenu);
    }
}
