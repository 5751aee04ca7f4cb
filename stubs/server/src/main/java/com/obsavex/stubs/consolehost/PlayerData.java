// Stand-in for the server's saved player data: what outlives a session (op, permissions, game mode, inventory, location).
package com.obsavex.stubs.consolehost;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;

final class PlayerData {
    final String name;
    final UUID uuid;
    volatile boolean op;
    volatile boolean playedBefore;
    volatile GameMode gameMode = GameMode.SURVIVAL;
    /** Explicit permission values by lower-case node; guarded by this object. */
    final Map<String, Boolean> permissions = new LinkedHashMap<>();
    final HostPlayerInventory inventory;
    volatile Location location;
    volatile HostPlayer online;

    PlayerData(String name, UUID uuid, Location spawn) {
        this.name = name;
        this.uuid = uuid;
        this.location = spawn;
        this.inventory = new HostPlayerInventory(this);
    }
}
