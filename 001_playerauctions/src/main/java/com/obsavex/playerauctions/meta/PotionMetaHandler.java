/*
 * Adds one custom potion effect to a PotionMeta from the effect, duration and amplifier keys of a
 * config section.
 */
package com.obsavex.playerauctions.meta;

import com.obsavex.playerauctions.utils.Debug;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class PotionMetaHandler extends MetaHandler<PotionMeta> {

    @Override
    public Class<PotionMeta> getMetaType() {
        return PotionMeta.class;
    }

    @Override
    public void applyMeta(MetaHandler.MetaContext context, PotionMeta meta, ConfigurationSection section) {
        try {
            // A missing duration or amplifier reads as 0, and true replaces any existing effect of
            // the same type.
            meta.addCustomEffect(new PotionEffect(PotionEffectType.getByName(section.getString("effect")),
                    section.getInt("duration"),section.getInt("amplifier")), true);
        } catch (Throwable error) {
            // Any failure is only logged, which leaves the meta without the effect.
            Debug.logInfo("Error while applying potion meta: " + error.getMessage());
        }
    }
}
