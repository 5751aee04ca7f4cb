// Stand-in for the server's world (World), its chunks (Chunk) and blocks (Block, all air): one world, "world", always loaded;
// a dropped item prints `[world] dropped STACK at X Y Z`.
package com.obsavex.stubs.consolehost;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps only dropped items, numbered from 1 in drop order; chunks and blocks are built fresh on
 * each call, and the UID is a name-based UUID, so it is the same on every run for a given name.
 */
final class HostWorld implements World {
    private final HostServer server;
    private final String name;
    private final UUID uid;
    private final List<HostItem> items = new ArrayList<>();

    HostWorld(HostServer server, String name) {
        this.server = server;
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public Location getSpawnLocation() {
        return new Location(this, 0.5, 64, 0.5);
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        return new HostChunk(this, x, z);
    }

    @Override
    public Chunk getChunkAt(Location location) {
        return getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    /** The world has no blocks: every block is air. */
    @Override
    public Block getBlockAt(Location location) {
        return new HostBlock();
    }

    @Override
    public int getMaxHeight() {
        return 320;
    }

    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(Location location) {
        return CompletableFuture.completedFuture(getChunkAt(location));
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        HostItem dropped;
        synchronized (items) {
            // The item lands at the exact location, without the small random offset that the
            // server's dropItemNaturally adds.
            dropped = new HostItem(server, items.size() + 1, location, item);
            items.add(dropped);
        }
        server.out.println("[" + name + "] dropped " + ConsoleHost.describe(item) + " at "
                + location.getX() + " " + location.getY() + " " + location.getZ());
        return dropped;
    }

    @Override
    public String toString() {
        return "HostWorld{name=" + name + "}";
    }

    record HostBlock() implements Block {
        @Override
        public Material getType() {
            return Material.AIR;
        }

        @Override
        public BlockData getBlockData() {
            return Material.AIR.createBlockData();
        }

        @Override
        @Deprecated
        public byte getData() {
            return 0;
        }
    }

    record HostChunk(World world, int x, int z) implements Chunk {
        @Override
        public World getWorld() {
            return world;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getZ() {
            return z;
        }
    }
}
