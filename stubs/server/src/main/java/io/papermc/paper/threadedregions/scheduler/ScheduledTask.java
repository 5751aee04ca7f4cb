// Stand-in for the Paper/Folia API: io.papermc.paper.threadedregions.scheduler.ScheduledTask.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface ScheduledTask {
    Plugin getOwningPlugin();

    boolean isRepeatingTask();

    CancelledState cancel();

    boolean isCancelled();

    enum CancelledState {
        /**
         * Paper also has RUNNING and NEXT_RUNS_CANCELLED_ALREADY here.
         */
        CANCELLED_BY_CALLER, CANCELLED_ALREADY, NEXT_RUNS_CANCELLED, ALREADY_EXECUTED
    }
}
