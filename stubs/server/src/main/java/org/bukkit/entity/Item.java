// Stand-in for the Bukkit API: org.bukkit.entity.Item, an item stack lying in the world.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    /** A copy of the stack the item carries. */
    ItemStack getItemStack();
}
