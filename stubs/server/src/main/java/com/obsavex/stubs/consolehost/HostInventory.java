// Stand-in for the server's inventories (Inventory): an array of stacks with a type, title, holder and viewers.
package com.obsavex.stubs.consolehost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

class HostInventory implements Inventory {
    private final InventoryType type;
    private final String title;
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    final List<HumanEntity> viewers = new ArrayList<>();
    private volatile int maxStackSize = 64;

    HostInventory(InventoryType type, int size, String title, InventoryHolder holder) {
        this.type = type;
        this.title = title;
        this.holder = holder;
        this.slots = new ItemStack[size];
    }

    String getTitle() {
        return title;
    }

    private static boolean empty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    private int maxStack(ItemStack item) {
        return Math.max(1, Math.min(item.getMaxStackSize(), maxStackSize));
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public int getMaxStackSize() {
        return maxStackSize;
    }

    @Override
    public void setMaxStackSize(int size) {
        maxStackSize = size;
    }

    @Override
    public synchronized ItemStack getItem(int index) {
        if (empty(slots[index])) slots[index] = null;
        return slots[index];
    }

    @Override
    public synchronized void setItem(int index, ItemStack item) {
        slots[index] = empty(item) ? null : item.clone();
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) throw new IllegalArgumentException("Item cannot be null");
            if (empty(item)) continue;
            int remaining = item.getAmount();
            int max = maxStack(item);
            for (int slot = 0; slot < slots.length && remaining > 0; slot++) {
                ItemStack stack = getItem(slot);
                if (stack != null && stack.getAmount() < max && stack.isSimilar(item)) {
                    int moved = Math.min(remaining, max - stack.getAmount());
                    stack.setAmount(stack.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < slots.length && remaining > 0; slot++) {
                if (getItem(slot) == null) {
                    ItemStack stack = item.clone();
                    stack.setAmount(Math.min(remaining, max));
                    slots[slot] = stack;
                    remaining -= stack.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) throw new IllegalArgumentException("Item cannot be null");
            int remaining = item.getAmount();
            for (int slot = 0; slot < slots.length && remaining > 0; slot++) {
                ItemStack stack = getItem(slot);
                if (stack != null && stack.isSimilar(item)) {
                    int taken = Math.min(remaining, stack.getAmount());
                    stack.setAmount(stack.getAmount() - taken);
                    if (stack.getAmount() <= 0) slots[slot] = null;
                    remaining -= taken;
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public synchronized ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) contents[i] = getItem(i);
        return contents;
    }

    @Override
    public synchronized void setContents(ItemStack[] items) {
        if (items.length > slots.length) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + slots.length + " or less");
        }
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    @Override
    public synchronized boolean contains(Material material) {
        for (int i = 0; i < slots.length; i++) {
            ItemStack stack = getItem(i);
            // A null material just yields false here; Bukkit's contains(Material) rejects null
            // with an IllegalArgumentException.
            if (stack != null && stack.getType() == material) return true;
        }
        return false;
    }

    @Override
    public synchronized boolean contains(ItemStack item) {
        if (item == null) return false;
        for (int i = 0; i < slots.length; i++) {
            if (item.equals(getItem(i))) return true;
        }
        return false;
    }

    @Override
    public synchronized boolean containsAtLeast(ItemStack item, int amount) {
        if (item == null) return false;
        if (amount <= 0) return true;
        int found = 0;
        for (int i = 0; i < slots.length; i++) {
            ItemStack stack = getItem(i);
            if (stack != null && stack.isSimilar(item)) found += stack.getAmount();
        }
        return found >= amount;
    }

    @Override
    public synchronized void remove(ItemStack item) {
        if (item == null) return;
        for (int i = 0; i < slots.length; i++) {
            if (item.equals(getItem(i))) slots[i] = null;
        }
    }

    @Override
    public synchronized int firstEmpty() {
        for (int i = 0; i < slots.length; i++) {
            if (getItem(i) == null) return i;
        }
        return -1;
    }

    @Override
    public synchronized boolean isEmpty() {
        return firstFilled() == -1;
    }

    private int firstFilled() {
        for (int i = 0; i < slots.length; i++) {
            if (getItem(i) != null) return i;
        }
        return -1;
    }

    @Override
    public synchronized void clear() {
        java.util.Arrays.fill(slots, null);
    }

    @Override
    public synchronized void clear(int index) {
        slots[index] = null;
    }

    @Override
    public synchronized List<HumanEntity> getViewers() {
        return new ArrayList<>(viewers);
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }
}
