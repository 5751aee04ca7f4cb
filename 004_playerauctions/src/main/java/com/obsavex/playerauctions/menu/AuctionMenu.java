package com.obsavex.playerauctions.menu;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.core.AuctionPlugin;
import com.obsavex.playerauctions.core.GuiHandler;
import com.obsavex.playerauctions.gui.ClickState;
import com.obsavex.playerauctions.gui.SearchGui;
import com.obsavex.playerauctions.menu.gui.builder.GUIBuilder;
import com.obsavex.playerauctions.menu.gui.builder.GuiMenuView;
import com.obsavex.playerauctions.utils.ItemStackUtils;
import com.obsavex.playerauctions.utils.MessageUtils;
import com.obsavex.playerauctions.utils.NumberParser;
import com.obsavex.playerauctions.utils.color.ColorFormatter;

import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;

/**
 * Base of the paged auction menus. It reads size, title, blacklisted slots and the enabled flag
 * from the menu's config section, and handles the page and search buttons.
 */
public abstract class AuctionMenu extends GUIBuilder implements GuiButton, AuctionMenu2 {

    protected final ConfigurationSection section;
    protected final AuctionPlugin api;
    protected final GuiHandler menuManager;
    /**
     * The sign search of the menu; without one the search button does nothing.
     */
    protected SearchGui<Auction> auctionSearch;
    private final boolean enabled;

    public AuctionMenu(ConfigurationSection section) {
        // The size is rounded down to whole rows: 50 gives 45, and the default 9 stays 9.
        // Blacklisted slots that don't parse are dropped.
        super(section.getInt("size", 9) / 9,
                ColorFormatter.colorize(section.getString("title", "")),
                section.getStringList("blacklisted-slots").stream()
                        .map(s -> NumberParser.parseIntOrDefault(s, -1))
                        .filter(i -> i >= 0)
                        .collect(Collectors.toList()),
                AuctionPlugin.getImplementation().getGuiHandler().getTracker());
        this.section = section;
        this.api = AuctionPlugin.getImplementation();
        this.menuManager = this.api.getGuiHandler();
        this.enabled = section.getBoolean("enabled", true);
        // Bukkit's getBoolean returns false when the key is absent.
        this.settings.put("needed_page_items", section.getBoolean("show-needed-page-items"));
    }

    @Override
    public boolean isPaginated() {
        return true;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public ConfigurationSection getConfig() {
        return this.section;
    }

    @Override
    public ConfigurationSection getSection() {
        return this.section;
    }

    /**
     * Clears the player's search and buttons unless the player is already in this menu, as on a
     * page switch, so a search never carries over from another menu and a fresh open lists the
     * auctions as they are now.
     */
    public void prepare(Player player, ClickState state) {
        if (this.getViewers().contains(player.getUniqueId())) return;
        state.setSearch(null);
        state.setSearchResults(null);
        this.clearCachedItems(player);
    }

    /**
     * Takes a search the player just entered: the player counts as in this menu, so the search is
     * kept on the next open, and the buttons are built again from the results.
     */
    public void onSearch(Player player) {
        this.updatePage(player);
        this.clearCachedItems(player);
    }

    /**
     * Drops the player's buttons and viewer entry; the next open builds the menu again.
     */
    public void close(Player player) {
        this.clearCachedItems(player);
        this.getPageInfo(player).slots.clear();
        this.getViewers().remove(player.getUniqueId());
    }

    /**
     * The search button opens the sign search; the page buttons turn the page. Previous page is
     * checked first, so a slot listed under both goes back a page. Other clicks go to the buttons.
     */
    @Override
    public boolean handleClick(InventoryClickEvent event, GuiMenuView view) {
        int slot = event.getSlot();
        Player player = (Player) event.getWhoClicked();
        if (!view.getInventory().equals(event.getClickedInventory())) return true;

        ConfigurationSection search = this.section.getConfigurationSection("search");
        if (this.auctionSearch != null && search != null && search.getBoolean("enabled")
                && ItemStackUtils.getSlotsForPlayer(search, "item.slot", player).contains(slot)) {
            this.auctionSearch.openSearch(player);
            return true;
        }
        if (ItemStackUtils.getSlots(this.section, "clickable-items.previous-page.slot").contains(slot)) {
            this.previousPage(player);
            return true;
        }
        if (ItemStackUtils.getSlots(this.section, "clickable-items.next-page.slot").contains(slot)) {
            this.nextPage(player);
            return true;
        }
        return super.handleClick(event, view);
    }

    /**
     * Runs the close actions; the view is never reopened.
     */
    @Override
    public boolean handleClose(InventoryCloseEvent event, GuiMenuView view) {
        Player player = (Player) event.getPlayer();
        this.section.getStringList("close-actions").forEach(action -> MessageUtils.executeAction(player, action));
        return false;
    }
}
