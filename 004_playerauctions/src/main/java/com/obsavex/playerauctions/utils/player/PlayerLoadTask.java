package com.obsavex.playerauctions.utils.player;

import com.obsavex.playerauctions.BasePlugin;
import com.obsavex.playerauctions.core.AuctionPlugin;

import org.bukkit.entity.Player;

/**
 * Loads a joining player's auction record (their row of the player table) off the main thread.
 */
public class PlayerLoadTask {

    private final Player player;
    private final BasePlugin plugin;

    public PlayerLoadTask(Player player, BasePlugin plugin) {
        this.player = player;
        this.plugin = plugin;
    }

    public void start() {
        this.plugin.getPluginScheduler().runTaskAsync(task -> AuctionPlugin.getImplementation().getAuctionPlayer(this.player.getUniqueId()));
    }
}
