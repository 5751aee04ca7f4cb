// Stand-in for the Bukkit API: org.bukkit.OfflinePlayer, a player known to the server, online or not.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.permissions.ServerOperator;

public interface OfflinePlayer extends ServerOperator {
    /** Null for a UUID the server has never seen. */
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    /** The online player, or null. */
    Player getPlayer();

    boolean hasPlayedBefore();
}
