/*
 * Runs plugin work on Folia's threaded-region schedulers. Plain tasks go to the global region
 * scheduler and async tasks to the async scheduler. Location tasks go to the region scheduler
 * keyed by the chunk's world and coordinates, and entity tasks go to the entity's own scheduler.
 * Tick delays and periods are clamped to at least 1, and the async scheduler gets them converted
 * to milliseconds. Each callback receives a ScheduledTaskWrapper around its running task, and the
 * returned PluginTask wraps the scheduled task, so createTask takes no part.
 */
package com.obsavex.playerauctions.scheduler;

import com.obsavex.playerauctions.api.OlziePluginAPI;
import com.obsavex.playerauctions.api.scheduler.PluginScheduler;
import com.obsavex.playerauctions.api.scheduler.wrapped.chunk.BukkitChunk;
import com.obsavex.playerauctions.api.scheduler.wrapped.task.PluginTask;
import com.obsavex.playerauctions.scheduler.impl.ScheduledTaskWrapper;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;

public class FoliaPluginScheduler extends PluginScheduler<ScheduledTask, ScheduledTask> {

    /**
     * Both fields are fetched once in the constructor; cancelAllTasks uses them to cancel the
     * plugin's tasks.
     */
    private final GlobalRegionScheduler globalScheduler;
    private final AsyncScheduler asyncScheduler;

    public FoliaPluginScheduler(OlziePluginAPI olziePlugin) {
        super(olziePlugin);
        this.globalScheduler = olziePlugin.getServer().getGlobalRegionScheduler();
        this.asyncScheduler = olziePlugin.getServer().getAsyncScheduler();
    }

    @Override
    public void runTask(final Runnable runnable) {
        // execute returns no task, so this call offers no handle for cancelling.
        this.globalScheduler.execute(this.plugin, runnable);
    }

    @Override
    public PluginTask runTaskAsync(final Consumer<PluginTask> task) {
        // runNow starts the task at once on an async thread, with no delay.
        return wrapTask(this.asyncScheduler.runNow(this.plugin, (runningTask) -> {
            task.accept(new ScheduledTaskWrapper(runningTask));
        }));
    }

    @Override
    public PluginTask runTaskLater(final Consumer<PluginTask> task, final long delay) {
        return wrapTask(this.globalScheduler.runDelayed(this.plugin, (runningTask) -> {
            task.accept(new ScheduledTaskWrapper(runningTask));
        }, Math.max(1L, delay)));
    }

    // the async scheduler works in real time, so ticks are converted to milliseconds (50 ms per tick)
    @Override
    public PluginTask runTaskLaterAsync(final Consumer<PluginTask> task, final long delay) {
        return wrapTask(this.asyncScheduler.runDelayed(this.plugin, (runningTask) -> {
            task.accept(new ScheduledTaskWrapper(runningTask));
        }, Math.max(1L, delay) * 50L, TimeUnit.MILLISECONDS));
    }

    // a period of -1 or less runs the task only once
    @Override
    public PluginTask runTaskTimer(final Consumer<PluginTask> task, final long delay, final long period) {
        return period <= -1 ? runTaskLater(task, delay) : wrapTask(this.globalScheduler.runAtFixedRate(this.plugin, (runningTask) -> {
            task.accept(new ScheduledTaskWrapper(runningTask));
        }, Math.max(1L, delay), Math.max(1L, period)));
    }

    @Override
    public PluginTask runTaskTimerAsync(final Consumer<PluginTask> task, final long delay, final long period) {
        return period <= -1 ? runTaskLaterAsync(task, delay) : wrapTask(this.asyncScheduler.runAtFixedRate(this.plugin, (runningTask) -> {
            task.accept(new ScheduledTaskWrapper(runningTask));
        }, Math.max(1L, delay) * 50L, Math.max(1L, period) * 50L, TimeUnit.MILLISECONDS));
    }

    @Override
    public void runTaskAtLocation(final BukkitChunk bukkitChunk, final Consumer<PluginTask> task) {
        // The task runs on the region that owns the chunk at getX and getZ, and nothing is
        // returned.
        this.plugin.getServer().getRegionScheduler().run(this.plugin, bukkitChunk.getWorld(), bukkitChunk.getX(), bukkitChunk.getZ(), (runningTask) -> {
            task.accept(new ScheduledTaskWrapper(runningTask));
        });
    }

