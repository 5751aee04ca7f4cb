/*
 * Passes a player whose balance, as reported by the economy hook, covers the configured amount.
 */
package com.obsavex.playerauctions.requirement;

import com.obsavex.playerauctions.gui.common.Requirement;
import com.obsavex.playerauctions.hook.provider.EconomyHook;
import com.obsavex.playerauctions.utils.Debug;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class MoneyRequirement extends Requirement {

	public MoneyRequirement(ConfigurationSection section) {
		super(section);
	}

	@Override
	public boolean check(final Player player) {
		if (this.section == null || player == null) return true;
		double amount = this.section.getDouble("amount", -1);
		// -1 is the default for a missing amount, so a missing amount, like an absent economy,
		// counts as a pass.
		if (amount == -1 || !EconomyHook.hasEconomy()) return true;
		// The cache key is the amount written as a double, e.g. an amount of 100 gives "100.0".
		Boolean result = getCached(player, String.valueOf(amount));
		if (result != null) return result;
		Debug.log("Checking money: " + amount);
		boolean hasMoney = EconomyHook.economy.has(player, amount);
		Debug.log("Has money: " + hasMoney);
		Debug.log("Inverted: " + this.inverted);
		Debug.log("Result: " + (hasMoney != this.inverted));

		return applyResult(String.valueOf(amount), hasMoney, player);
	}
}
