/*
 * Base for optional hooks: subclasses report whether their dependency is present and enabled, and
 * register wires them up using plugin and target.
 */
package com.obsavex.playerauctions.commands2;

import com.obsavex.playerauctions.BasePlugin;

public abstract class Integration<T> {

    public final BasePlugin plugin;
    public final T target;

    public Integration(BasePlugin plugin, T target) {
        this.plugin = plugin;
        this.target = target;
    }

    public abstract boolean isAvailable();
    public abstract boolean isEnabled();
    public abstract void register();
}
