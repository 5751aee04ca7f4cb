// Stand-in for the server's inventory views (InventoryView): a top inventory over the player's own 36 slots.
package com.obsavex.stubs.consolehost;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Raw slots run over the top inventory first, then the player's inventory; the title is fixed when
 * the view is built.
 */
final class HostView implements InventoryView {
    private final HostPlayer player;
    private final Inventory top;
    private final String title;

    HostView(HostPlayer player, Inventory top) {
        this.player = player;
        this.top = top;
        this.title = top instanceof HostInventory inventory ? inventory.getTitle() : top.getType().getDefaultTitle();
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public InventoryType getType() {
        return top.getType();
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < top.getSize() ? top : getBottomInventory();
    }

    /** Bottom raw slots run over the 27 storage slots (9-35) first, then the hotbar (0-8). */
    @Override
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) return rawSlot;
        int index = rawSlot - top.getSize();
        return index < 27 ? index + 9 : index - 27;
    }

    @Override
    public ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }

    @Override
    public void setItem(int rawSlot, ItemStack item) {
        Inventory inventory = getInventory(rawSlot);
        if (inventory != null) inventory.setItem(convertSlot(rawSlot), item);
    }

    @Override
    public int countSlots() {
        return top.getSize() + getBottomInventory().getSize();
    }

    @Override
    public ItemStack getCursor() {
        return player.getItemOnCursor();
    }

    @Override
    public void setCursor(ItemStack item) {
        player.setItemOnCursor(item);
    }

    @Override
    public void close() {
        // Closes only if this view is the player's open one, whereas Bukkit's close() always
        // closes the player's inventory.
        if (player.getOpenInventory() == this) player.closeInventory();
    }
}
