package com.obsavex.playerauctions.lib.command.api.base;

import com.obsavex.playerauctions.framework.command.core.message.CommandType;
import com.obsavex.playerauctions.lib.command.CommandManager;
import com.obsavex.playerauctions.lib.command.api.CommandContext;
import com.obsavex.playerauctions.lib.command.api.SenderType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * A subcommand of a root command. The manager's jar scan creates each one through its public
 * no-argument constructor and keeps it when its parent command name matches a root command. A
 * name may be two words ("blacklist add"); it then takes the first two arguments.
 */
public abstract class SubCommand {

    /**
     * Set in the constructor from the manager of this class's package, so subclass constructors
     * can use it.
     */
    protected final JavaPlugin plugin;
    protected final CommandManager commandManager;
    protected final String name;
    private final List<String> aliases = new ArrayList<>();
    private final List<String> permissions = new ArrayList<>();
    private boolean enabled = true;
    private boolean listed = true;
    private String parentCommand;
    private String syntax;
    private SenderType senderType = SenderType.ANY;

    public SubCommand(String name) {
        this.name = name;
        // The manager is keyed by the first three package segments, e.g.
        // "com.obsavex.playerauctions".
        String[] split = this.getClass().getName().split("\\.");
        this.commandManager = CommandManager.findByPackage(split[0] + "." + split[1] + "." + split[2]);
        this.plugin = this.commandManager == null ? null : this.commandManager.getPlugin();
    }

    public abstract void execute(CommandContext context);

    /**
     * Null means the server's default completion (player names).
     */
    public List<String> tabComplete(CommandContext context) {
        return null;
    }

    public String getName() {
        return this.name;
    }

    /**
     * The name followed by the aliases.
     */
    public List<String> getAliases() {
        List<String> list = new ArrayList<>();
        list.add(this.name);
        list.addAll(this.aliases);
        return list;
    }

    public void setAliases(String... aliases) {
        this.aliases.clear();
        this.aliases.addAll(Arrays.asList(aliases));
    }

    /**
     * The name and aliases in lower case, as typed names are matched.
     */
    public List<String> getNames() {
        return this.getAliases().stream().map(String::toLowerCase).collect(Collectors.toList());
    }

    /**
     * Holding any one of them is enough; none means anyone may run it.
     */
    public List<String> getPermissions() {
        return this.permissions;
    }

    public void setPermissions(String... permissions) {
        this.permissions.clear();
        this.permissions.addAll(Arrays.asList(permissions));
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Unlisted subcommands are left out of the root command's default completion.
     */
    public boolean isListed() {
        return this.listed;
    }

    public void setListed(boolean listed) {
        this.listed = listed;
    }

    /**
     * The name of the root command this subcommand belongs to.
     */
    public void setParentCommand(String parentCommand) {
        this.parentCommand = parentCommand;
    }

    /**
     * The registered root command named by setParentCommand, or null.
     */
    public CommandHandle getParent() {
        return this.commandManager == null ? null : this.commandManager.findCommandByName(this.parentCommand);
    }

    public CommandManager getCommandManager() {
        return this.commandManager;
    }

    public SenderType getSenderType() {
        return this.senderType;
    }

    public void setSenderType(SenderType senderType) {
        this.senderType = senderType;
    }

    public void setSyntax(String syntax) {
        this.syntax = syntax;
    }

    /**
     * Without a set syntax, "/label name".
     */
    public String getSyntax(CommandContext context) {
        return this.syntax == null ? "/" + context.getLabel() + " " + this.name : this.syntax;
    }

    /**
     * Sends the SYNTAX message for this subcommand.
     */
    public void sendUsage(CommandContext context) {
        context.setSubCommand(this);
        this.commandManager.getRouter().send(CommandType.SYNTAX, context);
    }
}
