// Stand-in for the ChestSort plug-in: the console host line `sort NAME` sorts the player's open menu (or, with none
// open, the 27 storage slots of the player's own inventory) after a ChestSortEvent that listeners may cancel.
package com.obsavex.stubs.chestsort;

import com.obsavex.stubs.consolehost.ConsoleHost;

import de.jeff_media.chestsort.api.ChestSortEvent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class ChestSortStandIn extends JavaPlugin {

    /** By material name, then display name, larger stacks first. */
    private static final Comparator<ItemStack> ORDER = Comparator
            .comparing((ItemStack item) -> item.getType().name())
            .thenComparing(item -> item.hasItemMeta() && item.getItemMeta().hasDisplayName() ? item.getItemMeta().getDisplayName() : "")
            .thenComparing(ItemStack::getAmount, Comparator.reverseOrder());

    @Override
    public void onEnable() {
        if (ConsoleHost.current() == null) return;
        ConsoleHost.registerLine("sort", (host, args) -> {
            if (args.length != 1) throw new IllegalArgumentException("usage: sort NAME");
            sort(host.requirePlayer(args[0]));
        });
    }

    /** False if a listener cancelled the sort. */
    private boolean sort(Player player) {
        Inventory top = player.getOpenInventory().getTopInventory();
        boolean ownInventory = top.getType() == InventoryType.CRAFTING;
        Inventory inventory = ownInventory ? player.getInventory() : top;
        ChestSortEvent event = new ChestSortEvent(inventory, player);
        getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        int first = ownInventory ? 9 : 0;
        int last = ownInventory ? 36 : inventory.getSize();
        List<ItemStack> items = new ArrayList<>();
        for (int slot = first; slot < last; slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) items.add(item.clone());
        }
        items.sort(ORDER);
        for (int slot = first; slot < last; slot++) {
            int index = slot - first;
            inventory.setItem(slot, index < items.size() ? items.get(index) : null);
        }
        return true;
    }
}
