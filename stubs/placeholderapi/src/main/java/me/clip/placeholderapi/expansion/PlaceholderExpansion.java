// Stand-in for PlaceholderAPI's API: me.clip.placeholderapi.expansion.PlaceholderExpansion, answers the placeholders
// %identifier_params% once registered.
package me.clip.placeholderapi.expansion;

import com.obsavex.stubs.placeholderapi.PlaceholderAPIStandIn;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** True keeps the expansion across PlaceholderAPI reloads (this stand-in never reloads). */
    public boolean persist() {
        return false;
    }

    /** False if an expansion with the same identifier is registered already. */
    public boolean register() {
        return PlaceholderAPIStandIn.register(this);
    }

    /** The value for the params (the part after "identifier_"), or null to leave the placeholder as it is. */
    public String onRequest(OfflinePlayer player, String params) {
        return onPlaceholderRequest(player == null ? null : player.getPlayer(), params);
    }

    /** For online players (null otherwise); null leaves the placeholder as it is. */
    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }
}
