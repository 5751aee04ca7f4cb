// Stand-in for the server's item factory (ItemFactory): makes the meta kind that fits a material and compares metas.
package com.obsavex.stubs.consolehost;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.meta.ItemMeta;

final class HostItemFactory implements ItemFactory {
    /** The meta kind of the material (an enchanted book's, a potion's, a head's, a shulker box's...), else a plain one; air gets none. */
    @Override
    public ItemMeta getItemMeta(Material material) {
        if (material.isAir()) return null;
        String name = material.name();
        return switch (material) {
            case ENCHANTED_BOOK -> new HostEnchantmentStorageMeta();
            case WRITABLE_BOOK, WRITTEN_BOOK -> new HostBookMeta();
            case FIREWORK_ROCKET -> new HostFireworkMeta();
            case LEATHER_HELMET, LEATHER_CHESTPLATE, LEATHER_LEGGINGS, LEATHER_BOOTS -> new HostLeatherArmorMeta();
            case POTION, SPLASH_POTION, LINGERING_POTION, TIPPED_ARROW -> new HostPotionMeta();
            case PLAYER_HEAD, SKELETON_SKULL, ZOMBIE_HEAD -> new HostSkullMeta();
            default -> name.endsWith("_BANNER") ? new HostBannerMeta()
                    : name.endsWith("SHULKER_BOX") ? new HostBlockStateMeta(material) : new HostItemMeta();
        };
    }

    @Override
    public boolean equals(ItemMeta meta1, ItemMeta meta2) {
        ItemMeta a = meta1 instanceof HostItemMeta host && host.isEmpty() ? null : meta1;
        ItemMeta b = meta2 instanceof HostItemMeta host && host.isEmpty() ? null : meta2;
        return Objects.equals(a, b);
    }
}
