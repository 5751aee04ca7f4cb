package com.obsavex.playerauctions.gui;

import com.obsavex.playerauctions.gui.base.Requirement;
import com.obsavex.playerauctions.requirement.RequirementType;
import com.obsavex.playerauctions.messaging.PlayerPlaceholders;
import com.obsavex.playerauctions.utils.ConfigUtils2;
import com.obsavex.playerauctions.utils.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

/**
 * Contract for a menu backed by a config section, resolving which configured item owns a clicked
 * slot and running the commands tied to clicks and to opening.
 */
public interface MenuItemConfig {
    boolean isEnabled();
    ConfigurationSection getConfig();


    default String findItemPath(int slot, String... paths) {
        return findPlayerItemKey(null, slot, false, "slot", paths);
    }

    default String findItemKey(int slot, boolean name, String condition, String... paths) {
        return findPlayerItemKey(null, slot, name, condition, paths);
    }

    default String findPlayerItemPath(Player player, int slot, String... paths) {
        return findPlayerItemKey(player, slot, false, "slot", paths);
    }

    /**
     * Searches each path in order and returns the first item whose condition slots hold the slot,
     * as the bare key when name is true, otherwise "path.key". Returns null when the config is
     * missing or nothing matches.
     */
    default String findPlayerItemKey(Player player, int slot, boolean name, String condition, String... paths) {
        ConfigurationSection config = this.getConfig();
        for (String path : paths) {
            if (config == null) break;
            ConfigurationSection section = config.getConfigurationSection(path);
            if (section == null) {
                continue;
            }

            List<String> items = new ArrayList<>(section.getKeys(false));
            // Iterates a copy because items is shrunk inside the loop.
            for (String item : new ArrayList<>(items)) {
                List<Requirement> require = RequirementType.loadRequirements(config.getConfigurationSection(path + "." + item + ".view-requirements"));
                // A null player skips view requirements, so every item stays eligible.
                for (Requirement requirement : require == null || player == null ? Collections.<Requirement>emptyList() : require) {
                    if (!requirement.isAllowed(player)) {
                        Debug.logDebug("Requirement failed: " + requirement + " for " + item);
                        items.remove(item);
                        break;
                    }
                }
            }

            // later entries take priority over earlier ones
            Collections.reverse(items);

            for (String key : items) {
                List<Integer> slots = ConfigUtils2.getSlots(config, path + "." + key + "." + condition);
                if (!slots.contains(slot)) continue;
                return name ? key : path + "." + key;
            }
        }
        return null;
    }
    
    /**
     * General commands run before the click-type ones, for example "commands" then
     * "right-commands" for a right click.
     */
    default void runClickCommands(Player player, int slot, ClickType type, Consumer<String> consumer, String... sections) {
        ConfigurationSection config = this.getConfig();
        String path = this.findPlayerItemPath(player, slot, sections);
        
        if (path != null) {
            config.getStringList(path + ".commands").forEach(consumer);
            config.getStringList(path + "." + type.name().toLowerCase() + "-commands").forEach(consumer);
        }

        List<Requirement> require = RequirementType.loadRequirements(config.getConfigurationSection(path + ".click-requirements"));
        // Every click requirement runs its own success or deny commands; a failing one does not
        // stop the rest.
        for (Requirement requirement : require == null ? Collections.<Requirement>emptyList() : require) {
            if (requirement.isAllowed(player)) {
                requirement.getSection().getStringList("success-commands").forEach(consumer);
                requirement.getSection().getStringList(type.name().toLowerCase() + "-success-commands").forEach(consumer);
                continue;
            }

            requirement.getSection().getStringList("deny-commands").forEach(consumer);
            requirement.getSection().getStringList(type.name().toLowerCase() + "-deny-commands").forEach(consumer);
        }
    }

    default boolean canOpen(Player player) {
        return this.runOpenCommands(player, new PlayerPlaceholders());
    }

    /**
     * Stops at the first failing requirement after its deny commands, but success commands of the
     * requirements before it have already run.
     */
    default boolean runOpenCommands(Player player, PlayerPlaceholders placeholders) {
        ConfigurationSection config = this.getConfig();
        List<Requirement> requirements = RequirementType.loadRequirements(config.getConfigurationSection("open-requirements"));
        for (Requirement requirement : requirements == null ? Collections.<Requirement>emptyList() : requirements) {
            if (!requirement.isAllowed(player)) {
                requirement.getSection().getStringList("deny-commands").forEach(cmd -> Debug.runCommand(player, placeholders.replace(cmd)));
                return false;
            }
    
            requirement.getSection().getStringList("success-commands").forEach(cmd -> Debug.runCommand(player, placeholders.replace(cmd)));
        }
        return true;
    }
}
