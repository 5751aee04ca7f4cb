package com.obsavex.playerauctions.api.scheduler.wrapped.task;

import java.util.concurrent.Future;

/**
 * A task run by one of the scheduler's own executors; it has no numeric id.
 */
public class FutureTask implements PluginTask {

    private volatile Future<?> task;
    private volatile boolean cancelled;

    public void setTask(Future<?> task) {
        this.task = task;
        if (this.cancelled) task.cancel(false);
    }

    @Override
    public void cancel() {
        this.cancelled = true;
        if (this.task != null) this.task.cancel(false);
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public int getTaskId() {
        return -1;
    }
}
