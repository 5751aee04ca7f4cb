// Stand-in for the BeastTokens API: me.mraxetv.beasttokens.api.handlers.TokensManager, token balances by player
// (by UUID, starting at 0), kept in memory.
package me.mraxetv.beasttokens.api.handlers;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;

public class TokensManager {

    private final Map<UUID, Double> tokens = new ConcurrentHashMap<>();

    public double getTokens(OfflinePlayer player) {
        return tokens.getOrDefault(player.getUniqueId(), 0.0);
    }

    public synchronized void addTokens(OfflinePlayer player, double amount) {
        tokens.put(player.getUniqueId(), getTokens(player) + amount);
    }

    /** False (and nothing taken) if the player holds fewer tokens than the amount. */
    public synchronized boolean removeTokens(OfflinePlayer player, double amount) {
        double balance = getTokens(player);
        if (balance < amount) return false;
        tokens.put(player.getUniqueId(), balance - amount);
        return true;
    }
}
