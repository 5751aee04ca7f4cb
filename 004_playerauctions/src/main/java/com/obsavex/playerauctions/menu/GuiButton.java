package com.obsavex.playerauctions.menu;

import com.obsavex.playerauctions.gui.ClickState;
import com.obsavex.playerauctions.menu.core.Requirement;
import com.obsavex.playerauctions.menu.requirement.ViewRequirements;
import com.obsavex.playerauctions.requirements.RequirementType;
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

/**
 * A menu backed by a config section: finds which configured item owns a clicked slot and runs
 * what is configured for clicks and for opening.
 */
public interface GuiButton {

    ConfigurationSection getSection();

    /**
     * Whether a configured item stays out of the menu: its view requirements fail for the player,
     * or it is a page button that is not needed while needed-page-items is on (previous on the
     * first page, next on the last one). page counts from 1.
     */
    static boolean isHidden(Player player, ViewRequirements requirements, boolean neededPageItems, int page, int pages, String pageKey) {
        if (requirements != null && player != null && !requirements.isSatisfied(player)) return true;
        if (!neededPageItems || pageKey == null) return false;
        if (pageKey.equals("previous")) return page <= 1;
        if (pageKey.equals("next")) return page >= pages;
        return false;
    }

    default String getItemKey(int slot, boolean name, String condition, String... paths) {
        return this.getItemKey((ClickState) null, slot, name, condition, paths);
    }

    /**
     * Searches each path in order and returns the first item whose condition slots hold the slot,
     * as the bare key when name is true, otherwise "path.key". Items whose view requirements fail
     * for the player are skipped; without a state no requirement is checked. Returns null when
     * nothing matches.
     */
    default String getItemKey(ClickState state, int slot, boolean name, String condition, String... paths) {
        ConfigurationSection config = this.getSection();
        Player player = state == null ? null : state.getPlayer();
        for (String path : paths) {
            if (config == null) break;
            ConfigurationSection section = config.getConfigurationSection(path);
            if (section == null) continue;

            List<String> items = new ArrayList<>(section.getKeys(false));
            // Iterates a copy because items is shrunk inside the loop.
            for (String item : new ArrayList<>(items)) {
                List<Requirement> require = RequirementType.loadRequirements(config.getConfigurationSection(path + "." + item + ".view-requirements"));
                for (Requirement requirement : require == null || player == null ? Collections.<Requirement>emptyList() : require) {
                    if (requirement.isSatisfied(player)) continue;
                    items.remove(item);
                    break;
                }
            }

            // later entries take priority over earlier ones
            Collections.reverse(items);

            for (String key : items) {
                if (!ItemStackUtils.getSlots(config, path + "." + key + "." + condition).contains(slot)) continue;
                return name ? key : path + "." + key;
            }
        }
        return null;
    }

    /**
     * Runs the commands of the item on the slot, general ones before the click-type ones ("commands"
     * then "right-commands" for a right click), then the success or deny commands of each of its
     * click requirements.
     */
    default void handleClick(ClickState state, int slot, ClickType type, Consumer<String> consumer, String... sections) {
        ConfigurationSection config = this.getSection();
        Player player = state.getPlayer();
        String path = this.getItemKey(state, slot, false, "slot", sections);
        if (path == null) return;

        config.getStringList(path + ".commands").forEach(consumer);
        config.getStringList(path + "." + type.name().toLowerCase() + "-commands").forEach(consumer);

        List<Requirement> require = RequirementType.loadRequirements(config.getConfigurationSection(path + ".click-requirements"));
        // Every click requirement runs its own success or deny commands; a failing one does not
        // stop the rest.
        for (Requirement requirement : require == null ? Collections.<Requirement>emptyList() : require) {
            String result = requirement.isSatisfied(player) ? "success" : "deny";
            requirement.getSection().getStringList(result + "-commands").forEach(consumer);
            requirement.getSection().getStringList(type.name().toLowerCase() + "-" + result + "-commands").forEach(consumer);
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

    /**
     * Checks the open requirements. It stops at the first failing one after its deny commands; the
     * success commands of those before it have already run.
     */
    default boolean canOpen(Player player) {
        ConfigurationSection config = this.getSection();
        List<Requirement> requirements = RequirementType.loadRequirements(config.getConfigurationSection("open-requirements"));
        for (Requirement requirement : requirements == null ? Collections.<Requirement>emptyList() : requirements) {
            if (!requirement.isSatisfied(player)) {
                requirement.getSection().getStringList("deny-commands").forEach(cmd -> MessageUtils.executeAction(player, cmd));
                return false;
            }
            requirement.getSection().getStringList("success-commands").forEach(cmd -> MessageUtils.executeAction(player, cmd));
        }
        return true;
    }
}
