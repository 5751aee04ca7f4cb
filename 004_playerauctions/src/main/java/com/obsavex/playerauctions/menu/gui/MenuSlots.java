package com.obsavex.playerauctions.menu.gui;

import com.obsavex.playerauctions.menu.requirement.ViewRequirements;

import org.bukkit.inventory.ItemStack;

/**
 * Named slots that config items are placed into.
 *
 * @param <T> the implementing type, returned by the setters for chaining
 */
public interface MenuSlots<T extends MenuSlots<T>> {

    String getName();

    ItemStack getItem(int slot);

    T setItem(int slot, ItemStack item);

    /**
     * Sets the item only when the view requirements allow it.
     */
    T setItem(int slot, ItemStack item, ViewRequirements requirements);
}
