// Stand-in for the GemsEconomy plug-in: its main class me.xanium.gemseconomy.GemsEconomy, holding the currency and
// account managers (in memory). Console host line: `gems NAME [AMOUNT]` prints / sets a player's balance in the
// default currency.
package me.xanium.gemseconomy;

import com.obsavex.stubs.consolehost.ConsoleHost;

import me.xanium.gemseconomy.account.Account;
import me.xanium.gemseconomy.account.AccountManager;
import me.xanium.gemseconomy.currency.Currency;
import me.xanium.gemseconomy.currency.CurrencyManager;

import org.bukkit.plugin.java.JavaPlugin;

public class GemsEconomy extends JavaPlugin {

    private final CurrencyManager currencyManager = new CurrencyManager();
    private final AccountManager accountManager = new AccountManager();

    public CurrencyManager getCurrencyManager() {
        return currencyManager;
    }

    public AccountManager getAccountManager() {
        return accountManager;
    }

    @Override
    public void onEnable() {
        if (ConsoleHost.current() == null) return;
        ConsoleHost.registerLine("gems", (host, args) -> {
            if (args.length < 1 || args.length > 2) throw new IllegalArgumentException("usage: gems NAME [AMOUNT]");
            Account account = accountManager.getAccount(getServer().getOfflinePlayer(args[0]).getUniqueId());
            Currency currency = currencyManager.getDefaultCurrency();
            if (args.length == 2) {
                double amount;
                try {
                    amount = Double.parseDouble(args[1]);
                } catch (NumberFormatException ex) {
                    throw new IllegalArgumentException("amount is not a number: " + args[1]);
                }
                account.withdraw(currency, account.getBalance(currency));
                account.deposit(currency, amount);
            }
            host.print("[gems " + args[0] + "] " + account.getBalance(currency));
        });
    }
}
