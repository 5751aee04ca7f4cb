package com.obsavex.playerauctions.antipiracy;

import com.obsavex.playerauctions.BasePlugin;

/**
 * Licence logging for plugins that implement AntiPiracyMarker: BasePlugin logs the check when the
 * plugin enables and ends it when the plugin disables. No plugin implements the marker, so this
 * stays unused.
 */
public final class AntiPiracy {

    private static boolean running = false;

    private AntiPiracy() {
    }

    /**
     * Logs the start (true) or the end (false) of the licence check.
     */
    public static void log(boolean start) {
        running = start;
        BasePlugin plugin = BasePlugin.getInstance();
        plugin.getLogger().info("Licence check " + (start ? "started" : "ended") + " for " + plugin.getName() + " v" + plugin.getDescription().getVersion() + ".");
    }

    /**
     * Ends the check if it is running.
     */
    public static void shutdown() {
        if (running) log(false);
    }
}
