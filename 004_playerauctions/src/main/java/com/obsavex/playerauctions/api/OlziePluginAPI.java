/*
 * Abstract Bukkit plugin base that declares what implementations supply: an expansion registry, a
 * scheduler, class-loader access, levelled debug logging and internal expansion loading; the
 * one-argument debug uses LogLevel.MINOR.
 */
package com.obsavex.playerauctions.api;

import com.obsavex.playerauctions.api.expansion.ExpansionRegistry;
import com.obsavex.playerauctions.api.scheduler.PluginScheduler;
import com.obsavex.playerauctions.api.utils.LogLevel;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class OlziePluginAPI extends JavaPlugin {

    public abstract ExpansionRegistry getExpansionRegistry();

    public abstract PluginScheduler<?, ?> getPluginScheduler();

    public abstract ClassLoader getClazzLoader();

    public void debug(String message) {
        this.debug(message, LogLevel.MINOR);
    }

    public abstract void debug(String message, LogLevel logLevel);

    protected abstract void loadInternalExpansions();
}
