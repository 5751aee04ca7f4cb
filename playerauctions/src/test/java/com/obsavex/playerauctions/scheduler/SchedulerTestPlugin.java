/*
 * Gives PluginSchedulerTest a real plug-in on the OlziePluginAPI base, whose scheduler comes from
 * SchedulerFactory; the other required members return null or do nothing.
 */
package com.obsavex.playerauctions.scheduler;

import com.obsavex.playerauctions.api.OlziePluginAPI;
import com.obsavex.playerauctions.api.expansion.ExpansionRegistry;
import com.obsavex.playerauctions.api.scheduler.PluginScheduler;
import com.obsavex.playerauctions.api.utils.LogLevel;
import com.obsavex.playerauctions.utils.SchedulerFactory;

/**
 * The smallest plug-in on the plug-in's base class: it only owns a scheduler made as the start
 * makes it.
 */
public class SchedulerTestPlugin extends OlziePluginAPI {

    private PluginScheduler<?, ?> scheduler;

    @Override
    public void onEnable() {
        // Made at enable, so getPluginScheduler gives null until the server has enabled the
        // plug-in.
        this.scheduler = SchedulerFactory.create(this);
    }

    @Override
    public ExpansionRegistry getExpansionRegistry() {
        return null;
    }

    @Override
    public PluginScheduler<?, ?> getPluginScheduler() {
        return this.scheduler;
    }

    @Override
    public ClassLoader getClazzLoader() {
        return getClassLoader();
    }

    @Override
    public void debug(String message, LogLevel logLevel) {}

    @Override
    protected void loadInternalExpansions() {}
}
