// Stand-in for the Bukkit API: org.bukkit.inventory.meta.BannerMeta, a banner's pattern layers.
package org.bukkit.inventory.meta;

import org.bukkit.block.banner.Pattern;

public interface BannerMeta extends ItemMeta {
    /** Adds a layer on top. */
    void addPattern(Pattern pattern);

    @Override
    BannerMeta clone();
}
