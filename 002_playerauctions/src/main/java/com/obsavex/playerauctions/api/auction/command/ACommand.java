/*
 * Base for subcommands given to a command registry. Subclasses supply execute, and the name,
 * permissions, executor type and override flag are public fields. Tab completion returns null
 * unless overridden.
 */
package com.obsavex.playerauctions.api.auction.command;

import java.util.List;

import org.bukkit.command.CommandSender;

public abstract class ACommand {

    public String name;
    public String[] permissions;
    public ExecutorType executorType;
    public boolean override;

    public ACommand(String name) {
        this.name = name;
    }

    public abstract void execute(CommandSender sender, String[] args);

    public List<String> onTabComplete(CommandSender player, String[] arguments) {
        return null;
    }

    public enum ExecutorType {
        PLAYER_ONLY, CONSOLE_ONLY
    }
}
