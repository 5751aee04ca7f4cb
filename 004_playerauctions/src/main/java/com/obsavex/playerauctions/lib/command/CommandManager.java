/*
 * Keeps the command handles of one plugin, finds them by name or exact class, checks permissions
 * against them and publishes them as Bukkit help topics. scanAndRegister either takes a given list
 * or instantiates the command and subcommand classes found under the main class's package prefix.
 * It attaches each enabled subcommand to the command whose name matches the subcommand's parent.
 * executeHandler and tabComplete reuse one cached instance per exact handler class and create one
 * on first use. Each manager is also stored in a static map under its package prefix for
 * findByPackage.
 */
package com.obsavex.playerauctions.lib.command;

import com.obsavex.playerauctions.lib.command.api.CommandContext;
import com.obsavex.playerauctions.lib.command.api.base.CommandHandle;
import com.obsavex.playerauctions.lib.command.framework.base.CommandHandler;
import com.obsavex.playerauctions.lib.command.api.base.SubCommand;
import com.obsavex.playerauctions.lib.command.listener.CommandListener;
import com.obsavex.playerauctions.lib.command.listener.HelpRegistrar;
import com.obsavex.playerauctions.lib.command.core.routing.CommandRouter;
import com.obsavex.playerauctions.menu.core.task.DelayedTask;
import com.obsavex.playerauctions.menu.core.task.TaskScheduler;
import com.obsavex.playerauctions.reflection.ClassFinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.help.HelpTopic;
import org.bukkit.help.IndexHelpTopic;
import org.bukkit.permissions.Permissible;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Class.newInstance, which is used below to create commands and handlers reflectively, is a
 * deprecated API.
 */
@SuppressWarnings("deprecation")
public final class CommandManager {

    private final CommandRouter router;
    private final JavaPlugin plugin;
    private final Class<?> mainClass;
    /**
     * Commands are kept in registration order, and the name and type lookups return the first
     * match.
     */
    private final List<CommandHandle> commands = new ArrayList<>();
    /**
     * Lookups in this list match the exact class and use the first entry found.
     */
    private final List<CommandHandler> handlers = new ArrayList<>();
    /**
     * This is a plain static HashMap, shared by every manager and keyed by package prefix.
     */
    private static final HashMap<String, CommandManager> instances = new HashMap<>();

    public CommandManager(JavaPlugin plugin, Class<?> mainClass) {
        this.plugin = plugin;
        this.mainClass = mainClass;
        this.router = new CommandRouter(this);
        try {
            // Referencing PlayerCommandSendEvent throws on servers that lack it, which skips the
            // listener. The catch takes any Throwable because a missing class surfaces as an
            // Error, not an Exception.
            PlayerCommandSendEvent.class.getName();
            Bukkit.getPluginManager().registerEvents(new CommandListener(), plugin);
        } catch (Throwable ignored) {
            // Legacy craftbukkit api
        }

        // The registry is keyed by the first three package segments of the main class, e.g.
        // "com.obsavex.playerauctions"; a package with fewer than three segments throws here. A
        // second registry with the same prefix replaces the first.
        String[] split = mainClass.getPackage().getName().split("\\.");
        String finalPath = split[0] + "." + split[1] + "." + split[2];
        instances.put(finalPath, this);
    }

    /**
     * The lookup needs the exact prefix string, so a longer package name or an unknown prefix
     * gives null.
     */
    public static CommandManager findByPackage(String pkg) {
        return instances.get(pkg);
    }

    public JavaPlugin getPlugin() {
        return this.plugin;
    }

    public CommandRouter getRouter() {
        return this.router;
    }

    public List<CommandHandle> getCommands() {
        return this.commands;
    }

