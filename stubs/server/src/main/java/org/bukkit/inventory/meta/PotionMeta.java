// Stand-in for the Bukkit API: org.bukkit.inventory.meta.PotionMeta, the custom effects of a potion.
package org.bukkit.inventory.meta;

import org.bukkit.potion.PotionEffect;

public interface PotionMeta extends ItemMeta {
    /** An effect of the same type is replaced only with overwrite; true if the meta changed. */
    boolean addCustomEffect(PotionEffect effect, boolean overwrite);

    @Override
    PotionMeta clone();
}
