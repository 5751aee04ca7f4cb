package com.obsavex.playerauctions.core.bukkit;

import com.obsavex.playerauctions.BasePlugin;
import com.obsavex.playerauctions.database.Database;
import com.obsavex.playerauctions.language.PlayerLanguages;

import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Keeps the per-player columns that BasePlugin adds to the manager's player table (lang) cached
 * for the players online: a joining player's language is read once, off the main thread, and
 * dropped again when the player quits.
 */
public class AuctionEventListener implements Listener {

    private final BasePlugin plugin;
    private final Database database;

    public AuctionEventListener(BasePlugin plugin, Database database) {
        this.plugin = plugin;
        this.database = database;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Without a player table (the placeholder manager) there is no column to read.
        if (this.database.getPlayerTableName() == null) return;
        this.plugin.getPluginScheduler().runTaskAsync(task -> PlayerLanguages.getLanguage(uuid));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        PlayerLanguages.languageCache.remove(event.getPlayer().getUniqueId());
    }
}
