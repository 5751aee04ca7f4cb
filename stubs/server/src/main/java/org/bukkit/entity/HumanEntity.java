// Stand-in for the Bukkit API: org.bukkit.entity.HumanEntity, an entity with health, a player inventory and an open view.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends Damageable, InventoryHolder {
    /** The host has no beds: players never sleep. */
    boolean isSleeping();

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    @Override
    PlayerInventory getInventory();

    /** Null if an InventoryOpenEvent listener cancelled the opening. */
    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    /** Never null: the player's own inventory view when no menu is open. */
    InventoryView getOpenInventory();

    @Deprecated
    ItemStack getItemInHand();

    /** Null or air empties the hand. */
    @Deprecated
    void setItemInHand(ItemStack item);

    ItemStack getItemOnCursor();

    void setItemOnCursor(ItemStack item);
}
