// Stand-in for the Bukkit API: org.bukkit.Chunk, a world and chunk coordinates.
package org.bukkit;

public interface Chunk {
    World getWorld();

    int getX();

    int getZ();
}
