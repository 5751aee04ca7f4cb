package com.obsavex.playerauctions.gui;

import com.obsavex.playerauctions.gui.base.menu.ActionEntry;
import com.obsavex.playerauctions.gui.base.menu.InventoryMenu;
import com.obsavex.playerauctions.utils.text.ColorFormatter;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Reads size, title and the enabled flag from a config section. Opening is gated by canOpen.
 */
public abstract class ConfiguredMenu extends ActionEntry implements MenuItemConfig {

    private final boolean enabled;
    protected ConfigurationSection config;

    public ConfiguredMenu(ConfigurationSection section) {
        // Size is converted to rows, rounding down: 27 gives 3, and the default 9 gives 1.
        super(section.getInt("size", 9) / 9, ColorFormatter.colorize(section.getString("title", "")), InventoryManager.getInstance());
        this.enabled = section.getBoolean("enabled", true);
        this.config = section;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public ConfigurationSection getConfig() {
        return this.config;
    }

    @Override
    public InventoryMenu open(Player player) {
        // Returns null without opening when canOpen refuses.
        if (!this.canOpen(player)) return null;
        return super.open(player);
    }
}
