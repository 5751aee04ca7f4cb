package com.obsavex.playerauctions.menu;

import com.obsavex.playerauctions.core.AuctionPlugin;
import com.obsavex.playerauctions.core.GuiHandler;
import com.obsavex.playerauctions.internal.menu.view.GuiMenu;
import com.obsavex.playerauctions.menu.gui.builder.GuiMenuView;
import com.obsavex.playerauctions.utils.MessageUtils;
import com.obsavex.playerauctions.utils.color.ColorFormatter;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;

/**
 * Base of the auction menus without pages. It reads size, title and the enabled flag from the
 * menu's config section.
 */
public abstract class BaseMenu extends GuiMenu implements GuiButton, AuctionMenu2 {

    protected final ConfigurationSection section;
    protected final AuctionPlugin api;
    protected final GuiHandler menuManager;
    private final boolean enabled;

    public BaseMenu(ConfigurationSection section) {
        // The size is rounded down to whole rows: 50 gives 45, and the default 9 stays 9.
        super(section.getInt("size", 9) / 9,
                ColorFormatter.colorize(section.getString("title", "")),
                AuctionPlugin.getImplementation().getGuiHandler().getTracker());
        this.section = section;
        this.api = AuctionPlugin.getImplementation();
        this.menuManager = this.api.getGuiHandler();
        this.enabled = section.getBoolean("enabled", true);
    }

    @Override
    public boolean isPaginated() {
        return false;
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
     * Forgets the player as a viewer, so the next open counts as a fresh one.
     */
    public void reload(Player player) {
        this.getViewers().remove(player.getUniqueId());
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
