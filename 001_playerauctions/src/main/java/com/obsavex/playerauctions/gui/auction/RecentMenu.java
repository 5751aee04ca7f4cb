package com.obsavex.playerauctions.gui.auction;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.AuctionSortType;
import com.obsavex.playerauctions.api.auction.recent.ARecent;
import com.obsavex.playerauctions.api.events.PlayerAuctionMenuEvent;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.commands.framework.core.CommandContext;
import com.obsavex.playerauctions.commands.framework.core.config.lang.Lang;
import com.obsavex.playerauctions.gui.AuctionItems;
import com.obsavex.playerauctions.gui.ConfiguredSearchMenu;
import com.obsavex.playerauctions.gui.base.menu.InventoryMenu;
import com.obsavex.playerauctions.gui.base.menu.ItemMenu;
import com.obsavex.playerauctions.gui.search.RecentList;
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

/**
 * A class representing the recent auctions menu.
 */
public class RecentMenu extends ConfiguredSearchMenu {

    /**
     * Constructs a new object of RecentMenu.
     * @param config ConfigurationSection of the menu.
     */
    public RecentMenu(final ConfigurationSection config) {
        // The search list gets the same source as the plain listing: recent entries of the
        // player's currently selected action type only.
        super(config);

        cacheItems("items", "clickable-items");
        this.search = new RecentList(
                this,
                guiPlayer -> this.getAuctionPlayer2(guiPlayer).getRecentAuctions()
                        .stream()
                        .filter(recent -> recent.getType() == guiPlayer.getRecentActionType())
                        .collect(Collectors.toList()));
    }

    @Override
    public String getTitle() {
        return this.config.getString("name", "recent");
    }

    @Override
    public InventoryMenu openMenu(
            final Player player,
            final Consumer<Inventory> postOpen,
            final Function<String, String> title
    ) {
        // Returns null both when the menu may not open and when it opens later on the async task.
        if (!this.canOpen(player) || !this.isEnabled()) {
            return null;
        }

        final APlayer aPlayer = this.plugin.getAuctionPlayer(player.getUniqueId());
        final GuiPlayer guiPlayer = (GuiPlayer) aPlayer.getGUIPlayer();

        this.resetSearch(player, guiPlayer);

        // A search that has been entered but not yet run goes to the search list. Stored results
        // are shown by this menu instead.
        if (guiPlayer.getSearch() != null && guiPlayer.getSearchResults() == null) {
            return this.search.open(aPlayer);
        }

        Bukkit.getScheduler().runTaskAsynchronously(this.bukkitPlugin, () -> {
            PlayerAuctionMenuEvent event = new PlayerAuctionMenuEvent(
                    aPlayer,
                    title == null
                            ? this.title : title.apply(this.title),
                    PlayerAuctionMenuEvent.MenuType.MY_AUCTIONS);
            Bukkit.getPluginManager().callEvent(event);

            // A cancelled event or a held action lock stops the open with no message to the
            // player.
            if (event.isCancelled() || this.actionLocks.isLocked(player.getUniqueId())) {
                return;
            }

            final List<ItemMenu.ItemPlacement> items = this.createItems(player);
            // If createItems returns any items, no entries are listed. Every stored search result
            // must be an ARecent, because each one is cast here.
            final List<ARecent> recents =
                    !items.isEmpty() ? Collections.emptyList()
                            : guiPlayer.getSearchResults() == null ? this.getAuctionPlayer2(guiPlayer).getRecentAuctions()
                            .stream()
                            .filter(recent -> recent.getType() == guiPlayer.getRecentActionType())
                            .collect(Collectors.toList()) : guiPlayer.getSearchResults().stream()
                            .map(auction -> (ARecent) auction)
                            .collect(Collectors.toList());
            for (ARecent recent : recents) {
                // The lore path is icon.lore- followed by the lower-cased action type name, so
                // each action type can have its own lore.
                ItemMenu.ItemPlacement placement = new ItemMenu.ItemPlacement(() -> AuctionItems.createRecentItem(aPlayer, recent, this,
                        "icon.lore-" + guiPlayer.getRecentActionType().name().toLowerCase()), (e, v) -> {
                    // Entries deleted since the menu was built no longer respond to clicks.
                    if (!aPlayer.getRecentAuctions().contains(recent)) {
                        return;
                    }

                    // Only a plain right click previews. Shift-right and every other click delete
                    // the entry, unlike MyAuctionsMenu, where shift-right also previews.
                    if (e.getClick() == ClickType.RIGHT) {
                        guiPlayer.setPlayerAuction(recent);
                        this.settings.getMenu(PreviewMenu.class).open(player);
                    } else {
                        if (!player.hasPermission("pa.recent.remove")) {
                            this.plugin.getCommandManager().getMessenger().send(
                                    Lang.get("permissions", "pa.recent.remove"),
                                    CommandContext.of(player));
                            return;
                        }

                        // The entry is deleted before the menu is rebuilt, so the reopened listing
                        // no longer contains it.
                        guiPlayer.setReady(false);
                        recent.deleteAuction();

                        this.resetPage(player);
                        this.invalidate(player);
                        this.open(player);
                    }
                }, recent).withComparator((first, second) -> AuctionUtils.compare((Auction) first.value, (Auction) second.value, guiPlayer.getSortType()));
                items.add(placement);
            }

            // The [type] placeholder in the title becomes the localized name of the current action
            // type.
            InventoryMenu inventoryMenu = super.createMenu(s ->
                    this.parseTitleWithItems(event.getTitle(), guiPlayer, items)
                            .replace("[type]", guiPlayer.getRecentActionType()
                                    .getName(ConfigUtils.getLang())));
            // Search results are used by one open only. The next open falls back to the player's
            // recent entries.
            guiPlayer.setSearchResults(null);
            this.setupMenu(inventoryMenu, guiPlayer);

            this.populate(player, items, inventoryMenu, (i) -> {
                if (postOpen != null) {
                    postOpen.accept(i);
                }
                event.postEvent();
            });

            this.config.getStringList("open-actions").forEach(cmd -> AuctionUtils.runAction(player, cmd));
        });

        return null;
    }

    @Override
    public boolean handleClick(InventoryClickEvent event, InventoryMenu inventoryMenu) {
        final Player player = (Player) event.getWhoClicked();
        final GuiPlayer guiPlayer = (GuiPlayer) this.plugin.getAuctionPlayer(player.getUniqueId()).getGUIPlayer();

        this.handlePlayerClick(player, event);

        final ConfigurationSection items = this.config.getConfigurationSection("clickable-items");
        if (items == null) {
            // Without a clickable-items section, every click is consumed here and the base handler
            // never runs.
            return true;
        }

        if (ConfigUtils2.getSlots(items, "menu.slot", player).contains(event.getSlot())) {
            this.settings.getMenu(PlayerAuctionsMenu.class).open(player);
            return true;
        }

        if (ConfigUtils2.getSlots(items, "sort.slot", player).contains(event.getSlot())) {
            // Changing the sort returns to the first page, since the reordered list no longer
            // matches the old page.
            guiPlayer.setSortType(AuctionSortType.getNext(guiPlayer.getSortType(), ConfigUtils.getSortConfig()));
            this.resetPage(player);
            this.open(player);
            return true;
        }

        return super.handleClick(event, inventoryMenu);
    }
}
