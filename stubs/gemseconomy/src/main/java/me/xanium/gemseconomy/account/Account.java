// Stand-in for GemsEconomy's me.xanium.gemseconomy.account.Account: one player's balance per currency (starting
// at 0).
package me.xanium.gemseconomy.account;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.xanium.gemseconomy.currency.Currency;

public class Account {

    private final Map<Currency, Double> balances = new ConcurrentHashMap<>();

    public double getBalance(Currency currency) {
        return balances.getOrDefault(currency, 0.0);
    }

    public synchronized boolean deposit(Currency currency, double amount) {
        balances.put(currency, getBalance(currency) + amount);
        return true;
    }

    /** False (and nothing taken) if the balance is less than the amount. */
    public synchronized boolean withdraw(Currency currency, double amount) {
        double balance = getBalance(currency);
        if (balance < amount) return false;
        balances.put(currency, balance - amount);
        return true;
    }
}
