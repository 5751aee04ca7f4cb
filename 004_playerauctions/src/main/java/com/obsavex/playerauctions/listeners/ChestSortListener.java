/*
 * Cancels ChestSort sort events whenever the sorting player's open top inventory, or the inventory
 * being sorted, is tracked by the InventoryTracker, so tracked menus keep their item layout. Each
 * cancellation is reported through the tracker's DEBUG callback.
 */
package com.obsavex.playerauctions.listeners;

import com.obsavex.playerauctions.menu.InventoryTracker;

import com.obsavex.playerauctions.internal.menu.event.GuiEventType;

import de.jeff_media.chestsort.api.ChestSortEvent;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class ChestSortListener implements Listener {

    private final InventoryTracker tracker;

    public ChestSortListener(InventoryTracker tracker) {
        this.tracker = tracker;
        // Loads the ChestSort API class so a missing dependency fails here.
        ChestSortEvent.class.getSimpleName();
    }

    @EventHandler
    public void onChestSort(ChestSortEvent event) {
        HumanEntity entity = event.getPlayer();
        // Sorts started by a non-player HumanEntity are left alone and never cancelled.
        if (!(entity instanceof Player)) return;
        Player player = (Player) entity;

        // Either inventory being tracked is enough to cancel, so sorting the player's own
        // inventory is also blocked while a tracked menu is open on top.
        if (!tracker.isTracked(tracker.getTopInventory(player)) && !tracker.isTracked(event.getInventory())) return;

        tracker.getCallbacks().call(GuiEventType.DEBUG, "Setting inventory unsortable for player " + event.getPlayer().getName());
        event.setCancelled(true);
    }
}
