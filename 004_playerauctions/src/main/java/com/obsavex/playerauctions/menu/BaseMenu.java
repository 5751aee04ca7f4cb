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
 * Reads size, title and the enabled flag from a config section. Each menu's open checks canOpen.
 */
public abstract class BaseMenu extends GuiMenu implements GuiButton, AuctionMenu2 {

    private final boolean enabled;
    protected ConfigurationSection section;
    protected final AuctionPlugin api;
    protected final GuiHandler menuManager;

    public BaseMenu(ConfigurationSection section) {
        // Size is converted to rows, rounding down: 27 gives 3, and the default 9 gives 1.
        super(section.getInt("size", 9) / 9, ColorFormatter.colorize(section.getString("title", "")), InventoryTracker.getInstance());
        this.enabled = section.getBoolean("enabled", true);
        this.section = section;
        this.api = AuctionPlugin.getImplementation();
        this.menuManager = this.api.getGuiHandler();
    }

    @Override
    public boolean isPaginated() {
        return false;
    }

    @Override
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
