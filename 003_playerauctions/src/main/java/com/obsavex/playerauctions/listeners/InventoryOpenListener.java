package com.obsavex.playerauctions.listeners;

import com.obsavex.playerauctions.AuctionPlugin;
import com.obsavex.playerauctions.expansion.AuctionManager;
import com.obsavex.playerauctions.utils.ItemUtils;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.inventory.InventoryOpenEvent;

public class InventoryOpenListener extends ManagerListener<AuctionManager> {

    public InventoryOpenListener(AuctionPlugin plugin, AuctionManager manager) {
        super(plugin, manager);
    }

    @EventHandler
    public void onInventoryOpen(InventoryOpenEvent event) {
        Player player = (Player) event.getPlayer();
        this.auctionManager.getPlugin().getTaskScheduler().runTaskDelayed(task -> ItemUtils.updateInventory(player), 5L);
    }
}
