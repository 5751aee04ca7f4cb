/*
 * When a player quits, drops that player's auction state in one scheduled task.
 */
package com.obsavex.playerauctions.listeners;

import com.obsavex.playerauctions.AuctionPlugin;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.cache.PlayerCache;
import com.obsavex.playerauctions.expansion.AuctionManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerQuitListener extends ManagerListener<AuctionManager> {

    public PlayerQuitListener(AuctionPlugin p, AuctionManager m) {
        super(p, m);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Everything runs inside one scheduled task, so the cache entry, the manager's player list
        // and the GUI state are cleared together.
        plugin.getTaskScheduler().runTask(task -> {
            APlayer player = this.auctionManager.getAuctionPlayer(event.getPlayer().getUniqueId());
            // The cache entry goes before the null check, so it is removed even for players the
            // manager never tracked.
            PlayerCache.players.remove(event.getPlayer().getUniqueId());
            if (player == null) return;
            this.auctionManager.getAuctionPlayers().remove(player);
            player.getGUIPlayer().reset();
        });
    }
}
