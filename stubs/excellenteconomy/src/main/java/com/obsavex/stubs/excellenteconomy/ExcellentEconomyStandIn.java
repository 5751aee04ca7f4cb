// Stand-in for the ExcellentEconomy plug-in: its main class, which registers the economy service.
// Console host line: `excellent NAME CURRENCY [AMOUNT]` prints / sets a player's balance in a currency (setting one
// in a currency id that is not there yet registers that currency).
package com.obsavex.stubs.excellenteconomy;

import com.obsavex.stubs.consolehost.ConsoleHost;

import java.util.UUID;

import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import su.nightexpress.excellenteconomy.api.ExcellentEconomyAPI;
import su.nightexpress.excellenteconomy.api.currency.ExcellentCurrency;

public class ExcellentEconomyStandIn extends JavaPlugin {

    private final MemoryExcellentEconomy economy = new MemoryExcellentEconomy();

    @Override
    public void onLoad() {
        // Registered on load, so plug-ins that look the service up while loading or enabling find it.
        getServer().getServicesManager().register(ExcellentEconomyAPI.class, economy, this, ServicePriority.Normal);
    }

    @Override
    public void onEnable() {
        if (ConsoleHost.current() == null) return;
        ConsoleHost.registerLine("excellent", (host, args) -> {
            if (args.length < 2 || args.length > 3) throw new IllegalArgumentException("usage: excellent NAME CURRENCY [AMOUNT]");
            UUID playerId = getServer().getOfflinePlayer(args[0]).getUniqueId();
            ExcellentCurrency currency = economy.getCurrency(args[1]);
            if (args.length == 3) {
                double amount;
                try {
                    amount = Double.parseDouble(args[2]);
                } catch (NumberFormatException ex) {
                    throw new IllegalArgumentException("amount is not a number: " + args[2]);
                }
                if (currency == null) currency = economy.createCurrency(args[1]);
                economy.setBalance(playerId, currency, amount);
            }
            if (currency == null) throw new IllegalArgumentException("unknown currency: " + args[1]);
            host.print("[excellent " + args[0] + " " + currency.getId() + "] " + economy.getBalance(playerId, currency));
        });
    }
}
