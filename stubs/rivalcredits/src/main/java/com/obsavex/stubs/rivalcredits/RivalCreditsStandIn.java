// Stand-in for the RivalCredits plug-in: its main class. The balances live in CreditAPI.
// Console host line: `credits NAME [AMOUNT]` prints / sets a player's credits.
package com.obsavex.stubs.rivalcredits;

import com.obsavex.stubs.consolehost.ConsoleHost;

import me.rivaldev.credits.CreditAPI;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

public class RivalCreditsStandIn extends JavaPlugin {

    @Override
    public void onEnable() {
        if (ConsoleHost.current() == null) return;
        ConsoleHost.registerLine("credits", (host, args) -> {
            if (args.length < 1 || args.length > 2) throw new IllegalArgumentException("usage: credits NAME [AMOUNT]");
            CreditAPI api = CreditAPI.getInstance();
            OfflinePlayer player = getServer().getOfflinePlayer(args[0]);
            if (args.length == 2) {
                double amount;
                try {
                    amount = Double.parseDouble(args[1]);
                } catch (NumberFormatException ex) {
                    throw new IllegalArgumentException("amount is not a number: " + args[1]);
                }
                api.removeCredits(player, api.getCredits(player));
                api.addCredits(player, amount);
            }
            host.print("[credits " + args[0] + "] " + api.getCredits(player));
        });
    }
}
