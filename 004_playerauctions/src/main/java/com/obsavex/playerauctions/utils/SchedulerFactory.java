/*
 * Picks a PluginScheduler by probing the server: the Folia one when Paper's regionized server
 * class loads, the extended one when World has getChunkAtAsync, and the plain Bukkit one
 * otherwise. The chosen scheduler is wired into the four TaskScheduler hooks before it is
 * returned.
 */
package com.obsavex.playerauctions.utils;

import com.obsavex.playerauctions.api.OlziePluginAPI;
import com.obsavex.playerauctions.api.scheduler.PluginScheduler;
import com.obsavex.playerauctions.menu.core.task.TaskScheduler;
import com.obsavex.playerauctions.scheduler.BukkitPluginScheduler;
import com.obsavex.playerauctions.scheduler.ExtendedPluginScheduler;
import com.obsavex.playerauctions.scheduler.FoliaPluginScheduler;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.World;

public class SchedulerFactory {

	public static PluginScheduler<?, ?> create(OlziePluginAPI plugin) {
		try {
			// Catching Throwable also falls through to the next probe if building or registering
			// the Folia scheduler fails.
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
	 * The frameworks' scheduling hooks are routed to the chosen scheduler; a failure while setting
	 * them up is ignored so the scheduler is still returned.
	 */
	private static PluginScheduler<?, ?> registerTasks(PluginScheduler<?, ?> scheduler) {
		try {
			// Each hook ignores the plugin argument and hands on the request's task, and the
			// delayed hooks pass its delay as well.
			TaskScheduler.RUN_TASK.setHandler((plugin, request) -> scheduler.runTask(request.getTask()));
			TaskScheduler.RUN_TASK_LATER.setHandler((plugin, request) -> scheduler.runTaskLater(t_ -> request.getTask().run(), request.getDelay()));
			TaskScheduler.RUN_TASK_ASYNC.setHandler((plugin, request) -> scheduler.runTaskAsync(t_ -> request.getTask().run()));
			TaskScheduler.RUN_TASK_LATER_ASYNC.setHandler((plugin, request) -> scheduler.runTaskLaterAsync(t_ -> request.getTask().run(), request.getDelay()));
		} catch (Throwable ignored) {}

		return scheduler;
	}
}
