// Stand-in for the server's saved player data: what outlives a session (op, permissions, inventory, location).
package com.obsavex.stubs.consolehost;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;

final class PlayerData {
    final String name;
    final UUID uuid;
    volatile boolean op;
    volatile boolean playedBefore;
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
