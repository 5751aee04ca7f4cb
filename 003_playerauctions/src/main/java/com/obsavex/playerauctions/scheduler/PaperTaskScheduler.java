/*
 * Uses the Bukkit scheduler for everything except teleporting and chunk loading, which switch to
 * Paper's asynchronous calls so the server thread does not block on them.
 */
package com.obsavex.playerauctions.scheduler;

import com.obsavex.playerauctions.AuctionPlugin;
import com.obsavex.playerauctions.scheduler.wrapper.chunk.ChunkWrapper;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;

public class PaperTaskScheduler extends BukkitTaskScheduler {

    public PaperTaskScheduler(AuctionPlugin plugin) {
        super(plugin);
    }

    @Override
    public void teleport(Player player, Location location, Consumer<Boolean> consumer, PlayerTeleportEvent.TeleportCause cause) {
        this.runForEntity(player, task -> {
            if (!player.isValid() || !player.isOnline()) return;
            // The validity check still runs in a main-thread task, but the consumer only runs once
            // the asynchronous teleport future completes.
            player.teleportAsync(location, cause).thenAccept(consumer);
        });
    }

    @Override
    public void loadChunk(Location location, Consumer<ChunkWrapper> consumer) {
        location.getWorld().getChunkAtAsync(location).thenAccept(chunk -> consumer.accept(new ChunkWrapper(chunk)));
    }
}
