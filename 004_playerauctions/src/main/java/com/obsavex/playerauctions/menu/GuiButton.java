/*
 * Default methods that read a menu's config section, which the implementing menu supplies through
 * getSection. They find the configured item in a slot, run its click commands behind click
 * requirements, hand out its configured items and check a menu's open requirements. View
 * requirements filter items only when a player is known. Requirements always come from
 * RequirementType.loadRequirements, and a null result counts as none.
 */
package com.obsavex.playerauctions.menu;

import com.obsavex.playerauctions.gui.ClickState;
import com.obsavex.playerauctions.menu.core.Requirement;
import com.obsavex.playerauctions.menu.requirement.ViewRequirements;
import com.obsavex.playerauctions.requirements.RequirementType;
import com.obsavex.playerauctions.placeholder.Placeholders;
import com.obsavex.playerauctions.utils.ItemStackUtils;
import com.obsavex.playerauctions.utils.MessageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

public interface GuiButton {
    boolean isEnabled();
    ConfigurationSection getSection();

    /**
     * Whether a configured item stays out of the menu: its view requirements fail for the player,
     * or it is a page button that is not needed while needed-page-items is on (previous on the
     * first page, next on the last one). page counts from 1.
     */
    static boolean isHidden(Player player, ViewRequirements requirements, boolean neededPageItems, int page, int pages, String pageKey) {
        // A null player or null requirements skips this check, so the item is shown unless the
        // page rule below hides it.
        if (requirements != null && player != null && !requirements.isSatisfied(player)) return true;
        if (!neededPageItems || pageKey == null) return false;
        // For example, with 3 pages, page 1 hides previous and page 3 hides next; with 1 page both
        // are hidden.
        if (pageKey.equals("previous")) return page <= 1;
        if (pageKey.equals("next")) return page >= pages;
        return false;
    }

    default String findItemPath(int slot, String... paths) {
        // With no click state there is no player, so view requirements are skipped and every
        // configured item is a candidate.
        return getItemKey(null, slot, false, "slot", paths);
    }

    default String getItemKey(int slot, boolean name, String condition, String... paths) {
        return getItemKey(null, slot, name, condition, paths);
    }

    default String findPlayerItemPath(ClickState state, int slot, String... paths) {
        return getItemKey(state, slot, false, "slot", paths);
    }

    default String getItemKey(ClickState state, int slot, boolean name, String condition, String... paths) {
        ConfigurationSection config = this.getSection();
        Player player = state == null ? null : state.getPlayer();
        for (String path : paths) {
            if (config == null) break;
            ConfigurationSection section = config.getConfigurationSection(path);
            if (section == null) {
                continue;
            }

            List<String> items = new ArrayList<>(section.getKeys(false));
            // Loops over a copy because failing items are removed from items inside the loop.
            for (String item : new ArrayList<>(items)) {
                List<Requirement> require = RequirementType.loadRequirements(config.getConfigurationSection(path + "." + item + ".view-requirements"));
                // Requirements are ignored when none load or when no player is known; the first
                // failing one drops the item.
                for (Requirement requirement : require == null || player == null ? Collections.<Requirement>emptyList() : require) {
                    if (!requirement.isSatisfied(player)) {
                        MessageUtils.logMinor("Requirement failed: " + requirement + " for " + item);
                        items.remove(item);
                        break;
                    }
                }
            }

            // later entries take priority over earlier ones
            Collections.reverse(items);

            for (String key : items) {
                // condition names the key under the item that holds its slots, such as "slot".
                List<Integer> slots = ItemStackUtils.getSlots(config, path + "." + key + "." + condition);
                if (!slots.contains(slot)) continue;
                // With name set only the item key is returned, otherwise the full path from the
                // section root.
                return name ? key : path + "." + key;
            }
        }
        return null;
    }
    
    default void handleClick(ClickState state, int slot, ClickType type, Consumer<String> consumer, String... sections) {
        ConfigurationSection config = this.getSection();
        Player player = state.getPlayer();
        String path = this.findPlayerItemPath(state, slot, sections);
        
        List<Requirement> require = RequirementType.loadRequirements(config.getConfigurationSection(path + ".click-requirements"));
        boolean allowed = true;
        // Every requirement runs its success or deny commands, and the loop does not stop at a
        // failure; any single failure blocks the item's own commands.
        for (Requirement requirement : require == null ? Collections.<Requirement>emptyList() : require) {
            if (requirement.isSatisfied(player)) {
                requirement.getSection().getStringList("success-commands").forEach(consumer);
                // The click type's lower-case name picks the extra list, so a RIGHT click reads
                // "right-success-commands".
                requirement.getSection().getStringList(type.name().toLowerCase() + "-success-commands").forEach(consumer);
                continue;
            }

            requirement.getSection().getStringList("deny-commands").forEach(consumer);
            requirement.getSection().getStringList(type.name().toLowerCase() + "-deny-commands").forEach(consumer);
            allowed = false;
        }

        // General commands run first, then those for the click type, and only when an item was
        // found for the slot and no requirement failed.
        if (path != null && allowed) {
            config.getStringList(path + ".commands").forEach(consumer);
            config.getStringList(path + "." + type.name().toLowerCase() + "-commands").forEach(consumer);
        }
    }

    /**
     * Hands a copy of each item configured to be given on a click of the item at path: those under
     * "items" first, then those for the click type ("right-items" for a right click).
     */
    default void handleClick(ConfigurationSection section, String path, ClickType type, Consumer<ItemStack> consumer) {
        if (section == null) return;
        for (String list : new String[]{path + ".items", path + "." + type.name().toLowerCase() + "-items"}) {
            ConfigurationSection items = section.getConfigurationSection(list);
            if (items == null) continue;
            for (String key : items.getKeys(false)) {
                ItemStack item = ItemStackUtils.createItem(items.getConfigurationSection(key), false);
                if (item != null) consumer.accept(item.clone());
            }
        }
    }

    default boolean canOpen(Player player) {
        // Without placeholders, commands are run as configured.
        return this.canOpen(player, new Placeholders());
    }

    default boolean canOpen(Player player, Placeholders placeholders) {
        ConfigurationSection config = this.getSection();
        List<Requirement> requirements = RequirementType.loadRequirements(config.getConfigurationSection("open-requirements"));
        for (Requirement requirement : requirements == null ? Collections.<Requirement>emptyList() : requirements) {
            // Stops at the first failing requirement after running its deny commands; success
            // commands of the requirements before it have already run.
            if (!requirement.isSatisfied(player)) {
                requirement.getSection().getStringList("deny-commands").forEach(cmd -> MessageUtils.executeAction(player, placeholders.replacePlaceholders(cmd)));
                return false;
            }
    
            // Placeholders are filled in each command before it is executed for the player.
            requirement.getSection().getStringList("success-commands").forEach(cmd -> MessageUtils.executeAction(player, placeholders.replacePlaceholders(cmd)));
        }
        return true;
    }
}
