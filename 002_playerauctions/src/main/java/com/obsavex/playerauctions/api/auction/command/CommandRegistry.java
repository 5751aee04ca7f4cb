package com.obsavex.playerauctions.api.auction.command;

import java.util.List;
import java.util.function.Function;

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

    /**
     * Register a placeholder for commands run through executeCommand
     *
     * @param placeholder the text to replace
     * @param message gives the replacement for a player
     */
    void registerCommandPlaceholder(String placeholder, Function<Player, String> message);
}
