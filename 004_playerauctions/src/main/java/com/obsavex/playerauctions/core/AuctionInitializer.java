/*
 * On each player join, starts the player's load task and, unless the MySQL hook is available,
 * refreshes the player's auction data shortly afterwards on an async task.
 */
package com.obsavex.playerauctions.core;

import com.obsavex.playerauctions.BasePlugin;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.integration.MysqlHook;
import com.obsavex.playerauctions.listeners.ManagerListener;
import com.obsavex.playerauctions.utils.player.PlayerLoadTask;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerJoinEvent;

public class AuctionInitializer extends ManagerListener<AuctionPlugin> {

    public AuctionInitializer(BasePlugin plugin, AuctionPlugin manager) {
        super(plugin, manager);
        // Registers itself with Bukkit while being constructed, so creating the object is all it
        // takes to receive join events.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        new PlayerLoadTask(player, plugin).start();

        if (plugin.getExpansionRegistry().getExpansion(MysqlHook.class).isAvailable()) return;
        refreshAuctionPlayer(player, auctionManager);
    }

    public static void refreshAuctionPlayer(Player player, AuctionPlugin plugin) {
        // Runs async after a delay of 10; a UUID with no auction player is skipped, otherwise the
        // name is refreshed before handleJoin(true) runs.
        plugin.getPlugin().getPluginScheduler().runTaskLaterAsync(task -> {
            APlayer auctionPlayer = plugin.getAuctionPlayer(player.getUniqueId());
            if (auctionPlayer == null) return;
            auctionPlayer.refreshName();
            auctionPlayer.handleJoin(true);
        }, 10L);
    }
}
