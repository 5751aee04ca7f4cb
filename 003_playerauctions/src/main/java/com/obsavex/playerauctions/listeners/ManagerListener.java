/*
 * Common base for listeners, holding the owning plugin and a manager whose type each subclass
 * picks through T.
 */
package com.obsavex.playerauctions.listeners;

import com.obsavex.playerauctions.BasePlugin;

import org.bukkit.event.Listener;

public abstract class ManagerListener<T> implements Listener {
    public final BasePlugin plugin;
    /**
     * Subclasses use this field for player lookups and scheduling.
     */
    public final T auctionManager;

    public ManagerListener(BasePlugin plugin, T manager) {
        this.plugin = plugin;
        this.auctionManager = manager;
    }
}
