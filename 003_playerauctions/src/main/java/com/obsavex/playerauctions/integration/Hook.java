package com.obsavex.playerauctions.integration;

import com.obsavex.playerauctions.AuctionPlugin;

/**
 * Base for an optional integration: isAvailable reports whether the backing plugin is present,
 * enable wires it in.
 */
public abstract class Hook {

    public final AuctionPlugin plugin;

    public Hook(AuctionPlugin plugin) {
        this.plugin = plugin;
    }

    public abstract boolean isAvailable();
    public abstract void enable();
}
