/*
 * Adapts a Paper ScheduledTask to PluginTask by forwarding cancel and isCancelled to it.
 */
package com.obsavex.playerauctions.scheduler.impl;

import com.obsavex.playerauctions.api.scheduler.wrapped.task.PluginTask;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

public class ScheduledTaskWrapper implements PluginTask {

    private final ScheduledTask task;

    public ScheduledTaskWrapper(ScheduledTask task) {
        this.task = task;
    }

    @Override
    public void cancel() {
        this.task.cancel();
    }

    @Override
    public boolean isCancelled() {
        return this.task.isCancelled();
    }

    /**
     * No id is read from the wrapped task, so every instance reports -1 and these tasks cannot be
     * told apart by id.
     */
    @Override
    public int getTaskId() {
        return -1;
    }
}
