// Stand-in for the Bukkit API: org.bukkit.inventory.InventoryHolder, whatever owns an inventory (menus use their own).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
