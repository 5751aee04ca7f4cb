// Stand-in for the Bukkit API: org.bukkit.block.BlockState (no blocks exist in the in-memory server; items carry states).
package org.bukkit.block;

public interface BlockState {
}
