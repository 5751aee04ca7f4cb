/*
 * Passes a player who holds the configured permission; a missing section, player or permission
 * counts as a pass.
 */
package com.obsavex.playerauctions.requirement;

import com.obsavex.playerauctions.gui.common.Requirement;
import com.obsavex.playerauctions.utils.Debug;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class HasPermissionRequirement extends Requirement {

	public HasPermissionRequirement(ConfigurationSection section) {
		super(section);
	}

	@Override
	public boolean check(final Player player) {
		if (section == null || player == null) return true;
		String permission = section.getString("permission");
		if (permission == null || permission.isEmpty()) return true;
		// A result found under the permission string for this player is returned without calling
		// hasPermission.
		Boolean result = getCached(player, permission);
		if (result != null) return result;
		Debug.log("Checking permission: " + permission);
		boolean hasPermission = player.hasPermission(permission);
		Debug.log("Has permission: " + hasPermission);
		Debug.log("Inverted: " + this.inverted);
		// The logged result flips hasPermission when inverted is set, while applyResult is given
		// the raw value.
		Debug.log("Result: " + (hasPermission != this.inverted));
		return applyResult(permission, hasPermission, player);
	}
}
