/*
 * Fills a FireworkMeta from a config section: first the flight power when that key is present,
 * then one effect per child of the effects section. Each effect is built and added inside its own
 * try, so one bad entry is logged and skipped while the others still apply.
 */
package com.obsavex.playerauctions.meta;

import com.obsavex.playerauctions.utils.LangConfig;
import com.obsavex.playerauctions.utils.MessageUtils;

import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class FireworkMetaHandler extends ItemMetaHandler<FireworkMeta> {
    @Override
    public Class<FireworkMeta> getMetaClass() {
        return FireworkMeta.class;
    }

    // Each entry under "effects" has a type and a list of "red,green,blue" colours
    @Override
    public ItemMeta apply(Context context, FireworkMeta meta, ConfigurationSection section) {
        // contains is checked so that a missing key keeps the meta's current power instead of
        // writing the getInt default of 0.
        if (section.contains("power")) meta.setPower(section.getInt("power"));
        ConfigurationSection sec = section.getConfigurationSection("effects");
        if (sec == null) return meta;
        for (String key : sec.getKeys(false)) {
            try {
                FireworkEffect.Builder builder = FireworkEffect.builder()
                        .with(FireworkEffect.Type.valueOf(LangConfig.getMessage(sec, key + ".type").toUpperCase()));
                for (String color : sec.getStringList(key + ".colors")) {
                    String[] rgb = color.split(",");
                    // A colour missing a part, such as "255,0", throws on the third index, and a
                    // part over 255 makes fromRGB throw; both end in the catch, which drops the
                    // whole effect.
                    builder.withColor(Color.fromRGB(Integer.parseInt(rgb[0].trim()), Integer.parseInt(rgb[1].trim()),
                            Integer.parseInt(rgb[2].trim())));
                }
                meta.addEffect(builder.build());
            } catch (Throwable e) {
                MessageUtils.logInfo("Error while applying firework meta: " + e.getMessage());
            }
        }
        return meta;
    }
}
