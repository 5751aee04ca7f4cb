// Stand-in for CoinsEngine's user data: su.nightexpress.coinsengine.data.impl.CoinsUser, one player's balance per
// currency (starting at 0).
package su.nightexpress.coinsengine.data.impl;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import su.nightexpress.coinsengine.api.currency.Currency;

public class CoinsUser {

    private final UUID id;
    /** By currency id. */
    private final Map<String, Double> balances = new ConcurrentHashMap<>();

    public CoinsUser(UUID id) {
        this.id = id;
    }

    public UUID getId() {
        return id;
    }

    public double getBalance(Currency currency) {
        return balances.getOrDefault(currency.getId(), 0.0);
    }

    public synchronized void addBalance(Currency currency, double amount) {
        balances.put(currency.getId(), getBalance(currency) + amount);
    }

    /** False (and nothing taken) if the balance is less than the amount. */
    public synchronized boolean removeBalance(Currency currency, double amount) {
        double balance = getBalance(currency);
        if (balance < amount) return false;
        balances.put(currency.getId(), balance - amount);
        return true;
    }
}
