// Stand-in for the BankPlus plug-in: its main class, keeping the banks (`main` from the start, in creation order)
// and each player's balance per bank (by UUID, starting at 0) in memory.
// Console host line: `bank NAME` prints a player's balance in every bank and the total; `bank NAME BANK [AMOUNT]`
// prints / sets the balance in one bank (setting one in a bank that is not there yet creates that bank).
package com.obsavex.stubs.bankplus;

import com.obsavex.stubs.consolehost.ConsoleHost;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.pulsi_.bankplus.account.economy.MultiEconomyManager;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

public class BankPlusStandIn extends JavaPlugin {

    /** Balances by bank name (as created), then by player UUID. */
    private static final Map<String, Map<UUID, BigDecimal>> BANKS = new LinkedHashMap<>();

    static {
        createBank("main");
    }

    /** The bank names, in creation order. */
    public static synchronized List<String> bankNames() {
        return new ArrayList<>(BANKS.keySet());
    }

    /** The name of the bank called that (any case), or null. */
    public static synchronized String findBank(String name) {
        for (String bank : BANKS.keySet()) {
            if (bank.equalsIgnoreCase(name)) return bank;
        }
        return null;
    }

    /** The player's balance in the bank (any case); 0 in a bank that is not there. */
    public static synchronized BigDecimal balance(UUID playerId, String bank) {
        String name = findBank(bank);
        return name == null ? BigDecimal.ZERO : BANKS.get(name).getOrDefault(playerId, BigDecimal.ZERO);
    }

    /** Sets the player's balance in the bank (any case); false if there is no such bank. */
    public static synchronized boolean setBalance(UUID playerId, String bank, BigDecimal balance) {
        String name = findBank(bank);
        if (name == null) return false;
        BANKS.get(name).put(playerId, balance);
        return true;
    }

    private static synchronized String createBank(String name) {
        String existing = findBank(name);
        if (existing != null) return existing;
        BANKS.put(name, new ConcurrentHashMap<>());
        return name;
    }

    @Override
    public void onEnable() {
        if (ConsoleHost.current() == null) return;
        ConsoleHost.registerLine("bank", (host, args) -> {
            if (args.length < 1 || args.length > 3) throw new IllegalArgumentException("usage: bank NAME [BANK [AMOUNT]]");
            OfflinePlayer player = getServer().getOfflinePlayer(args[0]);
            if (args.length == 1) {
                for (String bank : bankNames()) {
                    host.print("[bank " + args[0] + " " + bank + "] " + balance(player.getUniqueId(), bank).toPlainString());
                }
                host.print("[bank " + args[0] + "] total " + MultiEconomyManager.getBankBalance(player).toPlainString());
                return;
            }
            String bank = findBank(args[1]);
            if (args.length == 3) {
                BigDecimal amount;
                try {
                    amount = new BigDecimal(args[2]);
                } catch (NumberFormatException ex) {
                    throw new IllegalArgumentException("amount is not a number: " + args[2]);
                }
                if (bank == null) bank = createBank(args[1]);
                setBalance(player.getUniqueId(), bank, amount);
            }
            if (bank == null) throw new IllegalArgumentException("unknown bank: " + args[1]);
            host.print("[bank " + args[0] + " " + bank + "] " + balance(player.getUniqueId(), bank).toPlainString());
        });
    }
}