    @Override
    public PluginTask runTaskAtLocationLater(final BukkitChunk bukkitChunk, final Consumer<PluginTask> task, final long delay) {
        // This runs on the chunk's region, so the task may touch that chunk's blocks or entities.
        return wrapTask(this.plugin.getServer().getRegionScheduler().runDelayed(this.plugin, bukkitChunk.getWorld(), bukkitChunk.getX(), bukkitChunk.getZ(), (runningTask) -> {
            task.accept(new ScheduledTaskWrapper(runningTask));
        }, Math.max(1L, delay)));
    }

    @Override
    public PluginTask runTaskAtLocationTimer(final BukkitChunk bukkitChunk, final Consumer<PluginTask> task, final long delay, final long period) {
        // The same coordinates choose the region for every repeat; a period of -1 or less falls
        // back to runTaskAtLocationLater.
        return period <= -1 ? runTaskAtLocationLater(bukkitChunk, task, delay) : wrapTask(this.plugin.getServer().getRegionScheduler().runAtFixedRate(this.plugin, bukkitChunk.getWorld(), bukkitChunk.getX(), bukkitChunk.getZ(), (runningTask) -> {
            task.accept(new ScheduledTaskWrapper(runningTask));
        }, Math.max(1L, delay), Math.max(1L, period)));
    }

    @Override
    public void runTaskAtEntity(final Entity entity, final Consumer<PluginTask> task) {
        // The task runs on the thread that owns the entity; the null argument is the retired
        // callback and 0L is the delay.
        entity.getScheduler().execute(this.plugin, () -> {
            task.accept(null);
        }, null, 0L);
    }

    @Override
    public PluginTask runTaskAtEntityLater(final Entity entity, final Consumer<PluginTask> task, final long delay) {
        // The clamped delay counts ticks on the entity's own scheduler, and the null argument
        // again stands in for the retired callback.
        return wrapTask(entity.getScheduler().runDelayed(this.plugin, (runningTask) -> {
            task.accept(new ScheduledTaskWrapper(runningTask));
        }, null, Math.max(1L, delay)));
    }

    @Override
    public PluginTask runTaskAtEntityTimer(final Entity entity, final Consumer<PluginTask> task, final long delay, final long period) {
        return period <= -1 ? runTaskAtEntityLater(entity, task, delay) : wrapTask(entity.getScheduler().runAtFixedRate(this.plugin, (runningTask) -> {
            task.accept(new ScheduledTaskWrapper(runningTask));
        }, null, Math.max(1L, delay), Math.max(1L, period)));
    }

    @Override
    public void cancelAllTasks() {
        // The plugin's tasks are cancelled on the global and then the async scheduler, and the
        // inherited shutdownExecutors runs last.
        this.globalScheduler.cancelTasks(this.plugin);
        this.asyncScheduler.cancelTasks(this.plugin);
        shutdownExecutors();
    }

    @Override
    public void teleportAsync(final Player player, final Location location, final Consumer<Boolean> completeConsumer, final PlayerTeleportEvent.TeleportCause cause) {
        // A null location returns before anything is scheduled, so completeConsumer is never
        // called.
        if (location == null) return;
        // The teleport is started from the player's own scheduler one tick later, so the validity
        // check and the call both run on the thread that owns the player.
        runTaskAtEntityLater(player, (task) -> {
            if (player.isValid() && player.isOnline()) {
                // A null consumer becomes a no-op, so the future always has a function to run when
                // it completes.
                player.teleportAsync(location, cause).thenAccept(completeConsumer == null ? (completed) -> {} : completeConsumer);
            } else {
                if (completeConsumer != null) completeConsumer.accept(false);
            }
        }, 1L);
    }

    @Override
    public void getChunkAsync(final Location location, final Consumer<BukkitChunk> chunkConsumer) {
        if (location == null) return;
        // The chunk load is left to the world's future; the consumer gets the chunk wrapped as a
        // BukkitChunk when it completes.
        location.getWorld().getChunkAtAsync(location).thenAccept((chunk) -> {
            if (chunkConsumer != null) {
                chunkConsumer.accept(new BukkitChunk(chunk));
            }
        });
    }

    // tasks are scheduled directly on the Folia schedulers, so no runnable is created
    @Override
    protected ScheduledTask createTask(final Consumer<PluginTask> task) {
        return null;
    }

    @Override
    protected PluginTask wrapTask(final ScheduledTask task) {
        // The ScheduledTask returned by any Folia scheduler is wrapped so callers see only the
        // PluginTask type.
        return new ScheduledTaskWrapper(task);
    }

}
