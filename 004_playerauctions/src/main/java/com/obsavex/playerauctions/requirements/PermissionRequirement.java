/*
 * A requirement that passes when the player holds the permission named by the section's
 * "permission" key. A missing section, a null player, or a missing or empty permission all count
 * as satisfied. Results are looked up and stored through the base class cache, keyed by player and
 * permission string.
 */
package com.obsavex.playerauctions.requirements;

import com.obsavex.playerauctions.menu.core.Requirement;
import com.obsavex.playerauctions.utils.MessageUtils;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class PermissionRequirement extends Requirement {

    public PermissionRequirement(ConfigurationSection section) {
        super(section);
    }

    @Override
    public boolean isSatisfied(Player player) {
        if (this.section == null || player == null) return true;

        String permission = this.section.getString("permission");
        if (permission == null || permission.isEmpty()) return true;

        // A cached answer for this player and permission is returned without checking the
        // permission again.
        Boolean cachedResult = getCachedResult(player, permission);
        if (cachedResult != null) return cachedResult;

        MessageUtils.logMinor("Checking permission: " + permission);

        boolean hasPermission = player.hasPermission(permission);
        MessageUtils.logMinor("Has permission: " + hasPermission);
        MessageUtils.logMinor("Inverted: " + inverted);
        MessageUtils.logMinor("Result: " + (hasPermission != inverted));

        // The raw permission check, not the inverted value, is passed to cacheResult, and whatever
        // cacheResult returns becomes the answer.
        return super.cacheResult(permission, hasPermission, player);
    }

}
