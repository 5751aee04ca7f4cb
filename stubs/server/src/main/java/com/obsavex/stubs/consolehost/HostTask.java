// Stand-in for the server's scheduled task (BukkitTask; its ScheduledTask view serves the Paper/Folia schedulers).
package com.obsavex.stubs.consolehost;

import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * A task shared by every scheduler kind; folia() lazily builds one ScheduledTask view per task,
 * and both views cancel through the owning scheduler.
 */
final class HostTask implements BukkitTask {
    /** Which scheduler made the task; cancelTasks of one scheduler leaves the others' tasks alone. */
    enum Kind { BUKKIT, GLOBAL, REGION, ENTITY, ASYNC }

    final HostScheduler scheduler;
    final int id;
    final long seq;
    final Plugin owner;
    final Kind kind;
    final boolean async;
    /** Ticks between runs; -1 for a task that runs once. */
    final long period;
    final Consumer<HostTask> action;
    final Entity entity;
    final Runnable retired;
    long due;
    volatile boolean cancelled;
    volatile boolean finished;
    private ScheduledTask folia;

    HostTask(HostScheduler scheduler, int id, long seq, Plugin owner, Kind kind, boolean async, long period,
             Consumer<HostTask> action, Entity entity, Runnable retired) {
        this.scheduler = scheduler;
        this.id = id;
        this.seq = seq;
        this.owner = owner;
        this.kind = kind;
        this.async = async;
        this.period = period;
        this.action = action;
        this.entity = entity;
        this.retired = retired;
    }

    @Override
    public int getTaskId() {
        return id;
    }

    @Override
    public Plugin getOwner() {
        return owner;
    }

    @Override
    public boolean isSync() {
        return !async;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void cancel() {
        scheduler.cancel(this);
    }

    synchronized ScheduledTask folia() {
        if (folia == null) {
            folia = new ScheduledTask() {
                @Override
                public Plugin getOwningPlugin() {
                    return owner;
                }

                @Override
                public boolean isRepeatingTask() {
                    return period > 0;
                }

                @Override
                public CancelledState cancel() {
                    if (cancelled) return CancelledState.CANCELLED_ALREADY;
                    if (finished) return CancelledState.ALREADY_EXECUTED;
                    scheduler.cancel(HostTask.this);
                    // A repeating task reports NEXT_RUNS_CANCELLED even before its first run,
                    // where Paper gives CANCELLED_BY_CALLER for a task that is not yet running.
                    return period > 0 ? CancelledState.NEXT_RUNS_CANCELLED : CancelledState.CANCELLED_BY_CALLER;
                }

                @Override
                public boolean isCancelled() {
                    return cancelled;
                }
            };
        }
        return folia;
    }
}