    /**
     * Only the query is lowercased, so a name stored with capitals in getNames never matches; a
     * null name gives null.
     */
    public CommandHandle findCommandByName(String name) {
        if (name == null) {
            return null;
        }
        return this.commands
                .stream()
                .filter(f -> f.getNames().contains(name.toLowerCase()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Matching uses exact class equality, so a subclass of commandClass is not found. With no
     * match, null is cast and returned.
     */
    public <T extends CommandHandle> T findCommandByType(Class<T> commandClass) {
        return commandClass.cast(
                this.commands
                        .stream()
                        .filter(f -> f.getClass().equals(commandClass))
                        .findFirst()
                        .orElse(null)
        );
    }

    public SubCommand findSubCommandByName(CommandHandle command, String name) {
        if (name == null) {
            return null;
        }
        return command.getSubCommands()
                .stream()
                .filter(f -> f.getNames().contains(name.toLowerCase()))
                .findFirst()
                .orElse(null);
    }


    public <T extends SubCommand> T findSubCommandByType(CommandHandle command, Class<T> subCommandClass) {
        return subCommandClass.cast(
                command.getSubCommands()
                        .stream()
                        .filter(f -> f.getClass().equals(subCommandClass))
                        .findFirst()
                        .orElse(null)
        );
    }

    /**
     * An empty permission list means no permission is required. Otherwise the holder lacks
     * permission only when it holds none of the listed ones: with [pa.use, pa.admin] required and
     * only pa.admin held, the result is false.
     */
    public boolean lacksPermission(CommandHandle command, Permissible permissible) {
        return !command.getPermissions().isEmpty() && command.getPermissions().stream().noneMatch(permissible::hasPermission);
    }
    public boolean lacksPermission(SubCommand command, Permissible permissible) {
        return !command.getPermissions().isEmpty() && command.getPermissions().stream().noneMatch(permissible::hasPermission);
    }

    /**
     * This compares against a plain list of permission names, case-sensitively.
     */
    public boolean lacksPermission(CommandHandle command, List<String> permissions) {
        return !command.getPermissions().isEmpty() && command.getPermissions().stream().noneMatch(permissions::contains);
    }

    public boolean lacksPermission(SubCommand command, List<String> permissions) {
        return !command.getPermissions().isEmpty() && command.getPermissions().stream().noneMatch(permissions::contains);
    }

    /**
     * For each required name, the first attachment whose name equals it (ignoring case) decides
     * through its own permissible. A name with no matching attachment counts as not held.
     */
    public boolean lacksPermission(CommandHandle command, Set<PermissionAttachmentInfo> permissibles) {
        return !command.getPermissions().isEmpty() && command.getPermissions().stream().noneMatch(f ->
                permissibles.stream().filter(perm -> perm.getPermission().equalsIgnoreCase(f))
                        .map(perm -> perm.getPermissible().hasPermission(f))
                        .findFirst()
                        .orElse(false)
        );
    }

    public boolean lacksPermission(SubCommand command, Set<PermissionAttachmentInfo> permissibles) {
        return !command.getPermissions().isEmpty() && command.getPermissions().stream().noneMatch(f ->
                permissibles.stream().filter(perm -> perm.getPermission().equalsIgnoreCase(f))
                        .map(perm -> perm.getPermissible().hasPermission(f))
                        .findFirst()
                        .orElse(false)
        );
    }

    public CommandManager registerAll() {
        return scanAndRegister(Collections.emptyList(), true);
    }

    public CommandManager registerAll(boolean includeInHelp) {
        return scanAndRegister(Collections.emptyList(), includeInHelp);
    }

    public CommandManager registerCommands(List<CommandHandle> commands) {
        return scanAndRegister(commands, true);
    }

    /**
     * A non-empty cmds list registers just those commands and their help topics, with no class
     * scanning and no subcommands attached.
     */
    public CommandManager scanAndRegister(List<CommandHandle> cmds, boolean includeInHelp) {
        List<HelpTopic> topics = new ArrayList<>();
        try {

            if (!cmds.isEmpty()) {
                for (CommandHandle cmd : cmds) {
                    this.addCommand(cmd, includeInHelp, topics);
                }
                return this.registerHelpTopic(topics);
            }

            // Unlike the constructor, this splits the full class name, so for
            // com.obsavex.playerauctions.Main the prefix is still com.obsavex.playerauctions.
            String[] split = mainClass.getName().split("\\.");
            String finalPath = split[0] + "." + split[1] + "." + split[2];
            HashMap<Class<?>, List<Class<?>>> classMap = ClassFinder
                    .findSubclasses(this.mainClass, finalPath, SubCommand.class, CommandHandle.class);

            // A kind with no classes found is treated as an empty list.
            List<Class<?>> subCommandClasses = classMap.getOrDefault(SubCommand.class, Collections.emptyList());
            for (Class<?> commandClass : classMap.getOrDefault(CommandHandle.class, Collections.emptyList())) {
                try {
                    // A command class whose creation throws InstantiationException or
                    // IllegalAccessException is skipped without any message.
                    CommandHandle command = (CommandHandle) commandClass.newInstance();
                    this.addCommand(command, includeInHelp, topics);
                    // Every subcommand class is instantiated again for each command. An instance
                    // is kept only if it is enabled and its parent's name equals this command's
                    // name, so each matching command gets its own fresh instance.
                    for (Class<?> subCommandClass : subCommandClasses) {
                        try {
                            if (subCommandClass.isAnonymousClass()) {
                                continue;
                            }
                            SubCommand subCommand = (SubCommand) subCommandClass.newInstance();
                            if (subCommand.getParent() == null || !subCommand.getParent().getName().equals(command.getName())
                                    || !subCommand.isEnabled())
                                continue;

                            command.getSubCommands().add(subCommand);
                            // A subcommand that is also a handler is cached for executeHandler and
                            // tabComplete.
                            if (subCommand instanceof CommandHandler)
                                this.handlers.add((CommandHandler) subCommand);

                        } catch (InstantiationException | IllegalAccessException ignored) {

                        }
                    }
                } catch (InstantiationException | IllegalAccessException ignored) {

                }
            }
        } catch (Exception e) {
            // Any other failure stops the scan, but the help topics gathered so far are still
            // registered below.
            e.printStackTrace();
        }
        return this.registerHelpTopic(topics);
    }

    public void addCommand(CommandHandle cmd, boolean includeInHelp, Collection<HelpTopic> helpTopics) {
        // A disabled command gets no help topic, is not listed and is not cached as a handler.
        if (!cmd.isEnabled())
            return;

        HelpRegistrar.register(cmd, includeInHelp, helpTopics);
        this.commands.add(cmd);
        if (cmd instanceof CommandHandler) {
            this.handlers.add((CommandHandler) cmd);
        }
    }

    /**
     * Off the main thread the help map is refreshed right away. On the main thread a refresh is
     * scheduled 20 plus 0 to 49 ticks later, so between 20 and 69 ticks.
     */
    private CommandManager registerHelpTopic(Collection<HelpTopic> helpTopics) {
        if (!Bukkit.isPrimaryThread()) {
            HelpRegistrar.refresh(this.plugin);
        }
        if (Bukkit.isPrimaryThread()) {
            // Refresh the help map again after a short random delay
            TaskScheduler.RUN_TASK_LATER.run(this.plugin, new DelayedTask(
                    () -> HelpRegistrar.refresh(this.plugin), 20 + new Random().nextInt(50)));
        }
        // The index topic is skipped when the server's help settings ignore all plugins or this
        // plugin's name, compared ignoring case; the refresh above happens either way.
        if (Bukkit.getHelpMap().getIgnoredPlugins().stream().anyMatch(f -> f.equalsIgnoreCase("all")
                || f.equalsIgnoreCase(this.plugin.getName())))
            return this;

        Bukkit.getHelpMap().addTopic(new IndexHelpTopic(this.plugin.getName(), "All commands for " + this.plugin.getName(), null, helpTopics,
                "Below is a list of all " + this.plugin.getName() + " commands:"));
        return this;
    }

    /**
     * Drops the given commands from the list and unregisters their help; cached handlers are kept.
     */
    public void removeCommands(CommandHandle... commands) {
        Arrays.stream(commands).forEach(f -> {
            this.commands.remove(f);
            HelpRegistrar.unregister(f);
        });
    }

    public void removeCommands(JavaPlugin pl) {
        // The loop iterates over a copy, so removing from the list inside it does not throw
        // ConcurrentModificationException.
        for (CommandHandle c : new ArrayList<>(this.commands)) {
            if (!c.plugin.equals(pl))
                continue;
            HelpRegistrar.unregister(c);
            this.commands.remove(c);
        }
    }

    /**
     * Each command's help is unregistered first, and then the list is cleared in one step after
     * the loop.
     */
    public void removeAllCommands() {
        for (CommandHandle c : this.commands) {
            HelpRegistrar.unregister(c);
        }
        this.commands.clear();
    }

    public void executeHandler(Class<? extends CommandHandler> handlerClass, CommandContext context) {

        CommandHandler commandHandler = this.handlers.stream()
                .filter(f -> f.getClass().equals(handlerClass))
                .findFirst()
                .orElse(null);

        // The context is marked handled before dispatch, even when no handler can be created.
        context.setHandled(true);
        if (commandHandler != null) {
            commandHandler.execute(context);
            return;
        }

        // With no cached instance, one is created, run and then cached. An execute that throws
        // leaves it uncached, and an InstantiationException passes silently.
        try {
            CommandHandler sub = handlerClass.newInstance();
            sub.execute(context);
            this.handlers.add(sub);
        } catch (InstantiationException ignored) {

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<String> tabComplete(Class<? extends CommandHandler> handlerClass, CommandContext context) {
        CommandHandler commandHandler = this.handlers.stream()
                .filter(f -> f.getClass().equals(handlerClass))
                .findFirst()
                .orElse(null);
        // As in executeHandler, the context is marked handled first.
        context.setHandled(true);
        if (commandHandler != null) {
            return commandHandler.tabComplete(context);
        }
        try {
            CommandHandler sub = handlerClass.newInstance();
            // Here the new instance is cached before tabComplete runs, so a failing completion
            // still keeps it. Null is returned when no instance can be made or when completion
            // throws.
            this.handlers.add(sub);
            return sub.tabComplete(context);
        } catch (InstantiationException ignored) {

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
