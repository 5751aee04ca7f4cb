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

public abstract class AuctionMenu extends GUIBuilder implements GuiButton, AuctionMenu2 {

    private final boolean enabled;
    protected ConfigurationSection section;
    protected final AuctionPlugin api;
    protected final GuiHandler menuManager;
    /**
     * The sign search of the menu; without one the search button does nothing.
     */
    protected SearchGui<Auction> auctionSearch;

    public AuctionMenu(ConfigurationSection config) {
        // The size is turned into rows: 27 gives 3, and the default 9 gives 1. Blacklisted slots
        // that don't parse become -1 and are dropped.
        super(config.getInt("size", 9) / 9,
                ColorFormatter.colorize(config.getString("title", "")),
                config.getStringList("blacklisted-slots").stream()
                        .map(s -> NumberParser.parseIntOrDefault(s, -1))
                        .filter(i -> i >= 0)
                        .collect(Collectors.toList()),
                InventoryTracker.getInstance());

        this.enabled = config.getBoolean("enabled", true);
        this.section = config;
        this.api = AuctionPlugin.getImplementation();
        this.menuManager = this.api.getGuiHandler();

        // Bukkit's getBoolean returns false when the key is absent.
        this.settings.put("needed_page_items", config.getBoolean("show-needed-page-items"));
    }

    @Override
    public boolean isPaginated() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public ConfigurationSection getConfig() {
        return section;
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
     * Clicks outside the view's own inventory are cancelled and do nothing; the search button
     * opens the sign search, before the page buttons.
     */
    @Override
    public boolean handleClick(InventoryClickEvent event, GuiMenuView inventory) {
        int clickedSlot = event.getSlot();
        Player player = (Player) event.getWhoClicked();
        if (!inventory.getInventory().equals(event.getClickedInventory())) return true;

        ConfigurationSection search = this.section.getConfigurationSection("search");
        if (this.auctionSearch != null && search != null && search.getBoolean("enabled")
                && ItemStackUtils.getSlotsForPlayer(search, "item.slot", player).contains(clickedSlot)) {
            this.auctionSearch.openSearch(player);
            return true;
        }

        // Previous page is checked first, so a slot listed under both keys goes back a page. Both
        // branches return true without calling super.
        if (ItemStackUtils.getSlots(section, "clickable-items.previous-page.slot").contains(clickedSlot)) {
            this.previousPage(player);
            return true;
        }

        if (ItemStackUtils.getSlots(section, "clickable-items.next-page.slot").contains(clickedSlot)) {
            this.nextPage(player);
            return true;
        }

        return super.handleClick(event, inventory);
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
