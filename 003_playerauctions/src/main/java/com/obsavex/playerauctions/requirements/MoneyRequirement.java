package com.obsavex.playerauctions.requirements;

import com.obsavex.playerauctions.gui.base.Requirement;
import com.obsavex.playerauctions.integration.hooks.VaultHook;
import com.obsavex.playerauctions.utils.PluginLogger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class MoneyRequirement extends Requirement {

    public MoneyRequirement(ConfigurationSection section) {
        super(section);
    }

    @Override
    public boolean check(Player player) {
        if (this.section == null || player == null) return true;
        // -1 marks an unset amount; together with a missing economy it makes the requirement pass.
        double amount = this.section.getDouble("amount", -1);
        if (amount == -1 || !VaultHook.hasEconomy()) return true;

        // The cache key is the amount as text, e.g. 100.0 becomes "100.0".
        Boolean result = this.getCachedResult(player, String.valueOf(amount));
        if (result != null) return result;

        PluginLogger.debug("Checking money: " + amount);
        boolean hasMoney = VaultHook.economy.has(player, amount);
        PluginLogger.debug("Has money: " + hasMoney);
        PluginLogger.debug("Inverted: " + this.inverted);
        PluginLogger.debug("Result: " + (hasMoney != this.inverted));

        return this.handleResult(String.valueOf(amount), hasMoney, player);
    }
}
