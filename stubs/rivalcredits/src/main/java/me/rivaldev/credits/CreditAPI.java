// Stand-in for the RivalCredits API: me.rivaldev.credits.CreditAPI, credit balances by player (by UUID, starting
// at 0), kept in memory.
package me.rivaldev.credits;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;

public final class CreditAPI {

    private static final CreditAPI INSTANCE = new CreditAPI();

    private final Map<UUID, Double> credits = new ConcurrentHashMap<>();

    private CreditAPI() {
    }

    public static CreditAPI getInstance() {
        return INSTANCE;
    }

    public double getCredits(OfflinePlayer player) {
        return credits.getOrDefault(player.getUniqueId(), 0.0);
    }

    public synchronized void addCredits(OfflinePlayer player, double amount) {
        credits.put(player.getUniqueId(), getCredits(player) + amount);
    }

    /** False (and nothing taken) if the player holds fewer credits than the amount. */
    public synchronized boolean removeCredits(OfflinePlayer player, double amount) {
        double balance = getCredits(player);
        if (balance < amount) return false;
        credits.put(player.getUniqueId(), balance - amount);
        return true;
    }
}
