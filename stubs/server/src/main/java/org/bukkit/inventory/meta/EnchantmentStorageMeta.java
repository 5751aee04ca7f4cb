// Stand-in for the Bukkit API: org.bukkit.inventory.meta.EnchantmentStorageMeta, the meta of an enchanted book (stored enchantments).
package org.bukkit.inventory.meta;

import java.util.Map;

import org.bukkit.enchantments.Enchantment;

public interface EnchantmentStorageMeta extends ItemMeta {
    boolean hasStoredEnchants();

    /** A copy of the stored enchantments and their levels. */
    Map<Enchantment, Integer> getStoredEnchants();

    /** False if it was stored already at that level, or the level is not allowed without ignoreLevelRestriction. */
    boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    @Override
    EnchantmentStorageMeta clone();
}
