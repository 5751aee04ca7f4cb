/*
 * Adapts a BukkitTask to the plugin's Task interface by forwarding cancel and isCancelled to it.
 */
package com.obsavex.playerauctions.scheduler.wrapper.task;

import org.bukkit.scheduler.BukkitTask;

public class BukkitTaskHandle implements Task {

    private final BukkitTask task;

    public BukkitTaskHandle(BukkitTask task) {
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
