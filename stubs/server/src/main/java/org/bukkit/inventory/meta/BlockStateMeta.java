// Stand-in for the Bukkit API: org.bukkit.inventory.meta.BlockStateMeta (shulker boxes carry their container state).
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

public interface BlockStateMeta extends ItemMeta {
    boolean hasBlockState();

    BlockState getBlockState();

    void setBlockState(BlockState blockState);
}
