// Stand-in for the CoinsEngine plug-in: its main class. The users and currencies live behind CoinsEngineAPI.
// Console host line: `coins NAME CURRENCY [AMOUNT]` prints / sets a player's balance in a currency (setting one in
// a currency id that is not there yet registers that currency).
package com.obsavex.stubs.coinsengine;

import com.obsavex.stubs.consolehost.ConsoleHost;

import org.bukkit.plugin.java.JavaPlugin;

import su.nightexpress.coinsengine.api.CoinsEngineAPI;
import su.nightexpress.coinsengine.api.currency.Currency;
import su.nightexpress.coinsengine.data.impl.CoinsUser;

public class CoinsEngineStandIn extends JavaPlugin {

    @Override
    public void onEnable() {
        if (ConsoleHost.current() == null) return;
        ConsoleHost.registerLine("coins", (host, args) -> {
            if (args.length < 2 || args.length > 3) throw new IllegalArgumentException("usage: coins NAME CURRENCY [AMOUNT]");
            Currency currency = CoinsEngineAPI.getCurrency(args[1]);
            if (args.length == 3) {
                double amount;
                try {
                    amount = Double.parseDouble(args[2]);
                } catch (NumberFormatException ex) {
                    throw new IllegalArgumentException("amount is not a number: " + args[2]);
                }
                if (currency == null) currency = CoinsEngineAPI.getCurrencyManager().createCurrency(args[1]);
                CoinsUser user = CoinsEngineAPI.getUserDataAsync(getServer().getOfflinePlayer(args[0]).getUniqueId()).join();
                user.removeBalance(currency, user.getBalance(currency));
                user.addBalance(currency, amount);
                CoinsEngineAPI.getUserManager().saveAsync(user);
            }
            if (currency == null) throw new IllegalArgumentException("unknown currency: " + args[1]);
            CoinsUser user = CoinsEngineAPI.getUserData(getServer().getOfflinePlayer(args[0]).getUniqueId());
            host.print("[coins " + args[0] + " " + currency.getId() + "] " + (user == null ? 0.0 : user.getBalance(currency)));
        });
    }
}
