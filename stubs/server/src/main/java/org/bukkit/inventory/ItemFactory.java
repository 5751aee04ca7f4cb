// Stand-in for the Bukkit API: org.bukkit.inventory.ItemFactory, makes and compares item metas.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public interface ItemFactory {
    /** A fresh meta for the material, or null for air. */
    ItemMeta getItemMeta(Material material);

    /** Null counts as an empty meta. */
    boolean equals(ItemMeta meta1, ItemMeta meta2);
}
