package com.obsavex.playerauctions.api.auction.recent;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * The side a player was on in a recent auction. The names are stored in the recents table.
 */
public enum RecentAuctionType {

    BOUGHT,
    SOLD,
    AUCTIONED;

    /**
     * The name the language file gives this type under recent.type-name, else the lower-case
     * constant.
     */
    public String getName(FileConfiguration lang) {
        String fallback = this.name().toLowerCase();
        return lang == null ? fallback : lang.getString("recent.type-name." + this.name(), fallback);
    }
}
