// Stand-in for the Paper/Folia API: io.papermc.paper.threadedregions.scheduler.EntityScheduler (tasks that follow an entity).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface EntityScheduler {
    /** False (and nothing scheduled) if the entity is already gone; retired runs if it goes before the task. */
    boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay);

    /** Null if the entity is already gone. */
    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks);

    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long initialDelayTicks,
                                 long periodTicks);
}
