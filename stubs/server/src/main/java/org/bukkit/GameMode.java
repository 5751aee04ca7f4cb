// Stand-in for the Bukkit API: org.bukkit.GameMode, how a player plays (the host's `gamemode NAME MODE` line sets it).
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
