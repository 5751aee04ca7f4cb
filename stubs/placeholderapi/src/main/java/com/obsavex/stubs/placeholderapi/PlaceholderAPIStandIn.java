// Stand-in for the PlaceholderAPI plug-in: keeps the registered expansions (dropped when it is disabled) and adds
// the console host line `papi NAME TEXT`, which prints the text with NAME's placeholders filled.
package com.obsavex.stubs.placeholderapi;

import com.obsavex.stubs.consolehost.ConsoleHost;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIStandIn extends JavaPlugin {

    /** By lower-case identifier. */
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new LinkedHashMap<>();

    /** False if another expansion has the identifier already. */
    public static synchronized boolean register(PlaceholderExpansion expansion) {
        return EXPANSIONS.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    /** The expansion registered under the identifier (any case), or null. */
    public static synchronized PlaceholderExpansion getExpansion(String identifier) {
        return EXPANSIONS.get(identifier.toLowerCase(Locale.ROOT));
    }

    @Override
    public void onEnable() {
        if (ConsoleHost.current() == null) return;
        ConsoleHost.registerLine("papi", (host, args) -> {
            if (args.length < 2) throw new IllegalArgumentException("usage: papi NAME TEXT");
            OfflinePlayer player = getServer().getOfflinePlayer(args[0]);
            String line = host.currentLine().strip();
            String text = line.substring(line.indexOf(args[0], "papi".length()) + args[0].length()).strip();
            host.print("[papi " + args[0] + "] " + PlaceholderAPI.setPlaceholders(player, text));
        });
    }

    @Override
    public void onDisable() {
        synchronized (PlaceholderAPIStandIn.class) {
            EXPANSIONS.clear();
        }
    }
}
