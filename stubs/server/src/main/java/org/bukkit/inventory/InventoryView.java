// Stand-in for the Bukkit API: org.bukkit.inventory.InventoryView, an open menu (top) over the player's inventory (bottom).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface InventoryView {
    /** The raw slot of a click outside the window. */
    int OUTSIDE = -999;

    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    InventoryType getType();

    String getTitle();

    /** Raw slots count the top inventory first, then the player's 36 slots (27 storage, then hotbar). */
    ItemStack getItem(int rawSlot);

    void setItem(int rawSlot, ItemStack item);

    Inventory getInventory(int rawSlot);

    int convertSlot(int rawSlot);

    int countSlots();

    ItemStack getCursor();

    void setCursor(ItemStack item);

    void close();
}
