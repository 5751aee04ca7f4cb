// Stand-in for the Bukkit/Paper API: org.bukkit.World (no getChunkAtAsync(Location, Consumer) on purpose).
package org.bukkit;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();

    UUID getUID();

    Location getSpawnLocation();

    Chunk getChunkAt(int x, int z);

    Chunk getChunkAt(Location location);

    Block getBlockAt(Location location);

    /** One above the highest block y. */
    int getMaxHeight();

    /** Paper: the chunk is always loaded here, so the future is already complete. */
    CompletableFuture<Chunk> getChunkAtAsync(Location location);

    /** Drops a copy of the stack at the location. */
    Item dropItemNaturally(Location location, ItemStack item);
}
