/*
 * Adds banner patterns to a BannerMeta from the "patterns" subsection of a config section, with
 * one pattern per child key.
 */
package com.obsavex.playerauctions.meta;

import com.obsavex.playerauctions.utils.ConfigHelper;
import com.obsavex.playerauctions.utils.Debug;

import org.bukkit.DyeColor;
import org.bukkit.block.banner.Pattern;
import org.bukkit.block.banner.PatternType;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.meta.BannerMeta;

public class BannerMetaHandler extends MetaHandler<BannerMeta> {

    @Override
    public Class<BannerMeta> getMetaType() {
        return BannerMeta.class;
    }

    @Override
    public void applyMeta(MetaHandler.MetaContext context, BannerMeta meta, ConfigurationSection section) {
        ConfigurationSection patternSection = section.getConfigurationSection("patterns");
        // Without a patterns subsection the meta is left unchanged.
        if (patternSection == null) return;

        for (String pattern : patternSection.getKeys(false)) {
            try {
                // Each key needs a dye and a pattern string, upper-cased before the enum lookup,
                // so "red" becomes DyeColor.RED.
                meta.addPattern(new Pattern(DyeColor.valueOf(ConfigHelper.getString(patternSection,
                        pattern + ".dye").toUpperCase()), PatternType.valueOf(ConfigHelper.getString(patternSection,
                        pattern + ".pattern").toUpperCase())));
            } catch (Throwable error) {
                // A failure for one key is logged and skips only that pattern, so the remaining
                // keys are still added.
                Debug.logInfo("Error while applying banner meta: " + error.getMessage());
            }
        }
    }
}
