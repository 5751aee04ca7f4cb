// Stand-in for the Bukkit API: org.bukkit.plugin.PluginManager, loaded plug-ins, events and permissions.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

public interface PluginManager {
    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    boolean isPluginEnabled(String name);

    boolean isPluginEnabled(Plugin plugin);

    void enablePlugin(Plugin plugin);

    /** Calls onDisable, cancels the plug-in's tasks and unregisters its listeners and services. */
    void disablePlugin(Plugin plugin);

    /** Registers every @EventHandler method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);

    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor,
                       Plugin plugin);

    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor,
                       Plugin plugin, boolean ignoreCancelled);

    /** Runs the listeners on the calling thread, by priority; listener errors are logged. */
    void callEvent(Event event) throws IllegalStateException;

    Permission getPermission(String name);

    void addPermission(Permission permission);
}
