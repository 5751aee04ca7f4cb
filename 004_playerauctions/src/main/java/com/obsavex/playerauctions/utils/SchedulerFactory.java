package com.obsavex.playerauctions.utils;

import com.obsavex.playerauctions.AuctionPlugin;
import com.obsavex.playerauctions.api.scheduler.PluginScheduler;
import com.obsavex.playerauctions.libs.framework.scheduler.tasks.TaskScheduler;
import com.obsavex.playerauctions.modules.core.tasks.TaskHook;
import com.obsavex.playerauctions.scheduler.BukkitPluginScheduler;
import com.obsavex.playerauctions.scheduler.ExtendedPluginScheduler;
import com.obsavex.playerauctions.scheduler.FoliaPluginScheduler;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.World;

public class SchedulerFactory {

	/**
	 * Paper's regionized server class is checked first, then the async chunk method, and the plain
	 * Bukkit scheduler is the last choice.
	 */
	public static PluginScheduler<?, ?> createScheduler(AuctionPlugin plugin) {
		try {
			Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
			return registerTasks(new FoliaPluginScheduler(plugin));
		} catch (Throwable ignored) {
			try {
				// Check if async methods exist
				World.class.getDeclaredMethod("getChunkAtAsync", Location.class, Consumer.class);
				return registerTasks(new ExtendedPluginScheduler(plugin));
			} catch (Throwable ignored1) {
				return registerTasks(new BukkitPluginScheduler(plugin));
			}
		}
	}

	/**
	 * Both hook sets are routed to the chosen scheduler; a failure while setting up either set is
	 * ignored so the scheduler is still returned.
	 */
	private static PluginScheduler<?, ?> registerTasks(PluginScheduler<?, ?> scheduler) {
		try {
			TaskHook.RUN_TASK.setHandler((plugin, request) -> scheduler.runTask(request.getTask()));
			TaskHook.RUN_TASK_LATER.setHandler((plugin, request) -> scheduler.runTaskLater(t_ -> request.getTask().run(), request.getDelay()));
			TaskHook.RUN_TASK_ASYNC.setHandler((plugin, request) -> scheduler.runTaskAsync(t_ -> request.getTask().run()));
			TaskHook.RUN_TASK_LATER_ASYNC.setHandler((plugin, request) -> scheduler.runTaskLaterAsync(t_ -> request.getTask().run(), request.getDelay()));
		} catch (Throwable ignored) {}

		try {
			// This set has no later-async handler, unlike TaskHook.
			TaskScheduler.RUN_TASK.setHandler((plugin, request) -> scheduler.runTask(request.getTask()));
			TaskScheduler.RUN_TASK_ASYNC.setHandler((plugin, request) -> scheduler.runTaskAsync(t_ -> request.getTask().run()));
			TaskScheduler.RUN_TASK_LATER.setHandler((plugin, request) -> scheduler.runTaskLater(t_ -> request.getTask().run(), request.getDelay()));
		} catch (Throwable ignored) {}

		return scheduler;
	}
}
