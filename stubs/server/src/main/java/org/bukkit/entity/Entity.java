// Stand-in for the Bukkit/Paper API: org.bukkit.entity.Entity.
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;

public interface Entity extends CommandSender {
    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    boolean teleport(Location location, TeleportCause cause);

    /** Paper: completes with the result of the teleport. */
    CompletableFuture<Boolean> teleportAsync(Location location);

    CompletableFuture<Boolean> teleportAsync(Location location, TeleportCause cause);

    /** False once the entity has left the world (a player who quit). */
    boolean isValid();

    /** Paper/Folia: tasks that follow this entity and retire when it is removed. */
    EntityScheduler getScheduler();
}
