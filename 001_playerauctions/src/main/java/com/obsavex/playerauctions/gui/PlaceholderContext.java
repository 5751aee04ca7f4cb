package com.obsavex.playerauctions.gui;

import com.obsavex.playerauctions.api.auction.Auction;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Holds the config section and auction used for one placeholder substitution.
 */
final class PlaceholderContext {
    final ConfigurationSection section;
    final Auction auction;

    public PlaceholderContext(ConfigurationSection section, Auction auction) {
        this.section = section;
        this.auction = auction;
    }
}
