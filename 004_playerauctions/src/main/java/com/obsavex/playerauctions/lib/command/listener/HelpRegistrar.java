package com.obsavex.playerauctions.lib.command.listener;

import com.obsavex.playerauctions.lib.command.api.base.CommandHandle;
import com.obsavex.playerauctions.menu.core.task.DelayedTask;
import com.obsavex.playerauctions.menu.core.task.TaskScheduler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.help.GenericCommandHelpTopic;
import org.bukkit.help.HelpTopic;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Puts root commands into the server's command map and help, and takes them out again. The
 * command map is not part of the Bukkit API, so it is reached by reflection.
 */
public final class HelpRegistrar {

    /**
     * Registers under the command's name and aliases, with the plugin name as the fallback
     * prefix ("playerauctions:name"). With includeInHelp, the command's help topic is added to the
     * help map and to helpTopics, for the plugin's index topic.
     */
    public static void register(CommandHandle command, boolean includeInHelp, Collection<HelpTopic> helpTopics) {
        getCommandMap().register(command.plugin.getName(), command);
        if (!includeInHelp) return;
        HelpTopic topic = new GenericCommandHelpTopic(command);
        helpTopics.add(topic);
        Bukkit.getHelpMap().addTopic(topic);
    }

    /**
     * Sends the changed command tree to the players (CraftServer.syncCommands), on the main
     * thread. Servers without it (before 1.13) need nothing.
     */
    public static void refresh(JavaPlugin plugin) {
        if (!Bukkit.isPrimaryThread()) {
            TaskScheduler.RUN_TASK.run(plugin, new DelayedTask(() -> refresh(plugin)));
            return;
        }
        try {
            Method syncCommands = Bukkit.getServer().getClass().getDeclaredMethod("syncCommands");
            syncCommands.setAccessible(true);
            syncCommands.invoke(Bukkit.getServer());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Removes every label and alias that points at the command.
     */
    public static void unregister(CommandHandle command) {
        getKnownCommands(getCommandMap()).values().removeIf(f -> f == command);
    }

    private static CommandMap getCommandMap() {
        try {
            Method method = Bukkit.getServer().getClass().getMethod("getCommandMap");
            method.setAccessible(true);
            return (CommandMap) method.invoke(Bukkit.getServer());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot reach the server's command map", e);
        }
    }

    /**
     * The map's "knownCommands" field, declared by SimpleCommandMap or a superclass of the map.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Command> getKnownCommands(CommandMap commandMap) {
        for (Class<?> clazz = commandMap.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Field field = clazz.getDeclaredField("knownCommands");
                field.setAccessible(true);
                return (Map<String, Command>) field.get(commandMap);
            } catch (NoSuchFieldException ignored) {
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot reach the server's known commands", e);
            }
        }
        throw new IllegalStateException("The server's command map has no known commands");
    }
}
