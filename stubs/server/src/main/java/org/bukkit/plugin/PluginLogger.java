// Stand-in for the Bukkit API: org.bukkit.plugin.PluginLogger, prefixes messages with the plug-in's name.
package org.bukkit.plugin;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class PluginLogger extends Logger {
    private final String prefix;

    public PluginLogger(Plugin context) {
        super(context.getClass().getCanonicalName(), null);
        String name = context.getDescription().getPrefix();
        this.prefix = "[" + (name != null ? name : context.getDescription().getName()) + "] ";
        setParent(context.getServer().getLogger());
        setLevel(Level.ALL);
    }

    @Override
    public void log(LogRecord record) {
        record.setMessage(prefix + record.getMessage());
        super.log(record);
    }
}
