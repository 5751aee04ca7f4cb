package com.obsavex.playerauctions.api.auction.command;

import java.util.List;

import org.bukkit.entity.Player;

public interface CommandRegistry {

    /**
     * Register a subcommand
     *
     * @param aSubCommand Your SubCommand
     */
    void addSubCommand(ACommand aSubCommand);

    /**
     * remove an subcommand
     *
     * @param subCommandName the name of a subcommand
     */
    void removeSubCommand(String subCommandName);

    /**
     * Get a list of current registered command's
     */
    List<ACommand> getCommands();

    /**
     * Execute a command
     *
     * @param player the executor
     * @param arguments the arguments
     */
    void executeCommand(Player player, String arguments);
}
