// Stand-in for RivalHarvesterHoes' economy: amounts by player (by UUID, starting at 0), kept in memory.
package me.rivaldev.harvesterhoes.economy;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;

public class EconomyManager {

    private final Map<UUID, Double> amounts = new ConcurrentHashMap<>();

    public double getEconomyAmount(OfflinePlayer player) {
        return amounts.getOrDefault(player.getUniqueId(), 0.0);
    }

    public synchronized void giveEconomyAmount(OfflinePlayer player, double amount) {
        amounts.put(player.getUniqueId(), getEconomyAmount(player) + amount);
    }

    /** False (and nothing taken) if the player holds less than the amount. */
    public synchronized boolean removeEconomyAmount(OfflinePlayer player, double amount) {
        double balance = getEconomyAmount(player);
        if (balance < amount) return false;
        amounts.put(player.getUniqueId(), balance - amount);
        return true;
    }
}
