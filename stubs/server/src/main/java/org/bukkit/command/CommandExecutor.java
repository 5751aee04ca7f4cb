// Stand-in for the Bukkit API: org.bukkit.command.CommandExecutor.
package org.bukkit.command;

public interface CommandExecutor {
    /** False makes the command show its usage. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
