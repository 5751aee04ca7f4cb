// Stand-in for the Bukkit API: org.bukkit.event.inventory.InventoryDragEvent (the console host never drags).
package org.bukkit.event.inventory;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final ItemStack oldCursor;
    private ItemStack newCursor;
    private final Map<Integer, ItemStack> addedItems;

    /**
     * Bukkit's constructor also takes a boolean for a right-button drag and offers getType(); this
     * stub has neither.
     */
    public InventoryDragEvent(InventoryView view, ItemStack newCursor, ItemStack oldCursor, Map<Integer, ItemStack> slots) {
        super(view);
        this.newCursor = newCursor;
        this.oldCursor = oldCursor;
        this.addedItems = slots;
    }

    public Map<Integer, ItemStack> getNewItems() {
        return Collections.unmodifiableMap(addedItems);
    }

    public Set<Integer> getRawSlots() {
        return Collections.unmodifiableSet(addedItems.keySet());
    }

    public Set<Integer> getInventorySlots() {
        Set<Integer> slots = new LinkedHashSet<>();
        for (int raw : addedItems.keySet()) slots.add(getView().convertSlot(raw));
        return slots;
    }

    public ItemStack getCursor() {
        return newCursor;
    }

    public void setCursor(ItemStack newCursor) {
        this.newCursor = newCursor;
    }

    public ItemStack getOldCursor() {
        return oldCursor;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
