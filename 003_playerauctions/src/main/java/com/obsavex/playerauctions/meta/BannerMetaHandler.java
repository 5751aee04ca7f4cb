/*
 * Adds banner patterns read from the "patterns" subsection of an item's config, one pattern per
 * child key.
 */
package com.obsavex.playerauctions.meta;

import com.obsavex.playerauctions.utils.LangConfig;
import com.obsavex.playerauctions.utils.MessageUtils;

import org.bukkit.DyeColor;
import org.bukkit.block.banner.Pattern;
import org.bukkit.block.banner.PatternType;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.meta.BannerMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class BannerMetaHandler extends ItemMetaHandler<BannerMeta> {
    @Override
    public Class<BannerMeta> getMetaClass() {
        return BannerMeta.class;
    }

    @Override
    public ItemMeta apply(Context context, BannerMeta meta, ConfigurationSection section) {
        ConfigurationSection sec = section.getConfigurationSection("patterns");
        if (sec == null) return meta;
        // Only direct children are read, so each key must hold its own "dye" and "pattern" values.
        for (String key : sec.getKeys(false)) {
            try {
                // Both values are uppercased before the enum lookup, so lowercase config text
                // still matches the enum constant names.
                meta.addPattern(new Pattern(DyeColor.valueOf(LangConfig.getMessage(sec, key + ".dye").toUpperCase()),
                        PatternType.valueOf(LangConfig.getMessage(sec, key + ".pattern").toUpperCase())));
            } catch (Throwable e) {
                // A bad entry is logged and skipped; the loop goes on, and the patterns already
                // added stay on the meta.
                MessageUtils.logInfo("Error while applying banner meta: " + e.getMessage());
            }
        }
        return meta;
    }
}
