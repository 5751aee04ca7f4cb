package com.obsavex.playerauctions.lib.command.api;

import com.obsavex.playerauctions.lib.command.api.base.CommandHandle;
import com.obsavex.playerauctions.lib.command.api.base.SubCommand;

import org.bukkit.command.CommandSender;

/**
 * One run of a command: who sent it, the label typed, the arguments and the command and
 * subcommand it reached. The arguments are not shifted, so args[0] is the subcommand name.
 */
public class CommandContext {

    private final CommandSender sender;
    private final String label;
    private final CommandHandle command;
    private SubCommand subCommand;
    private String[] args;
    /**
     * Set when the context was handed to a handler by the manager rather than typed.
     */
    private boolean handled;

    public CommandContext(CommandSender sender, CommandHandle command, String label, String[] args) {
        this.sender = sender;
        this.command = command;
        this.label = label;
        this.args = args;
    }

    /**
     * The command is the subcommand's parent, or null without a subcommand.
     */
    public CommandContext(CommandSender sender, String label, SubCommand subCommand, String[] args) {
        this(sender, subCommand == null ? null : subCommand.getParent(), label, args);
        this.subCommand = subCommand;
    }

    /**
     * A context with no command, label or arguments, for sending a message to the sender.
     */
    public static CommandContext of(CommandSender sender) {
        return new CommandContext(sender, null, "", new String[0]);
    }

    public CommandSender getSender() {
        return this.sender;
    }

    public String getLabel() {
        return this.label;
    }

    public CommandHandle getCommand() {
        return this.command;
    }

    /**
     * Null until the command matched a subcommand.
     */
    public SubCommand getSubCommand() {
        return this.subCommand;
    }

    public void setSubCommand(SubCommand subCommand) {
        this.subCommand = subCommand;
    }

    public String[] getArgs() {
        return this.args;
    }

    public void setArgs(String[] args) {
        this.args = args;
    }

    public boolean isHandled() {
        return this.handled;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }
}
