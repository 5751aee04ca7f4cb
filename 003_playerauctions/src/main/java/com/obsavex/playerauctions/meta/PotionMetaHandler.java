/*
 * Adds a single custom potion effect built from the "effect", "duration" and "amplifier" keys of
 * the section.
 */
package com.obsavex.playerauctions.meta;

import com.obsavex.playerauctions.utils.MessageUtils;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class PotionMetaHandler extends ItemMetaHandler<PotionMeta> {
    @Override
    public Class<PotionMeta> getMetaClass() {
        return PotionMeta.class;
    }

    @Override
    public ItemMeta apply(Context context, PotionMeta meta, ConfigurationSection section) {
        try {
            // A missing duration or amplifier reads as 0. The true argument lets this effect
            // replace one of the same type already on the meta.
            meta.addCustomEffect(new PotionEffect(PotionEffectType.getByName(section.getString("effect")),
                    section.getInt("duration"), section.getInt("amplifier")), true);
        } catch (Throwable e) {
            // An unknown effect name or any other failure is only logged, and the meta is returned
            // with no effect added.
            MessageUtils.logInfo("Error while applying potion meta: " + e.getMessage());
        }
        return meta;
    }
}
