// Stand-in for the Bukkit API: org.bukkit.block.Block, one block of a world.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public interface Block {
    Material getType();

    BlockData getBlockData();

    /** The legacy data value (before block data). */
    @Deprecated
    byte getData();
}
