// Stand-in for the server's item factory (ItemFactory).
package com.obsavex.stubs.consolehost;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.meta.ItemMeta;

final class HostItemFactory implements ItemFactory {
    @Override
    public ItemMeta getItemMeta(Material material) {
        return material.isAir() ? null : new HostItemMeta();
    }

    @Override
    public boolean equals(ItemMeta meta1, ItemMeta meta2) {
        ItemMeta a = meta1 instanceof HostItemMeta host && host.isEmpty() ? null : meta1;
        ItemMeta b = meta2 instanceof HostItemMeta host && host.isEmpty() ? null : meta2;
        return Objects.equals(a, b);
    }
}
