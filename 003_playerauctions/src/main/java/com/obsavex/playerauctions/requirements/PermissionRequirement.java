/*
 * Passes a player who holds the configured permission node, subject to the base class's inversion
 * and per-player cache. A missing section, player or permission always passes. Otherwise a cached
 * answer is returned before player.hasPermission is asked, and handleResult records the outcome
 * under the permission string.
 */
package com.obsavex.playerauctions.requirements;

import com.obsavex.playerauctions.gui.base.Requirement;
import com.obsavex.playerauctions.utils.PluginLogger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class PermissionRequirement extends Requirement {

    public PermissionRequirement(ConfigurationSection section) {
        super(section);
    }

    @Override
    public boolean check(Player player) {
        if (this.section == null || player == null) return true;
        String permission = this.section.getString("permission");
        if (permission == null || permission.isEmpty()) return true;

        Boolean result = this.getCachedResult(player, permission);
        if (result != null) return result;

        PluginLogger.debug("Checking permission: " + permission);
        boolean hasPermission = player.hasPermission(permission);
        PluginLogger.debug("Has permission: " + hasPermission);
        PluginLogger.debug("Inverted: " + this.inverted);
        PluginLogger.debug("Result: " + (hasPermission != this.inverted));

        return this.handleResult(permission, hasPermission, player);
    }
}
