package com.obsavex.playerauctions.menu.core.task;

import java.util.function.BiConsumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * The ways the embedded menu and command frameworks schedule their work. The plug-in routes each
 * to its own scheduler with setHandler; until then the server's scheduler runs them.
 */
public enum TaskScheduler {

    RUN_TASK((plugin, request) -> Bukkit.getScheduler().runTask(plugin, request.getTask())),
    RUN_TASK_ASYNC((plugin, request) -> Bukkit.getScheduler().runTaskAsynchronously(plugin, request.getTask())),
    RUN_TASK_LATER((plugin, request) -> Bukkit.getScheduler().runTaskLater(plugin, request.getTask(), request.getDelay())),
    RUN_TASK_LATER_ASYNC((plugin, request) -> Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, request.getTask(), request.getDelay()));

    private BiConsumer<Plugin, DelayedTask> handler;

    TaskScheduler(BiConsumer<Plugin, DelayedTask> handler) {
        this.handler = handler;
    }

    public void setHandler(BiConsumer<Plugin, DelayedTask> handler) {
        this.handler = handler;
    }

    public void run(Plugin plugin, DelayedTask request) {
        this.handler.accept(plugin, request);
    }
}
