/*
 * Dyes leather armour from the color key of a config section. An empty value leaves the meta as it
 * is, and any parse or range error is logged instead of thrown.
 */
package com.obsavex.playerauctions.meta;

import com.obsavex.playerauctions.utils.LangConfig;
import com.obsavex.playerauctions.utils.MessageUtils;

import org.bukkit.Color;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;

public class LeatherArmorMetaHandler extends ItemMetaHandler<LeatherArmorMeta> {
    @Override
    public Class<LeatherArmorMeta> getMetaClass() {
        return LeatherArmorMeta.class;
    }

    // The dye colour is given as "red,green,blue", e.g. "255,0,0"
    @Override
    public ItemMeta apply(Context context, LeatherArmorMeta meta, ConfigurationSection section) {
        String color = LangConfig.getMessage(section, "color");
        if (color.isEmpty()) return meta;
        try {
            String[] rgb = color.split(",");
            // Each part is trimmed, so "255, 0, 0" also works. Parts past the third are ignored,
            // and fewer than three throw into the catch.
            meta.setColor(Color.fromRGB(Integer.parseInt(rgb[0].trim()), Integer.parseInt(rgb[1].trim()),
                    Integer.parseInt(rgb[2].trim())));
        } catch (Throwable e) {
            MessageUtils.logInfo("Error while applying leather armor meta: " + e.getMessage());
        }
        return meta;
    }
}
