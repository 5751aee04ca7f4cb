/*
 * Sends update notices to players as they join. The constructor registers the instance as a Bukkit
 * listener right away, so it handles joins from then on, and each join builds an UpdateChecker
 * with the plug-in and the permission and runs its check.
 */
package com.obsavex.playerauctions.framework.permission;

import com.obsavex.playerauctions.BasePlugin;
import com.obsavex.playerauctions.utils.updater.UpdateChecker;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * The permission whose holders are told of a newer version of the plug-in when they join.
 */
public class PermissionNode implements Listener {

    private final BasePlugin plugin;
    private final String permission;

    public PermissionNode(BasePlugin plugin, String permission) {
        this.plugin = plugin;
        this.permission = permission;
        // Each new instance registers itself, so two instances would both handle every join.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // The join handler does not test the permission; it only passes it on to the checker.
        new UpdateChecker(event.getPlayer(), this.plugin, this.permission).checkForUpdates();
    }
}
