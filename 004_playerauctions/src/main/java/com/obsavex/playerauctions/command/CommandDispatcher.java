package com.obsavex.playerauctions.command;

import com.obsavex.playerauctions.lib.command.CommandManager;
import com.obsavex.playerauctions.lib.command.api.CommandContext;
import com.obsavex.playerauctions.lib.command.framework.base.CommandHandler;
import com.obsavex.playerauctions.menu.core.task.DelayedTask;
import com.obsavex.playerauctions.menu.core.task.TaskScheduler;
import com.obsavex.playerauctions.utils.MessageUtils;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Runs the action lines of the config files (menu actions, bidding commands, the API's
 * executeCommand) and hands one command's work to another.
 */
public class CommandDispatcher {

    /**
     * An action line starts with its type:
     * <ul>
     * <li>"[console] command": the console runs the command;</li>
     * <li>"[player] command": the player runs the command;</li>
     * <li>"[message] text": the player is sent the text.</li>
     * </ul>
     * A line without a type runs as the console. A leading "/" of a command is dropped. Commands
     * run on the main thread.
     *
     * @throws UnsupportedOperationException when the action needs a player and player is null
     */
    public static void dispatch(Player player, String action) {
        String line = action.trim();
        String type = "[console]";
        if (line.startsWith("[") && line.indexOf(']') > 0) {
            type = line.substring(0, line.indexOf(']') + 1).toLowerCase();
            line = line.substring(line.indexOf(']') + 1).trim();
        }
        if (!type.equals("[console]") && player == null) {
            throw new UnsupportedOperationException("The action " + type + " needs a player");
        }
        String command = line.startsWith("/") ? line.substring(1) : line;
        switch (type) {
            case "[player]":
                runSync(() -> player.performCommand(command));
                break;
            case "[message]":
                MessageUtils.sendMessage(player, line);
                break;
            default:
                runSync(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command));
                break;
        }
    }

    /**
     * Runs the handler of that class with the context, marked as handled.
     */
    public static void execute(Class<? extends CommandHandler> handlerClass, CommandContext context) {
        getCommandManager().executeHandler(handlerClass, context);
    }

    public static List<String> tabComplete(Class<? extends CommandHandler> handlerClass, CommandContext context) {
        return getCommandManager().tabComplete(handlerClass, context);
    }

    /**
     * The manager of this package, keyed by its first three segments.
     */
    private static CommandManager getCommandManager() {
        String[] split = CommandDispatcher.class.getName().split("\\.");
        return CommandManager.findByPackage(split[0] + "." + split[1] + "." + split[2]);
    }

    private static void runSync(Runnable runnable) {
        if (Bukkit.isPrimaryThread()) {
            runnable.run();
            return;
        }
        TaskScheduler.RUN_TASK.run(getCommandManager().getPlugin(), new DelayedTask(runnable));
    }
}
