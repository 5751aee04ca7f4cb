/*
 * Defines the scheduling API the plugin uses. T is the platform's runnable type, built by
 * createTask, and Z is its task type, which wrapTask turns into a Task handle. create picks the
 * implementation at runtime. A static ScheduledExecutorService, shared by all instances, backs
 * runAt for wall-clock scheduling. Each constructor call replaces that executor, and
 * shutdownExecutor stops it.
 */
package com.obsavex.playerauctions.scheduler;

import com.obsavex.playerauctions.AuctionPlugin;
import com.obsavex.playerauctions.scheduler.wrapper.chunk.ChunkWrapper;
import com.obsavex.playerauctions.scheduler.wrapper.task.Task;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;

public abstract class TaskScheduler<T, Z> {

    protected AuctionPlugin plugin;

    /**
     * Static, so every scheduler instance shares one pool; constructing any scheduler replaces it.
     */
    private static ScheduledExecutorService executor;

    public TaskScheduler(AuctionPlugin plugin) {
        this.plugin = plugin;
        resetExecutor();
    }

    public abstract void runSync(Runnable runnable);

    public abstract Task runAsync(Consumer<Task> consumer);

    /**
     * Delays and periods across these methods are in server ticks.
     */
    public abstract Task runLater(Consumer<Task> consumer, long delay);

    public abstract Task runLaterAsync(Consumer<Task> consumer, long delay);

    public abstract Task runTimer(Consumer<Task> consumer, long delay, long period);

    public abstract Task runTimerAsync(Consumer<Task> consumer, long delay, long period);

    public abstract void runAtLocation(Location location, Consumer<Task> consumer);

    public abstract Task runLaterAtLocation(Location location, Consumer<Task> consumer, long delay);

    public abstract Task runTimerAtLocation(Location location, Consumer<Task> consumer, long delay, long period);

    public abstract void runForEntity(Entity entity, Consumer<Task> consumer);

    public abstract Task runLaterForEntity(Entity entity, Consumer<Task> consumer, long delay);

    public abstract Task runTimerForEntity(Entity entity, Consumer<Task> consumer, long delay, long period);

    public abstract void cancelAll();

    public abstract void teleport(Player player, Location location, Consumer<Boolean> consumer, PlayerTeleportEvent.TeleportCause cause);

    public abstract void loadChunk(Location location, Consumer<ChunkWrapper> consumer);

    protected abstract T createTask(Consumer<Task> consumer);

    protected abstract Task wrapTask(Z task);

    // Picks the scheduler by probing for Folia first, then Paper, falling back to plain Bukkit
    public static TaskScheduler<?, ?> create(AuctionPlugin plugin) {
        try {
            // Class.forName throws ClassNotFoundException, a ReflectiveOperationException, when
            // the class is absent, which moves on to the next probe.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return new FoliaTaskScheduler(plugin);
        } catch (ReflectiveOperationException ignored) {
        }
        try {
            Class.forName("com.destroystokyo.paper.PaperConfig");
            return new PaperTaskScheduler(plugin);
        } catch (ReflectiveOperationException ignored) {
        }
        return new BukkitTaskScheduler(plugin);
    }

    public static void runAt(Runnable runnable, Date date) {
        // The delay is the target minus now: a date 5000 ms ahead gives 5000, while a past date
        // gives a negative delay, which the executor runs immediately. The runnable runs on a pool
        // thread, not a server thread.
        executor.schedule(runnable, date.getTime() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    public static void resetExecutor() {
        // shutdownNow interrupts running jobs and drops queued runAt jobs before a fresh pool of
        // 15 threads replaces it.
        if (executor != null) executor.shutdownNow();
        executor = Executors.newScheduledThreadPool(15);
    }

    /**
     * Stops the shared executor when the plugin's tasks are cancelled; the next scheduler that is
     * constructed starts a new one.
     */
    public static void shutdownExecutor() {
        if (executor != null) executor.shutdownNow();
    }
}
