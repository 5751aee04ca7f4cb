// Stand-in for the server's player inventory (PlayerInventory): 36 slots kept with the player's data across sessions.
package com.obsavex.stubs.consolehost;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

final class HostPlayerInventory extends HostInventory implements PlayerInventory {
    private final PlayerData data;
    private int heldSlot;

    HostPlayerInventory(PlayerData data) {
        // Built with 36 slots, while the server's player inventory also holds four armour slots
        // and an off-hand slot, 41 in all.
        super(InventoryType.PLAYER, 36, "Inventory", null);
        this.data = data;
    }

    @Override
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldSlot);
        return item != null ? item : new ItemStack(Material.AIR, 0);
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }

    @Override
    public ItemStack getItemInHand() {
        return getItemInMainHand();
    }

    @Override
    public void setItemInHand(ItemStack stack) {
        setItemInMainHand(stack);
    }

    @Override
    public int getHeldItemSlot() {
        return heldSlot;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        this.heldSlot = slot;
    }

    @Override
    public HumanEntity getHolder() {
        return data.online;
    }
}
