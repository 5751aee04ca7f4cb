// Stand-in for an economy plug-in behind Vault: balances by player name (any case), starting at 0, kept in memory.
package com.obsavex.stubs.vault;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;

final class MemoryEconomy implements Economy {

    private final Map<String, Double> balances = new ConcurrentHashMap<>();

    @Override
    public String getName() {
        return "MemoryEconomy";
    }

    @Override
    public double getBalance(String playerName) {
        return balances.getOrDefault(key(playerName), 0.0);
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return getBalance(player.getName());
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return getBalance(player) >= amount;
    }

    @Override
    public synchronized EconomyResponse depositPlayer(String playerName, double amount) {
        if (amount < 0) return failure(amount, playerName, "Cannot deposit negative funds");
        double balance = getBalance(playerName) + amount;
        balances.put(key(playerName), balance);
        return new EconomyResponse(amount, balance, EconomyResponse.ResponseType.SUCCESS, null);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        return depositPlayer(player.getName(), amount);
    }

    @Override
    public synchronized EconomyResponse withdrawPlayer(String playerName, double amount) {
        if (amount < 0) return failure(amount, playerName, "Cannot withdraw negative funds");
        double balance = getBalance(playerName);
        if (balance < amount) return failure(amount, playerName, "Insufficient funds");
        balances.put(key(playerName), balance - amount);
        return new EconomyResponse(amount, balance - amount, EconomyResponse.ResponseType.SUCCESS, null);
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        return withdrawPlayer(player.getName(), amount);
    }

    void setBalance(String playerName, double balance) {
        balances.put(key(playerName), balance);
    }

    private EconomyResponse failure(double amount, String playerName, String message) {
        return new EconomyResponse(amount, getBalance(playerName), EconomyResponse.ResponseType.FAILURE, message);
    }

    private static String key(String playerName) {
        return playerName.toLowerCase(Locale.ROOT);
    }
}
