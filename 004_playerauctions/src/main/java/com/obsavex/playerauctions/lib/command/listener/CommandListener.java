package com.obsavex.playerauctions.lib.command.listener;

import com.obsavex.playerauctions.lib.command.CommandManager;
import com.obsavex.playerauctions.lib.command.api.base.CommandHandle;

import java.util.Collection;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandSendEvent;

/**
 * Hides the root commands a player may not use from the command list the server sends the
 * player.
 */
public class CommandListener implements Listener {

    @EventHandler
    public void onCommandSend(PlayerCommandSendEvent event) {
        // The manager of this package, keyed by its first three segments.
        String[] split = this.getClass().getName().split("\\.");
        CommandManager manager = CommandManager.findByPackage(split[0] + "." + split[1] + "." + split[2]);
        if (manager == null) return;
        Collection<String> commands = event.getCommands();
        for (CommandHandle command : manager.getCommands()) {
            if (!manager.lacksPermission(command, event.getPlayer())) continue;
            String prefix = command.plugin.getName().toLowerCase() + ":";
            for (String name : command.getNames()) {
                commands.remove(name);
                commands.remove(prefix + name);
            }
        }
    }
}
