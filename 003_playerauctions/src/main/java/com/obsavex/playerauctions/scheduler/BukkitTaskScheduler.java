/*
 * Runs the plugin's scheduled work on the standard Bukkit scheduler. Each call builds a
 * BukkitRunnable with createTask, passes it to a BukkitScheduler run method under this plugin, and
 * wraps the returned BukkitTask in a BukkitTaskHandle for the caller. The location and entity
 * variants call the same runTask, runTaskLater and runTaskTimer methods as the plain ones, so they
 * run on the main thread. Teleporting and chunk loading both happen synchronously. cancelAll also
 * stops the static executor shared through TaskScheduler.
 */
package com.obsavex.playerauctions.scheduler;

import com.obsavex.playerauctions.AuctionPlugin;
import com.obsavex.playerauctions.scheduler.wrapper.chunk.ChunkWrapper;
import com.obsavex.playerauctions.scheduler.wrapper.task.BukkitTaskHandle;
import com.obsavex.playerauctions.scheduler.wrapper.task.Task;
import com.obsavex.playerauctions.utils.PluginLogger;

import java.lang.reflect.Field;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class BukkitTaskScheduler extends TaskScheduler<BukkitRunnable, BukkitTask> {

    /**
     * Fetched once in the constructor; cancelAll uses it to cancel every task registered under
     * this plugin.
     */
    private final BukkitScheduler scheduler;

    public BukkitTaskScheduler(AuctionPlugin plugin) {
        super(plugin);
        this.scheduler = this.plugin.getServer().getScheduler();
    }

    @Override
    public void runSync(Runnable runnable) {
        // The lambda drops the Task handle it receives, and the caller gets no handle back; the
        // runnable runs on the main thread on a later tick.
        this.createTask(task -> runnable.run()).runTask(this.plugin);
    }

    @Override
    public Task runAsync(Consumer<Task> consumer) {
        // Delays and periods are in server ticks and go straight to Bukkit; the consumer runs on a
        // Bukkit async worker thread, not the main thread.
        return this.wrapTask(this.createTask(consumer).runTaskAsynchronously(this.plugin));
    }

    @Override
    public Task runLater(Consumer<Task> consumer, long delay) {
        return this.wrapTask(this.createTask(consumer).runTaskLater(this.plugin, delay));
    }

    @Override
    public Task runLaterAsync(Consumer<Task> consumer, long delay) {
        return this.wrapTask(this.createTask(consumer).runTaskLaterAsynchronously(this.plugin, delay));
    }

    @Override
    public Task runTimer(Consumer<Task> consumer, long delay, long period) {
        // Waits delay ticks, then repeats every period ticks until cancelled; delay 20 and period
        // 100 mean about one second, then every five seconds.
        return this.wrapTask(this.createTask(consumer).runTaskTimer(this.plugin, delay, period));
    }

    @Override
    public Task runTimerAsync(Consumer<Task> consumer, long delay, long period) {
        return this.wrapTask(this.createTask(consumer).runTaskTimerAsynchronously(this.plugin, delay, period));
    }

    @Override
    public void runAtLocation(Location location, Consumer<Task> consumer) {
        // Scheduled exactly like runSync, but the consumer receives a handle for the running task.
        this.createTask(consumer).runTask(this.plugin);
    }

    @Override
    public Task runLaterAtLocation(Location location, Consumer<Task> consumer, long delay) {
        return this.wrapTask(this.createTask(consumer).runTaskLater(this.plugin, delay));
    }

    @Override
    public Task runTimerAtLocation(Location location, Consumer<Task> consumer, long delay, long period) {
        return this.wrapTask(this.createTask(consumer).runTaskTimer(this.plugin, delay, period));
    }

    @Override
    public void runForEntity(Entity entity, Consumer<Task> consumer) {
        this.createTask(consumer).runTask(this.plugin);
    }

    @Override
    public Task runLaterForEntity(Entity entity, Consumer<Task> consumer, long delay) {
        return this.wrapTask(this.createTask(consumer).runTaskLater(this.plugin, delay));
    }

    @Override
    public Task runTimerForEntity(Entity entity, Consumer<Task> consumer, long delay, long period) {
        return this.wrapTask(this.createTask(consumer).runTaskTimer(this.plugin, delay, period));
    }

    @Override
    public void cancelAll() {
        // Cancels only this plugin's Bukkit tasks, then shuts down the static executor, so runAt
        // rejects new jobs until another scheduler is constructed.
        this.scheduler.cancelTasks(this.plugin);
        shutdownExecutor();
    }

    @Override
    public void teleport(Player player, Location location, Consumer<Boolean> consumer, PlayerTeleportEvent.TeleportCause cause) {
        // The teleport waits for a later main-thread tick, so the consumer runs after this method
        // returns; if the player has gone offline or is no longer valid by then, the consumer is
        // never called.
        this.runForEntity(player, task -> {
            if (!player.isValid() || !player.isOnline()) return;
            consumer.accept(player.teleport(location, cause));
        });
    }

    @Override
    public void loadChunk(Location location, Consumer<ChunkWrapper> consumer) {
        // getChunk loads the chunk on the calling thread if needed, so the consumer runs before
        // this method returns.
        consumer.accept(new ChunkWrapper(location.getChunk()));
    }

    @Override
    protected BukkitRunnable createTask(Consumer<Task> consumer) {
        // The runnable is only built here; a run method must schedule it first, because scheduling
        // is what fills the field read below.
        return new BukkitRunnable() {
            @Override
            public void run() {
                // BukkitRunnable keeps its scheduled task in a private field
                BukkitTask task = null;
                try {
                    Field field = BukkitRunnable.class.getDeclaredField("task");
                    field.setAccessible(true);
                    task = (BukkitTask) field.get(this);
                } catch (Throwable ignored) {}

                // The field read fails or the runnable ran without being scheduled: the failure is
                // logged and the consumer is skipped.
                if (task == null) {
                    PluginLogger.logInfo("Failed to get BukkitTask from BukkitRunnable");
                    return;
                }

                // A new handle is created on every run, so a timer hands out one handle per run,
                // all over the same BukkitTask.
                consumer.accept(wrapTask(task));
            }
        };
    }

    @Override
    protected Task wrapTask(BukkitTask task) {
        return new BukkitTaskHandle(task);
    }
}
