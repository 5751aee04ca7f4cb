// Stand-in for the Bukkit API: org.bukkit.plugin.IllegalPluginAccessException, e.g. a disabled plug-in scheduling a task.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
