/*
 * Passes when the configured input and output strings are equal after placeholder expansion; a
 * missing or empty side counts as a pass.
 */
package com.obsavex.playerauctions.requirement;

import com.obsavex.playerauctions.gui.common.Requirement;
import com.obsavex.playerauctions.placeholder.PlayerPlaceholders;
import com.obsavex.playerauctions.hook.provider.PlaceholderParser;
import com.obsavex.playerauctions.utils.Debug;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class StringEqualsRequirement extends Requirement {

	public StringEqualsRequirement(ConfigurationSection section) {
		super(section);
	}

	@Override
	public boolean check(final Player player) {
		// The one-argument form supplies the player's own placeholders.
		return check(player, new PlayerPlaceholders((OfflinePlayer) player));
	}

	@Override
	public boolean check(final Player player, final Object object) {
		if (section == null || player == null) return true;
		PlayerPlaceholders placeholders = null;
		// Any other object leaves placeholders null, so both strings are compared exactly as
		// written in config.
		if (object instanceof PlayerPlaceholders) {
			placeholders = (PlayerPlaceholders) object;
		}
		String input = section.getString("input");
		if (placeholders != null && input != null) {
			// The plugin's own placeholders are replaced first, then the result goes through
			// PlaceholderParser.
			input = new PlaceholderParser().parse((OfflinePlayer) player, placeholders.parse(input));
		}
		if (input == null || input.isEmpty()) return true;
		String output = section.getString("output");
		if (placeholders != null && output != null) {
			output = new PlaceholderParser().parse((OfflinePlayer) player, placeholders.parse(output));
		}
		if (output == null || output.isEmpty()) return true;
		// The key holds the expanded strings, so each distinct pair is cached separately; e.g. an
		// input and an output that both expand to "vip" are cached under "vip:vip".
		Boolean result = getCached(player, input + ":" + output);
		if (result != null) return result;
		Debug.log("Checking input: " + input);
		boolean hasPermission = input.equals(output);
		Debug.log("String equals: " + hasPermission);
		Debug.log("Inverted: " + this.inverted);
		Debug.log("Result: " + (hasPermission != this.inverted));
		return applyResult((input + ":" + output), hasPermission, player);
	}
}
