package com.obsavex.playerauctions.gui;

import com.obsavex.playerauctions.api.auction.Auction;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Holds the config section, auction and sender used for one placeholder substitution.
 */
final class PlaceholderContext {
    final ConfigurationSection section;
    final Auction auction;
    final CommandSender sender;

    public PlaceholderContext(ConfigurationSection section, Auction auction, CommandSender sender) {
        this.section = section;
        this.auction = auction;
        this.sender = sender;
    }
}
