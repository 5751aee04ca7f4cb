package com.obsavex.playerauctions.itemmeta;

import com.obsavex.playerauctions.utils.PluginLogger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class PotionMetaHandler extends MetaHandler<PotionMeta> {
    @Override
    public Class<PotionMeta> getMetaClass() {
        return PotionMeta.class;
    }

    @Override
    public ItemMeta apply(MetaContext context, PotionMeta meta, ConfigurationSection section) {
        try {
            meta.addCustomEffect(new PotionEffect(PotionEffectType.getByName(section.getString("effect")),
                    section.getInt("duration"), section.getInt("amplifier")), true);
        } catch (Throwable e) {
            PluginLogger.logInfo("Error while applying potion meta: " + e.getMessage());
        }
        return meta;
    }
}
