/*
 * Refreshes a player's auction data each time the MysqlPlayerDataBridge SyncCompleteEvent fires.
 * Loading calls enable, which registers this listener with the owning plugin only when the bridge
 * plugin is installed.
 */
package com.obsavex.playerauctions.integration;

import net.craftersland.data.bridge.api.events.SyncCompleteEvent;

import com.obsavex.playerauctions.BasePlugin;
import com.obsavex.playerauctions.core.AuctionInitializer;
import com.obsavex.playerauctions.core.AuctionPlugin;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Refreshes the auction player once player data sync finishes, so the refresh sees the synced state.
 */
public class MysqlHook extends Hook implements Listener {

    public MysqlHook(BasePlugin plugin) {
        super(plugin);
    }

    @Override
    public boolean isAvailable() {
        return Bukkit.getPluginManager().getPlugin("MysqlPlayerDataBridge") != null;
    }

    @Override
    public boolean isEnabled() {
        // Tied to plugin presence, so the expansion counts as enabled exactly when the bridge is
        // installed.
        return isAvailable();
    }

    @Override
    public String getName() {
        return "MysqlPlayerDataBridge";
    }

    @Override
    public void onLoad() {
        enable();
    }

    @Override
    public void enable() {
        if (!isAvailable()) return;
        Bukkit.getPluginManager().registerEvents(this, this.plugin);
    }

    @EventHandler
    public void onSyncComplete(SyncCompleteEvent event) {
        // Looks up the current AuctionPlugin implementation on each event instead of holding a
        // reference.
        AuctionInitializer.refreshAuctionPlayer(event.getPlayer(), AuctionPlugin.getImplementation());
    }
}
