// Stand-in for the Bukkit/Paper API: org.bukkit.command.CommandMap.
package org.bukkit.command;

import java.util.List;
import java.util.Map;

public interface CommandMap {
    void registerAll(String fallbackPrefix, List<Command> commands);

    boolean register(String label, String fallbackPrefix, Command command);

    boolean register(String fallbackPrefix, Command command);

    /** False if no command has that label. */
    boolean dispatch(CommandSender sender, String commandLine) throws CommandException;

    Command getCommand(String name);

    Map<String, Command> getKnownCommands();
}
