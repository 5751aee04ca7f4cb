/*
 * Keeps every scheduling method of the Bukkit scheduler and replaces only teleporting and chunk
 * fetching with Paper's future-based teleportAsync and getChunkAtAsync.
 */
package com.obsavex.playerauctions.scheduler;

import com.obsavex.playerauctions.api.OlziePluginAPI;
import com.obsavex.playerauctions.api.scheduler.wrapped.chunk.BukkitChunk;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;

public class ExtendedPluginScheduler extends BukkitPluginScheduler {

    public ExtendedPluginScheduler(OlziePluginAPI olziePlugin) {
        super(olziePlugin);
    }

    @Override
    public void teleportAsync(final Player player, final Location location, final Consumer<Boolean> completeConsumer, final PlayerTeleportEvent.TeleportCause cause) {
        if (location == null) return;
        runTaskAtEntityLater(player, (task) -> {
            if (player.isValid() && player.isOnline()) {
                // The consumer runs when the teleport future completes and receives its result; a
                // null consumer becomes a no-op, so thenAccept always has a function.
                player.teleportAsync(location, cause).thenAccept(completeConsumer == null ? (completed) -> {} : completeConsumer);
            } else {
                if (completeConsumer != null) completeConsumer.accept(false);
            }
        }, 1L);
    }

    @Override
    public void getChunkAsync(final Location location, final Consumer<BukkitChunk> chunkConsumer) {
        if (location == null) return;
        // The chunk is requested through the world's async call rather than a main-thread task,
        // and the consumer is skipped when it is null.
        location.getWorld().getChunkAtAsync(location).thenAccept((chunk) -> {
            if (chunkConsumer != null) {
                chunkConsumer.accept(new BukkitChunk(chunk));
            }
        });
    }
}
