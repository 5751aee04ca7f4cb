/*
 * Abstract scheduler that subclasses implement for a server platform, with synchronous, delayed,
 * repeating, location-bound and entity-bound tasks returned as PluginTask handles. Location
 * overloads wrap the location in a BukkitChunk and delegate to the chunk variants. Two static
 * executors serve plain jobs: a fifteen-thread pool for schedule and a single thread for
 * runSingleTaskAsync. Constructing any scheduler replaces both executors, and calling schedule or
 * runSingleTaskAsync before the first construction finds them null.
 */
package com.obsavex.playerauctions.api.scheduler;

import com.obsavex.playerauctions.api.scheduler.wrapped.chunk.BukkitChunk;
import com.obsavex.playerauctions.api.scheduler.wrapped.task.FutureTask;
import com.obsavex.playerauctions.api.scheduler.wrapped.task.PluginTask;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * T is the native task type that createTask returns, and Z is the type wrapTask
 * accepts. The two executors are static, so all instances share them.
 */
public abstract class PluginScheduler<T, Z> {

    protected JavaPlugin plugin;

    private static ScheduledExecutorService executor;
    private static ScheduledExecutorService singleExecutor;

    public PluginScheduler(JavaPlugin plugin) {
        this.plugin = plugin;
        // Constructing another scheduler shuts down the executors the previous one started,
        // dropping their pending jobs.
        setExecutors();
    }

    public abstract void runTask(Runnable runnable);

    public abstract PluginTask runTaskAsync(Consumer<PluginTask> consumer);

    public PluginTask runSingleTaskAsync(Consumer<PluginTask> consumer) {
        // The handle is created before submission so the job receives it through the consumer.
        // With one thread, jobs run one at a time in submission order.
        FutureTask pluginTask = new FutureTask();
        pluginTask.setTask(singleExecutor.submit(() -> consumer.accept(pluginTask)));
        return pluginTask;
    }

    public abstract PluginTask runTaskLater(Consumer<PluginTask> consumer, long delay);

    public abstract PluginTask runTaskLaterAsync(Consumer<PluginTask> consumer, long delay);

    public abstract PluginTask runTaskTimer(Consumer<PluginTask> consumer, long delay, long period);

    public abstract PluginTask runTaskTimerAsync(Consumer<PluginTask> consumer, long delay, long period);

    public void runTaskAtLocation(Location location, Consumer<PluginTask> consumer) {
        // Converts the location to a BukkitChunk, so only the chunk-based variants need platform
        // code.
        this.runTaskAtLocation(new BukkitChunk(location), consumer);
    }

    public PluginTask runTaskAtLocationLater(Location location, Consumer<PluginTask> consumer, long delay) {
        return this.runTaskAtLocationLater(new BukkitChunk(location), consumer, delay);
    }

    public PluginTask runTaskAtLocationTimer(Location location, Consumer<PluginTask> consumer, long delay, long period) {
        return this.runTaskAtLocationTimer(new BukkitChunk(location), consumer, delay, period);
    }

    public abstract void runTaskAtLocation(BukkitChunk location, Consumer<PluginTask> consumer);

    public abstract PluginTask runTaskAtLocationLater(BukkitChunk location, Consumer<PluginTask> consumer, long delay);

    public abstract PluginTask runTaskAtLocationTimer(BukkitChunk location, Consumer<PluginTask> consumer, long delay, long period);

    public abstract void runTaskAtEntity(Entity entity, Consumer<PluginTask> consumer);

    public abstract PluginTask runTaskAtEntityLater(Entity entity, Consumer<PluginTask> consumer, long delay);

    public abstract PluginTask runTaskAtEntityTimer(Entity entity, Consumer<PluginTask> consumer, long delay, long period);

    public abstract void teleportAsync(Player player, Location location, Consumer<Boolean> consumer, PlayerTeleportEvent.TeleportCause teleportCause);

    public abstract void getChunkAsync(Location location, Consumer<BukkitChunk> chunkConsumer);

    public abstract void cancelAllTasks();

    protected abstract T createTask(Consumer<PluginTask> consumer);

    protected abstract PluginTask wrapTask(Z task);

    public static ScheduledFuture<?> schedule(final Runnable runnable, final Date date) {
        // The delay is never below 50 ms: a date 10 ms ahead, or one already passed, still waits
        // 50 ms, while a date 2000 ms ahead waits 2000 ms.
        long delay = Math.max(50, date.getTime() - System.currentTimeMillis());
        return executor.schedule(() -> {
            // Exceptions are printed and swallowed, so the returned future completes normally even
            // when the job fails; Errors are not caught.
            try {
                runnable.run();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    public static void setExecutors() {
        // shutdownNow interrupts running jobs and discards queued ones before the new executors
        // take over.
        if (executor != null) executor.shutdownNow();
        if (singleExecutor != null) singleExecutor.shutdownNow();
        executor = Executors.newScheduledThreadPool(15);
        singleExecutor = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Stops the shared executors when the plugin's tasks are cancelled; the next scheduler that
     * is constructed starts new ones.
     */
    public static void shutdownExecutors() {
        // After this call, schedule and runSingleTaskAsync are rejected by the stopped executors
        // until setExecutors runs again.
        if (executor != null) executor.shutdownNow();
        if (singleExecutor != null) singleExecutor.shutdownNow();
    }
}
