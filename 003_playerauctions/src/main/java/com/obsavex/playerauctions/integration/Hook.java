/*
 * Base for optional integrations: keeps the owning plugin and requires subclasses to report
 * whether they are available and to enable themselves.
 */
package com.obsavex.playerauctions.integration;

import com.obsavex.playerauctions.BasePlugin;
import com.obsavex.playerauctions.api.expansion.PluginExpansion;

public abstract class Hook extends PluginExpansion {

    public final BasePlugin plugin;

    public Hook(BasePlugin plugin) {
        this.plugin = plugin;
    }

    public abstract boolean isAvailable();
    public abstract void enable();
}
