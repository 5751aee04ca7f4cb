/*
 * When the MysqlPlayerDataBridge plugin is loaded, registers itself as a Bukkit listener so that
 * each SyncCompleteEvent reloads that player's auction data through PlayerLoader, using the owning
 * plugin and the AuctionManager target given at construction.
 */
package com.obsavex.playerauctions.commands2;

import com.obsavex.playerauctions.DatabaseManager;
import com.obsavex.playerauctions.core.AuctionManager;
import com.obsavex.playerauctions.player.PlayerLoader;

import net.craftersland.data.bridge.api.events.SyncCompleteEvent;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class DataBridgeIntegration extends Integration<AuctionManager> implements Listener {

    public DataBridgeIntegration(DatabaseManager databaseManager, AuctionManager auctionManager) {
        super(databaseManager, auctionManager);
    }

    @Override
    public boolean isAvailable() {
        return Bukkit.getPluginManager().getPlugin("MysqlPlayerDataBridge") != null;
    }

    @Override
    public boolean isEnabled() {
        return isAvailable();
    }

    @Override
    public void register() {
        if (!isAvailable() || !isEnabled()) return;
        // The listener is registered under the owning plugin, so Bukkit routes the bridge's events
        // here only after this call.
        Bukkit.getPluginManager().registerEvents(this, this.plugin);
    }

    @EventHandler
    public void onSyncComplete(SyncCompleteEvent event) {
        PlayerLoader.load(event.getPlayer(), plugin, target);
    }
}
