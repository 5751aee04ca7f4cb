/*
 * Runs plugin work on the standard Bukkit scheduler behind the consumer-based PluginScheduler API.
 * Most methods build a fresh BukkitRunnable with createTask, schedule it on the plugin, and turn
 * the returned BukkitTask into a PluginTask with wrapTask. The chunk and entity variants ignore
 * their chunk or entity and schedule on the main thread just like the plain methods. A timer
 * period of -1 or less falls back to a single delayed run.
 */
package com.obsavex.playerauctions.scheduler;

import com.obsavex.playerauctions.api.OlziePluginAPI;
import com.obsavex.playerauctions.api.scheduler.PluginScheduler;
import com.obsavex.playerauctions.api.scheduler.wrapped.chunk.BukkitChunk;
import com.obsavex.playerauctions.api.scheduler.wrapped.task.PluginTask;
import com.obsavex.playerauctions.scheduler.impl.BukkitTaskWrapper;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class BukkitPluginScheduler extends PluginScheduler<BukkitRunnable, BukkitTask> {

    /**
     * Fetched once in the constructor and used only by cancelAllTasks, to cancel every task
     * registered under this plugin.
     */
    private final BukkitScheduler bukkitScheduler;

    public BukkitPluginScheduler(OlziePluginAPI olziePlugin) {
        super(olziePlugin);
        this.bukkitScheduler = this.plugin.getServer().getScheduler();
    }

    @Override
    public void runTask(final Runnable runnable) {
        // The plain Runnable is adapted to the consumer form and the task handle is dropped, so
        // nothing is returned and the task cannot be cancelled through this call.
        createTask((pluginTask) -> {
            runnable.run();
        }).runTask(this.plugin);
    }

    @Override
    public PluginTask runTaskAsync(final Consumer<PluginTask> task) {
        // The caller gets a wrapper around the scheduled BukkitTask, while the consumer receives
        // its own wrapper around the running runnable.
        return wrapTask(createTask(task).runTaskAsynchronously(this.plugin));
    }

    @Override
    public PluginTask runTaskLater(final Consumer<PluginTask> task, final long delay) {
        return wrapTask(createTask(task).runTaskLater(this.plugin, delay));
    }

    @Override
    public PluginTask runTaskLaterAsync(final Consumer<PluginTask> task, final long delay) {
        return wrapTask(createTask(task).runTaskLaterAsynchronously(this.plugin, delay));
    }

    // a period of -1 or less runs the task only once
    @Override
    public PluginTask runTaskTimer(final Consumer<PluginTask> task, final long delay, final long period) {
        return period <= -1 ? runTaskLater(task, delay) : wrapTask(createTask(task).runTaskTimer(this.plugin, delay, period));
    }

    @Override
    public PluginTask runTaskTimerAsync(final Consumer<PluginTask> task, final long delay, final long period) {
        // Same rule as runTaskTimer: a period of -1 gives one async run after the delay, and a
        // period of 20 repeats every 20 ticks.
        return period <= -1 ? runTaskLaterAsync(task, delay) : wrapTask(createTask(task).runTaskTimerAsynchronously(this.plugin, delay, period));
    }

    @Override
    public void runTaskAtLocation(final BukkitChunk bukkitChunk, final Consumer<PluginTask> task) {
        // The chunk is not used here; the task runs on the main thread as in runTask, but the
        // consumer still gets a task handle.
        createTask(task).runTask(this.plugin);
    }

    @Override
    public PluginTask runTaskAtLocationLater(final BukkitChunk bukkitChunk, final Consumer<PluginTask> task, final long delay) {
        return wrapTask(createTask(task).runTaskLater(this.plugin, delay));
    }

    @Override
    public PluginTask runTaskAtLocationTimer(final BukkitChunk bukkitChunk, final Consumer<PluginTask> task, final long delay, final long period) {
        // A period of -1 or less gives one run through runTaskAtLocationLater.
        return period <= -1 ? runTaskAtLocationLater(bukkitChunk, task, delay) : wrapTask(createTask(task).runTaskTimer(this.plugin, delay, period));
    }

    @Override
    public void runTaskAtEntity(final Entity entity, final Consumer<PluginTask> task) {
        // The entity is not used; the task is scheduled on the main thread.
        createTask(task).runTask(this.plugin);
    }

    @Override
    public PluginTask runTaskAtEntityLater(final Entity entity, final Consumer<PluginTask> task, final long delay) {
        return wrapTask(createTask(task).runTaskLater(this.plugin, delay));
    }

    @Override
    public PluginTask runTaskAtEntityTimer(final Entity entity, final Consumer<PluginTask> task, final long delay, final long period) {
        return period <= -1 ? runTaskAtEntityLater(entity, task, delay) : wrapTask(createTask(task).runTaskTimer(this.plugin, delay, period));
    }

    @Override
    public void cancelAllTasks() {
        // Bukkit tasks are cancelled first, then the inherited shutdownExecutors is called.
        this.bukkitScheduler.cancelTasks(this.plugin);
        shutdownExecutors();
    }

    @Override
    public void teleportAsync(final Player player, final Location location, final Consumer<Boolean> completeConsumer, final PlayerTeleportEvent.TeleportCause cause) {
        // A null location returns before anything is scheduled, so completeConsumer is never
        // called.
        if (location == null) return;
        // The check runs one tick later, when the task actually executes, because the player may
        // have left or become invalid by then.
        runTaskAtEntityLater(player, (task) -> {
            if (player.isValid() && player.isOnline()) {
                boolean teleported = player.teleport(location, cause);
                // Bukkit teleport is synchronous, so its result is reported straight away.
                if (completeConsumer != null) completeConsumer.accept(teleported);
            } else {
                if (completeConsumer != null) completeConsumer.accept(false);
            }
        }, 1L);
    }

    @Override
    public void getChunkAsync(final Location location, final Consumer<BukkitChunk> chunkConsumer) {
        if (location == null) return;
        // location.getChunk() runs inside a main-thread task, so the chunk reaches the consumer on
        // a later tick rather than from a background load.
        runTask(() -> {
            if (chunkConsumer != null) {
                chunkConsumer.accept(new BukkitChunk(location.getChunk()));
            }
        });
    }

    @Override
    protected BukkitRunnable createTask(final Consumer<PluginTask> task) {
        // A new runnable is built on every call because a BukkitRunnable can only be scheduled
        // once.
        return new BukkitRunnable() {
            @Override
            public void run() {
                if (task != null) {
                    // The wrapper holds this runnable, so the consumer can act on the task that is
                    // running, for example to stop a timer from inside its own body.
                    task.accept(new BukkitTaskWrapper(this));
                }
            }
        };
    }

    @Override
    protected PluginTask wrapTask(final BukkitTask task) {
        return new BukkitTaskWrapper(task);
    }

}
