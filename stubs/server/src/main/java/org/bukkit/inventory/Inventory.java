// Stand-in for the Bukkit API: org.bukkit.inventory.Inventory, numbered slots holding item stacks.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory {
    int getSize();

    /** 64 unless set; stacks put in by addItem never grow past it or their own maximum. */
    int getMaxStackSize();

    void setMaxStackSize(int size);

    /** The stored stack itself (changes to it show in the inventory), or null for an empty slot. */
    ItemStack getItem(int index);

    /** Stores a copy; null or air empties the slot. */
    void setItem(int index, ItemStack item);

    /** Fills similar stacks first, then empty slots; returns what did not fit by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /** Removes similar items by amount; returns what could not be removed by argument index. */
    HashMap<Integer, ItemStack> removeItem(ItemStack... items);

    /** One entry per slot, null for empty ones. */
    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    boolean contains(Material material);

    /** True if some slot holds an equal stack (same amount). */
    boolean contains(ItemStack item);

    boolean containsAtLeast(ItemStack item, int amount);

    /** Empties every slot holding an equal stack (same amount too). */
    void remove(ItemStack item);

    int firstEmpty();

    boolean isEmpty();

    void clear();

    void clear(int index);

    List<HumanEntity> getViewers();

    InventoryType getType();

    InventoryHolder getHolder();
}
