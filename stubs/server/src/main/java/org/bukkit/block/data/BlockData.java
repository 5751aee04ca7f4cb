// Stand-in for the Bukkit API: org.bukkit.block.data.BlockData, the state of a block (here its type alone).
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();
}
