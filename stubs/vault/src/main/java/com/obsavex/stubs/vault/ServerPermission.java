// Stand-in for a permission plug-in behind Vault: answers from the server's own permissions of an online player
// (offline players have none); a player is in group G when they have the permission "group.G".
package com.obsavex.stubs.vault;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

final class ServerPermission extends Permission {

    @Override
    public String getName() {
        return "ServerPermissions";
    }

    @Override
    public boolean hasGroupSupport() {
        return true;
    }

    @Override
    public boolean playerHas(String world, String player, String permission) {
        Player online = Bukkit.getPlayerExact(player);
        return online != null && online.hasPermission(permission);
    }

    @Override
    public boolean playerInGroup(String world, String player, String group) {
        return playerHas(world, player, "group." + group);
    }
}
