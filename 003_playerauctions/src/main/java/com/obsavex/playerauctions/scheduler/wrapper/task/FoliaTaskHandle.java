/*
 * Adapts a Folia ScheduledTask to the plugin's Task interface by forwarding cancel and isCancelled
 * to it.
 */
package com.obsavex.playerauctions.scheduler.wrapper.task;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

public class FoliaTaskHandle implements Task {

    private final ScheduledTask task;

    public FoliaTaskHandle(ScheduledTask task) {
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
}
