// Stand-in for the server's container block states (Container, e.g. a shulker box's): the state an item carries,
// with its own inventory; no block is ever placed, so the inventory is always the state's snapshot.
package com.obsavex.stubs.consolehost;

import org.bukkit.Material;
import org.bukkit.block.Container;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;

final class HostContainer implements Container {
    private final Material type;
    private final HostInventory inventory;

    /** A shulker box's state: 27 empty slots. */
    HostContainer(Material type) {
        this.type = type;
        this.inventory = new HostInventory(InventoryType.SHULKER_BOX, InventoryType.SHULKER_BOX.getDefaultSize(),
                InventoryType.SHULKER_BOX.getDefaultTitle(), this);
    }

    Material getType() {
        return type;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** The same type with a copy of the contents. */
    HostContainer copy() {
        HostContainer copy = new HostContainer(type);
        copy.inventory.setContents(inventory.getContents());
        return copy;
    }
}
