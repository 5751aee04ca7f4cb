package com.obsavex.playerauctions.core.bukkit;

import com.obsavex.playerauctions.BasePlugin;
import com.obsavex.playerauctions.command.apitokens.ApiTokenCommand;
import com.obsavex.playerauctions.command.apitokens.ApiTokenDeleteCommand;
import com.obsavex.playerauctions.command.apitokens.ApiTokenGenerateCommand;
import com.obsavex.playerauctions.database.Database;
import com.obsavex.playerauctions.lib.command.api.base.CommandHandle;
import com.obsavex.playerauctions.lib.command.api.base.SubCommand;

/**
 * Adds the plugin-wide subcommands, the API token commands, to the main command, once the
 * database with the players' token column is in place. Each is added only when enabled, when its
 * parent command is registered and when no subcommand of that name is there yet (the command scan
 * may already have added it).
 */
public class CommandRegistrar {

    public CommandRegistrar(BasePlugin plugin, Database database) {
        // Without the main command (before the core is set up) the commands have no parent yet.
        if (plugin.getCommandInfo() == null) return;
        for (SubCommand subCommand : new SubCommand[]{new ApiTokenCommand(), new ApiTokenGenerateCommand(), new ApiTokenDeleteCommand()}) {
            CommandHandle parent = subCommand.getParent();
            if (parent == null || !subCommand.isEnabled()
                    || subCommand.getCommandManager().findSubCommandByName(parent, subCommand.getName()) != null) continue;
            parent.getSubCommands().add(subCommand);
        }
    }
}
