package com.obsavex.playerauctions.itemmeta;

import com.obsavex.playerauctions.utils.ConfigUtils;
import com.obsavex.playerauctions.utils.PluginLogger;

import org.bukkit.DyeColor;
import org.bukkit.block.banner.Pattern;
import org.bukkit.block.banner.PatternType;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.meta.BannerMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class BannerMetaHandler extends MetaHandler<BannerMeta> {
    @Override
    public Class<BannerMeta> getMetaClass() {
        return BannerMeta.class;
    }

    @Override
    public ItemMeta apply(MetaContext context, BannerMeta meta, ConfigurationSection section) {
        ConfigurationSection sec = section.getConfigurationSection("patterns");
        if (sec == null) return meta;
        for (String key : sec.getKeys(false)) {
            try {
                meta.addPattern(new Pattern(DyeColor.valueOf(ConfigUtils.getString(sec, key + ".dye").toUpperCase()),
                        PatternType.valueOf(ConfigUtils.getString(sec, key + ".pattern").toUpperCase())));
            } catch (Throwable e) {
                PluginLogger.logInfo("Error while applying banner meta: " + e.getMessage());
            }
        }
        return meta;
    }
}
