package com.obsavex.playerauctions.core;

import com.obsavex.playerauctions.BasePlugin;
import com.obsavex.playerauctions.api.player.APlayer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * The core's player listener, registered as each core is built: when a player joins, the stored
 * name is refreshed and what was kept for them while offline (earnings made on this server and
 * queued messages) is handed over.
 */
public class AuctionInitializer implements Listener {

    private final BasePlugin plugin;
    private final AuctionPlugin core;

    public AuctionInitializer(BasePlugin plugin, AuctionPlugin core) {
        this.plugin = plugin;
        this.core = core;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Half a second later, off the main thread: the player's data is read from the database
        // and the player is fully in the game when the messages arrive.
        this.plugin.getPluginScheduler().runTaskLaterAsync(task -> {
            APlayer auctionPlayer = this.core.getAuctionPlayer(player.getUniqueId());
            auctionPlayer.refreshName();
            auctionPlayer.handleJoin(true);
        }, 10L);
    }
}
