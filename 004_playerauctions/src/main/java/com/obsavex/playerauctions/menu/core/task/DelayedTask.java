package com.obsavex.playerauctions.menu.core.task;

/**
 * A task and the ticks to wait before it runs (0 for the next run).
 */
public class DelayedTask {

    private final Runnable task;
    private final long delay;

    public DelayedTask(Runnable task) {
        this(task, 0);
    }

    public DelayedTask(Runnable task, long delay) {
        this.task = task;
        this.delay = delay;
    }

    public Runnable getTask() {
        return this.task;
    }

    public long getDelay() {
        return this.delay;
    }
}
