// Stand-in for the server's offline player (OfflinePlayer), backed by the player's saved data.
package com.obsavex.stubs.consolehost;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Each method reads or writes the shared PlayerData, so every view of that player sees op and
 * online changes.
 */
final class HostOfflinePlayer implements OfflinePlayer {
    private final PlayerData data;

    HostOfflinePlayer(PlayerData data) {
        this.data = data;
    }

    @Override
    public String getName() {
        return data.name;
    }

    @Override
    public UUID getUniqueId() {
        return data.uuid;
    }

    @Override
    public boolean isOnline() {
        return data.online != null;
    }

    @Override
    public Player getPlayer() {
        return data.online;
    }

    @Override
    public boolean hasPlayedBefore() {
        return data.playedBefore;
    }

    @Override
    public boolean isOp() {
        return data.op;
    }

    @Override
    public void setOp(boolean value) {
        data.op = value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof OfflinePlayer other && data.uuid.equals(other.getUniqueId());
    }

    @Override
    public int hashCode() {
        return data.uuid.hashCode();
    }

    @Override
    public String toString() {
        return "HostOfflinePlayer{name=" + data.name + "}";
    }
}
