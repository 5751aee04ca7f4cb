/*
 * Adapts either a Bukkit task or a Bukkit runnable to PluginTask. Each constructor sets one field
 * and leaves the other null, and every method calls the runnable when it is present, otherwise the
 * task.
 */
package com.obsavex.playerauctions.scheduler.impl;

import com.obsavex.playerauctions.api.scheduler.wrapped.task.PluginTask;

import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class BukkitTaskWrapper implements PluginTask {

    private final BukkitTask bukkitTask;
    private final BukkitRunnable bukkitRunnable;

    /**
     * A null argument leaves both fields null, so every later call throws NullPointerException.
     */
    public BukkitTaskWrapper(BukkitTask bukkitTask) {
        this.bukkitTask = bukkitTask;
        this.bukkitRunnable = null;
    }

    public BukkitTaskWrapper(BukkitRunnable bukkitRunnable) {
        this.bukkitTask = null;
        this.bukkitRunnable = bukkitRunnable;
    }

    @Override
    public void cancel() {
        if (this.bukkitRunnable != null) {
            this.bukkitRunnable.cancel();
        } else this.bukkitTask.cancel();
    }

    @Override
    public boolean isCancelled() {
        return this.bukkitRunnable != null ? this.bukkitRunnable.isCancelled() : this.bukkitTask.isCancelled();
    }

    @Override
    public int getTaskId() {
        return this.bukkitRunnable != null ? this.bukkitRunnable.getTaskId() : this.bukkitTask.getTaskId();
    }
}
