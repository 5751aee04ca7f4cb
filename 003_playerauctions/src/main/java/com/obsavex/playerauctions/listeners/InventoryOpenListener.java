/*
 * After each inventory opens, schedules a delayed task that passes the player who opened it to
 * ItemStackUtils.removeNbtItems.
 */
package com.obsavex.playerauctions.listeners;

import com.obsavex.playerauctions.BasePlugin;
import com.obsavex.playerauctions.core.AuctionPlugin;
import com.obsavex.playerauctions.utils.ItemStackUtils;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.inventory.InventoryOpenEvent;

public class InventoryOpenListener extends ManagerListener<AuctionPlugin> {

    public InventoryOpenListener(BasePlugin plugin, AuctionPlugin manager) {
        super(plugin, manager);
    }

    @EventHandler
    public void onInventoryOpen(InventoryOpenEvent event) {
        Player player = (Player) event.getPlayer();
        // The cleanup runs 5 units after the open event, not inside the event itself, and goes
        // through the manager's plugin scheduler.
        this.auctionManager.getPlugin().getPluginScheduler().runTaskLater(task -> ItemStackUtils.removeNbtItems(player), 5L);
    }
}
