/*
 * Runs the plugin's scheduled work on Folia's region-threaded schedulers. Global work goes to the
 * global region scheduler, async work to the async scheduler, location work to the region
 * scheduler owning that location, and entity work to the entity's own scheduler. Each callback
 * wraps the ScheduledTask it receives for the consumer, while the returned ScheduledTask is
 * wrapped again for the caller. Both handles cover the same task, so cancelling either cancels it.
 * The one-shot execute variants give the consumer null instead of a handle. Teleporting and chunk
 * loading complete through futures, so their consumers run later.
 */
package com.obsavex.playerauctions.scheduler;

import com.obsavex.playerauctions.AuctionPlugin;
import com.obsavex.playerauctions.scheduler.wrapper.chunk.ChunkWrapper;
import com.obsavex.playerauctions.scheduler.wrapper.task.FoliaTaskHandle;
import com.obsavex.playerauctions.scheduler.wrapper.task.Task;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;

public class FoliaTaskScheduler extends TaskScheduler<ScheduledTask, ScheduledTask> {

    /**
     * Both schedulers are fetched once here, while region and entity schedulers are looked up on
     * each call.
     */
    private final GlobalRegionScheduler globalRegionScheduler;

    private final AsyncScheduler asyncScheduler;

    public FoliaTaskScheduler(AuctionPlugin plugin) {
        super(plugin);
        this.globalRegionScheduler = this.plugin.getServer().getGlobalRegionScheduler();
        this.asyncScheduler = this.plugin.getServer().getAsyncScheduler();
    }

    @Override
    public void runSync(Runnable runnable) {
        this.globalRegionScheduler.execute(this.plugin, runnable);
    }

    @Override
    public Task runAsync(Consumer<Task> consumer) {
        // runNow starts the task immediately on an async thread, not on any region thread.
        return this.wrapTask(this.asyncScheduler.runNow(this.plugin, task -> consumer.accept(new FoliaTaskHandle(task))));
    }

    @Override
    public Task runLater(Consumer<Task> consumer, long delay) {
        return this.wrapTask(this.globalRegionScheduler.runDelayed(this.plugin, task -> consumer.accept(new FoliaTaskHandle(task)), delay));
    }

    // The async scheduler works in real time, so ticks are converted to milliseconds (50 ms per tick)
    @Override
    public Task runLaterAsync(Consumer<Task> consumer, long delay) {
        // For example, a delay of 20 ticks becomes 1000 ms.
        return this.wrapTask(this.asyncScheduler.runDelayed(this.plugin, task -> consumer.accept(new FoliaTaskHandle(task)), delay * 50L, TimeUnit.MILLISECONDS));
    }

    @Override
    public Task runTimer(Consumer<Task> consumer, long delay, long period) {
        return this.wrapTask(this.globalRegionScheduler.runAtFixedRate(this.plugin, task -> consumer.accept(new FoliaTaskHandle(task)), delay, period));
    }

    @Override
    public Task runTimerAsync(Consumer<Task> consumer, long delay, long period) {
        // Both values are converted the same way: delay 20 and period 100 become a first run after
        // 1000 ms, then one every 5000 ms.
        return this.wrapTask(this.asyncScheduler.runAtFixedRate(this.plugin, task -> consumer.accept(new FoliaTaskHandle(task)), delay * 50L, period * 50L, TimeUnit.MILLISECONDS));
    }

    @Override
    public void runAtLocation(Location location, Consumer<Task> consumer) {
        // The consumer receives null here, so it must not call methods on its Task argument.
        this.plugin.getServer().getRegionScheduler().execute(this.plugin, location, () -> consumer.accept(null));
    }

    @Override
    public Task runLaterAtLocation(Location location, Consumer<Task> consumer, long delay) {
        return this.wrapTask(this.plugin.getServer().getRegionScheduler().runDelayed(this.plugin, location, task -> consumer.accept(new FoliaTaskHandle(task)), delay));
    }

    @Override
    public Task runTimerAtLocation(Location location, Consumer<Task> consumer, long delay, long period) {
        return this.wrapTask(this.plugin.getServer().getRegionScheduler().runAtFixedRate(this.plugin, location, task -> consumer.accept(new FoliaTaskHandle(task)), delay, period));
    }

    @Override
    public void runForEntity(Entity entity, Consumer<Task> consumer) {
        // The retired callback is null and the delay is 0; if the entity has already been removed,
        // execute returns false, which is not checked, and the consumer is never called.
        entity.getScheduler().execute(this.plugin, () -> consumer.accept(null), null, 0L);
    }

    @Override
    public Task runLaterForEntity(Entity entity, Consumer<Task> consumer, long delay) {
        // The task follows the entity between regions; with a null retired callback, nothing runs
        // if the entity is removed first.
        return this.wrapTask(entity.getScheduler().runDelayed(this.plugin, task -> consumer.accept(new FoliaTaskHandle(task)), null, delay));
    }

    @Override
    public Task runTimerForEntity(Entity entity, Consumer<Task> consumer, long delay, long period) {
        return this.wrapTask(entity.getScheduler().runAtFixedRate(this.plugin, task -> consumer.accept(new FoliaTaskHandle(task)), null, delay, period));
    }

    @Override
    public void cancelAll() {
        // Only the global and async schedulers are cancelled here; tasks on region or entity
        // schedulers are not touched by this call.
        this.globalRegionScheduler.cancelTasks(this.plugin);
        this.asyncScheduler.cancelTasks(this.plugin);
        shutdownExecutor();
    }

    @Override
    public void teleport(Player player, Location location, Consumer<Boolean> consumer, PlayerTeleportEvent.TeleportCause cause) {
        // No online or validity check is made here; the consumer gets the future's boolean on
        // whichever thread completes it.
        player.teleportAsync(location, cause).thenAccept(consumer);
    }

    @Override
    public void loadChunk(Location location, Consumer<ChunkWrapper> consumer) {
        // The chunk loads without blocking the caller; the consumer runs once the future
        // completes.
        location.getWorld().getChunkAtAsync(location).thenAccept(chunk -> consumer.accept(new ChunkWrapper(chunk)));
    }

    @Override
    protected ScheduledTask createTask(Consumer<Task> consumer) {
        return null;
    }

    @Override
    protected Task wrapTask(ScheduledTask task) {
        return new FoliaTaskHandle(task);
    }
}
