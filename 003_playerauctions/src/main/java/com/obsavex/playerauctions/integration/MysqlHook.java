package com.obsavex.playerauctions.integration;

import net.craftersland.data.bridge.api.events.SyncCompleteEvent;

import com.obsavex.playerauctions.AuctionPlugin;
import com.obsavex.playerauctions.menu.MenuOpener;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Opens the auction menu once player data sync finishes, so the menu sees the synced state.
 */
public class MysqlHook extends Hook implements Listener {

    public MysqlHook(AuctionPlugin plugin) {
        super(plugin);
    }

    @Override
    public boolean isAvailable() {
        return Bukkit.getPluginManager().getPlugin("MysqlPlayerDataBridge") != null;
    }

    @Override
    public void enable() {
        // Registering without the bridge present would fail on the missing event class, so enable
        // is a no-op then.
        if (!isAvailable()) return;
        Bukkit.getPluginManager().registerEvents(this, this.plugin);
    }

    @EventHandler
    public void onSyncComplete(SyncCompleteEvent event) {
        MenuOpener.open(event.getPlayer(), this.plugin);
    }
}
