package com.obsavex.playerauctions.lib.command.api.base;

import com.obsavex.playerauctions.framework.command.core.message.CommandType;
import com.obsavex.playerauctions.lib.command.CommandManager;
import com.obsavex.playerauctions.lib.command.api.CommandContext;
import com.obsavex.playerauctions.lib.command.api.SenderType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A root command, put into the server's command map by the manager. It runs the subcommand
 * named by the leading arguments; the arguments are passed on unshifted.
 */
public abstract class CommandHandle extends Command {

    public final JavaPlugin plugin;
    protected final CommandManager commandManager;
    private final List<SubCommand> subCommands = new ArrayList<>();

    public CommandHandle(String name) {
        super(name);
        // The manager is keyed by the first three package segments, e.g.
        // "com.obsavex.playerauctions".
        String[] split = this.getClass().getName().split("\\.");
        this.commandManager = CommandManager.findByPackage(split[0] + "." + split[1] + "." + split[2]);
        this.plugin = this.commandManager == null ? null : this.commandManager.getPlugin();
    }

    /**
     * Builds the context, lets the ARGS_PARSE handler change it, then runs execute.
     */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        CommandContext context = this.commandManager.getRouter().send(CommandType.ARGS_PARSE, new CommandContext(sender, this, label, args));
        this.execute(context);
        return true;
    }

    /**
     * The first argument is completed by tabComplete(context); later ones by the subcommand they
     * name, if the sender may run it. Null falls back to the server's default completion.
     */
    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        CommandContext context = new CommandContext(sender, this, alias, args);
        List<String> list;
        if (args.length <= 1) {
            list = this.tabComplete(context);
        } else {
            SubCommand subCommand = this.findSubCommand(args);
            context.setSubCommand(subCommand);
            list = subCommand == null || !subCommand.isEnabled() || this.commandManager.lacksPermission(subCommand, sender)
                    || !subCommand.getSenderType().isAllowed(sender) ? new ArrayList<>() : subCommand.tabComplete(context);
        }
        return list == null ? super.tabComplete(sender, alias, args) : list;
    }

    public void execute(CommandContext context) {
        this.dispatch(context);
    }

    /**
     * The names of the listed subcommands the sender may run.
     */
    public List<String> tabComplete(CommandContext context) {
        CommandSender sender = context.getSender();
        return this.subCommands.stream()
                .filter(f -> f.isEnabled() && f.isListed() && !this.commandManager.lacksPermission(f, sender) && f.getSenderType().isAllowed(sender))
                .flatMap(f -> f.getNames().stream())
                .collect(Collectors.toList());
    }

    /**
     * Runs the subcommand named by the leading arguments. No match or a disabled one sends HELP;
     * a missing permission NO_PERMISSION; the wrong sender PLAYER_ONLY or CONSOLE_ONLY.
     */
    public void dispatch(CommandContext context) {
        SubCommand subCommand = this.findSubCommand(context.getArgs());
        if (subCommand == null || !subCommand.isEnabled()) {
            this.commandManager.getRouter().send(CommandType.HELP, context);
            return;
        }
        context.setSubCommand(subCommand);
        CommandSender sender = context.getSender();
        if (this.commandManager.lacksPermission(subCommand, sender)) {
            this.commandManager.getRouter().send(CommandType.NO_PERMISSION.format("permissions", String.join(", ", subCommand.getPermissions())), context);
            return;
        }
        if (!subCommand.getSenderType().isAllowed(sender)) {
            this.commandManager.getRouter().send(subCommand.getSenderType() == SenderType.PLAYER_ONLY ? CommandType.PLAYER_ONLY : CommandType.CONSOLE_ONLY, context);
            return;
        }
        subCommand.execute(context);
    }

    /**
     * Tries the longest run of leading arguments first, so "blacklist add" wins over "blacklist".
     */
    private SubCommand findSubCommand(String[] args) {
        for (int i = args.length; i > 0; i--) {
            SubCommand subCommand = this.commandManager.findSubCommandByName(this, String.join(" ", Arrays.copyOfRange(args, 0, i)));
            if (subCommand != null) return subCommand;
        }
        return null;
    }

    /**
     * The name and aliases in lower case.
     */
    public List<String> getNames() {
        List<String> names = new ArrayList<>();
        names.add(this.getName().toLowerCase());
        this.getAliases().forEach(f -> names.add(f.toLowerCase()));
        return names;
    }

    public void setAliases(String[] aliases) {
        this.setAliases(Arrays.asList(aliases));
    }

    /**
     * The ';'-separated nodes of the command's permission. Holding any one of them is enough;
     * none means anyone may run it.
     */
    public List<String> getPermissions() {
        return this.getPermission() == null || this.getPermission().isEmpty() ? new ArrayList<>() : Arrays.asList(this.getPermission().split(";"));
    }

    public boolean isEnabled() {
        return true;
    }

    public List<SubCommand> getSubCommands() {
        return this.subCommands;
    }

    public CommandManager getCommandManager() {
        return this.commandManager;
    }

    public String getSyntax(CommandContext context) {
        return "/" + context.getLabel();
    }
}
