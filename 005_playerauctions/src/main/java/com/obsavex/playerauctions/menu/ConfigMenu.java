/*
 * Base for menus configured from named config sections. It holds the plugin and manager through
 * ManagedComponent. Subclasses supply getSection, and findSlotKey uses it to map a clicked slot
 * back to the config entry that placed an item there.
 */
package com.obsavex.playerauctions.menu;

import com.obsavex.playerauctions.AuctionPlugin;
import com.obsavex.playerauctions.base.ManagedComponent;
import com.obsavex.playerauctions.utils.ConfigItemUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * ConfigMenu base class for menus backed by config sections
 */
public abstract class ConfigMenu<T> extends ManagedComponent<T> {

    public ConfigMenu(final AuctionPlugin plugin, final T manager) {
        super(plugin, manager);
    }

    public void wakeSleepingPlayer(final Player player) {
        // Runs on the main thread, and only if the player is sleeping when the task runs.
        Bukkit.getScheduler().runTask(this.plugin, () -> {
            if (!player.isSleeping()) return;

            // Briefly damage the player in survival mode to wake them up
            GameMode mode = player.getGameMode();
            double health = player.getHealth();
            // Health is set to full before the 1-point hit and restored afterwards, so the player
            // ends up with their original health and game mode.
            player.setGameMode(GameMode.SURVIVAL);
            player.setHealth(20);
            player.damage(1);
            player.setGameMode(mode);
            player.setHealth(health);
        });
    }

    public abstract boolean isActive();

    public abstract String getMenuName();

    public String findSlotPath(final int slot, final String section, final String... checked) {
        return this.findSlotKey(slot, section, false, "slot", checked);
    }

    /**
     * Searches each `checked` subsection in order, and the first subsection with a match wins.
     * Returns the key, or the path "section.check.key". Returns null when nothing matches or the
     * section is missing.
     */
    public String findSlotKey(final int slot, final String section, final boolean returnKey, final String slotConfig, final String... checked) {
        ConfigurationSection configurationSection = getSection(section);
        for (String check : checked) {
            if (configurationSection == null) break;
            ConfigurationSection subSection = configurationSection.getConfigurationSection(check);
            if (subSection == null) continue;
            List<String> keys = new ArrayList<>(subSection.getKeys(false));
            // Keys are reversed, so when two entries share a slot the one defined later in the
            // config is returned.
            Collections.reverse(keys);
            for (String key : keys) {
                if (!ConfigItemUtil.getSlots(configurationSection, check + "." + key + "." + slotConfig).contains(slot)) continue;
                return returnKey ? key : (section + "." + check + "." + key);
            }
        }
        return null;
    }

    protected abstract ConfigurationSection getSection(String name);

}
