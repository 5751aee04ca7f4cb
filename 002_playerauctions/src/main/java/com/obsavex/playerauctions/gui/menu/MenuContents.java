/*
 * Menu contents are built up apart from any inventory as a map from slot position to ItemSlot,
 * bounded by a fixed size. applyTo later pushes them onto a real inventory and a MenuHolder. Reads
 * of positions without an entry fall back to ItemSlot.empty().
 */
package com.obsavex.playerauctions.gui.menu;

import com.obsavex.playerauctions.gui.core.MenuBase;
import com.obsavex.playerauctions.gui.core.item.ItemSlot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class MenuContents extends MenuBase<MenuContents> {

    private final int size;
    private final HashMap<Integer, ItemSlot> slots = new HashMap<>();

    public MenuContents(int size, String title) {
        this.size = size;
        this.title = title;
    }

    public MenuContents(int size, String title, ItemStack[] contents) {
        this(size, title);
        this.setItems(contents);
    }

    @Override
    public MenuContents setItem(int slot, ItemStack item) {
        // Positions at or past size are ignored, and the chain continues unchanged.
        if (slot >= this.size) {
            return this;
        }
        ItemSlot existingSlot = this.slots.get(slot);
        // An occupied position is rebuilt from its existing ItemSlot through withItem; only a free
        // position gets a fresh ItemSlot.
        if (existingSlot != null) {
            this.slots.put(slot, existingSlot.withItem(item));
            return this;
        }

        this.slots.put(slot, new ItemSlot(item));
        return this;
    }

    @Override
    public MenuContents addItems(ItemStack... item) {
        for (ItemStack stack : item) {
            // The next key is the lowest position without an entry; items past size are dropped.
            int next = 0;
            // Example: with size 3 and positions 0 and 2 taken, the first item goes to 1, the next
            // scan reaches 3, and the loop stops.
            while (next < this.size && this.slots.containsKey(next)) {
                next++;
            }
            if (next >= this.size) {
                break;
            }
            this.slots.put(next, new ItemSlot(stack));
        }
        return this;
    }

    public MenuContents setItems(ItemStack[] contents) {
        // Every position from 0 to size-1 is overwritten, so contents must hold at least size
        // entries; extra entries are ignored.
        for (int i = 0; i < this.getSize(); i++) {
            this.slots.put(i, new ItemSlot(contents[i]));
        }
        return this;
    }

    public int getSize() {
        return this.size;
    }

    public ItemStack getItem(int position) {
        return this.getItemAt(position, 0);
    }

    public ItemStack getItemAt(int position, int x) {
        return this.slots.getOrDefault(position, ItemSlot.empty())
                .getItem(x);
    }

    public Object getItemData(int position, String key) {
        return this.slots.getOrDefault(position, ItemSlot.empty())
                .getData(key);
    }

    public void setItemData(int position, String key, Object data) {
        // When there is no entry, one is created from the empty slot's item so data can be
        // attached; that position then counts as taken for addItems.
        this.slots.computeIfAbsent(position, p -> new ItemSlot(ItemSlot.empty().getItem(0)))
                .setData(key, data);
    }

    /**
     * Returns exactly size items in position order, with the empty slot's item filling gaps.
     */
    public ItemStack[] getContents() {
        List<ItemStack> items = new ArrayList<>(this.getSize());
        for (int i = 0; i < this.size; i++) {
            items.add(this.getItem(i));
        }
        return items.toArray(new ItemStack[0]);
    }

    public void applyTo(Inventory inventory, MenuHolder menu) {
        // Contents go in first, then the inventory, handlers, title and refresh settings are
        // copied onto the holder; each itemData entry is copied with putData, and a null itemData
        // copies nothing.
        inventory.setContents(this.getContents());
        menu.setInventory(inventory);
        menu.setClickHandler(this.items);
        menu.setCloseHandler(this.skulls);
        menu.setTitle(this.title);
        menu.setRefreshAction(this.refreshAction, this.refreshTicks);
        (this.itemData == null ? Collections.emptyList() : this.itemData.keySet())
                .forEach(data -> menu.putData(data, this.itemData.get(data)));
    }
}
