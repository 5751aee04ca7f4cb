// Stand-in for the RivalHarvesterHoes plug-in: its main class me.rivaldev.harvesterhoes.Main, holding the economy
// (in memory). Console host line: `essence NAME [AMOUNT]` prints / sets a player's economy amount.
package me.rivaldev.harvesterhoes;

import com.obsavex.stubs.consolehost.ConsoleHost;

import me.rivaldev.harvesterhoes.economy.EconomyManager;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {

    private final EconomyManager economy = new EconomyManager();

    public EconomyManager getEconomy() {
        return economy;
    }

    @Override
    public void onEnable() {
        if (ConsoleHost.current() == null) return;
        ConsoleHost.registerLine("essence", (host, args) -> {
            if (args.length < 1 || args.length > 2) throw new IllegalArgumentException("usage: essence NAME [AMOUNT]");
            OfflinePlayer player = getServer().getOfflinePlayer(args[0]);
            if (args.length == 2) {
                double amount;
                try {
                    amount = Double.parseDouble(args[1]);
                } catch (NumberFormatException ex) {
                    throw new IllegalArgumentException("amount is not a number: " + args[1]);
                }
                economy.removeEconomyAmount(player, economy.getEconomyAmount(player));
                economy.giveEconomyAmount(player, amount);
            }
            host.print("[essence " + args[0] + "] " + economy.getEconomyAmount(player));
        });
    }
}
