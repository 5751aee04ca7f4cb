// Stand-in for the BeastTokens plug-in: its main class. The balances live in BeastTokensAPI's tokens manager.
// Console host line: `beasttokens NAME [AMOUNT]` prints / sets a player's tokens.
package com.obsavex.stubs.beasttokens;

import com.obsavex.stubs.consolehost.ConsoleHost;

import me.mraxetv.beasttokens.BeastTokensAPI;
import me.mraxetv.beasttokens.api.handlers.TokensManager;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

public class BeastTokensStandIn extends JavaPlugin {

    @Override
    public void onEnable() {
        if (ConsoleHost.current() == null) return;
        ConsoleHost.registerLine("beasttokens", (host, args) -> {
            if (args.length < 1 || args.length > 2) throw new IllegalArgumentException("usage: beasttokens NAME [AMOUNT]");
            TokensManager manager = BeastTokensAPI.getTokensManager();
            OfflinePlayer player = getServer().getOfflinePlayer(args[0]);
            if (args.length == 2) {
                double amount;
                try {
                    amount = Double.parseDouble(args[1]);
                } catch (NumberFormatException ex) {
                    throw new IllegalArgumentException("amount is not a number: " + args[1]);
                }
                // Set through the manager's own calls: take everything, then give the new amount.
                manager.removeTokens(player, manager.getTokens(player));
                manager.addTokens(player, amount);
            }
            host.print("[beasttokens " + args[0] + "] " + manager.getTokens(player));
        });
    }
}
