/*
 * Passes a player whose Vault economy balance covers the configured amount, using the base class's
 * per-player cache. Without a section, player, amount or economy the check passes. The amount's
 * string form, such as "100.0", is the cache key for economy.has.
 */
package com.obsavex.playerauctions.requirements;

import com.obsavex.playerauctions.core.AuctionPlugin;
import com.obsavex.playerauctions.menu.core.Requirement;
import com.obsavex.playerauctions.utils.MessageUtils;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class MoneyRequirement extends Requirement {

    public MoneyRequirement(ConfigurationSection section) {
        super(section);
    }

    @Override
    public boolean isSatisfied(Player player) {
        if (this.section == null || player == null) return true;
        double amount = this.section.getDouble("amount", -1);
        Economy economy = AuctionPlugin.getImplementation().getExpansionRegistry().getVaultExpansionEconomy();
        // -1 is the default when amount is absent, so configuring exactly -1 also turns the check
        // off.
        if (amount == -1 || economy == null) return true;

        Boolean result = this.getCachedResult(player, String.valueOf(amount));
        if (result != null) return result;

        MessageUtils.logMinor("Checking money: " + amount);
        boolean hasMoney = economy.has(player, amount);
        MessageUtils.logMinor("Has money: " + hasMoney);
        MessageUtils.logMinor("Inverted: " + this.inverted);
        MessageUtils.logMinor("Result: " + (hasMoney != this.inverted));

        return this.cacheResult(String.valueOf(amount), hasMoney, player);
    }
}
