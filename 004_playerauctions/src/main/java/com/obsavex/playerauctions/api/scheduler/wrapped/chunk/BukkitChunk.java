/*
 * Holds a world and chunk coordinates, taken straight from a chunk or derived from a location's
 * block position.
 */
package com.obsavex.playerauctions.api.scheduler.wrapped.chunk;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * The world and chunk coordinates a regional task runs at.
 */
public class BukkitChunk {

    private final World world;
    private final int x;
    private final int z;

    public BukkitChunk(Location location) {
        this.world = location.getWorld();
        // Shifting right by 4 divides by 16 and rounds down, so block 31 lies in chunk 1 and block
        // -1 in chunk -1.
        this.x = location.getBlockX() >> 4;
        this.z = location.getBlockZ() >> 4;
    }

    public BukkitChunk(Chunk chunk) {
        this.world = chunk.getWorld();
        this.x = chunk.getX();
        this.z = chunk.getZ();
    }

    public World getWorld() {
        return this.world;
    }

    public int getX() {
        return this.x;
    }

    public int getZ() {
        return this.z;
    }
}
