// Stand-in for the Bukkit API: org.bukkit.block.Container, a block state with an inventory.
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

public interface Container extends BlockState, InventoryHolder {
}
