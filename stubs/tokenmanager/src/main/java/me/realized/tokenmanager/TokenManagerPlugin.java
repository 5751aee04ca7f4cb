// Stand-in for the TokenManager plug-in: its main class me.realized.tokenmanager.TokenManagerPlugin. Whole-number
// token balances by key (the player's UUID in online mode, else the player's name; any case), starting at 0, kept
// in memory. Console host line: `tmtokens NAME [AMOUNT]` prints / sets a player's tokens.
package me.realized.tokenmanager;

import com.obsavex.stubs.consolehost.ConsoleHost;

import java.util.Locale;
import java.util.Map;
import java.util.OptionalLong;
import java.util.concurrent.ConcurrentHashMap;

import me.realized.tokenmanager.config.Config;
import me.realized.tokenmanager.data.DataManager;
import me.realized.tokenmanager.util.profile.ProfileUtil;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

public class TokenManagerPlugin extends JavaPlugin {

    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Config configuration = new Config();
    private final DataManager dataManager = new DataManager(this::lookup);

    public Config getConfiguration() {
        return configuration;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    /** Unless silent, the change is logged. */
    public synchronized void addTokens(String key, long amount, boolean silent) {
        long balance = lookup(key).orElse(0L) + amount;
        tokens.put(key.toLowerCase(Locale.ROOT), balance);
        if (!silent) getLogger().info(key + " received " + amount + " tokens (now " + balance + ")");
    }

    /** False (and nothing taken) if the key holds fewer tokens than the amount; unless silent, the change is logged. */
    public synchronized boolean removeTokens(String key, long amount, boolean silent) {
        long balance = lookup(key).orElse(0L);
        if (balance < amount) return false;
        tokens.put(key.toLowerCase(Locale.ROOT), balance - amount);
        if (!silent) getLogger().info(key + " lost " + amount + " tokens (now " + (balance - amount) + ")");
        return true;
    }

    /** The key's tokens, or empty if it has no record. */
    private OptionalLong lookup(String key) {
        Long balance = tokens.get(key.toLowerCase(Locale.ROOT));
        return balance == null ? OptionalLong.empty() : OptionalLong.of(balance);
    }

    @Override
    public void onEnable() {
        if (ConsoleHost.current() == null) return;
        ConsoleHost.registerLine("tmtokens", (host, args) -> {
            if (args.length < 1 || args.length > 2) throw new IllegalArgumentException("usage: tmtokens NAME [AMOUNT]");
            OfflinePlayer player = getServer().getOfflinePlayer(args[0]);
            String onlineMode = configuration.getOnlineMode();
            boolean useUUID = onlineMode.equals("auto") ? ProfileUtil.isOnlineMode() : onlineMode.equals("true");
            String key = useUUID ? player.getUniqueId().toString() : player.getName();
            if (args.length == 2) {
                long amount;
                try {
                    amount = Long.parseLong(args[1]);
                } catch (NumberFormatException ex) {
                    throw new IllegalArgumentException("amount is not a whole number: " + args[1]);
                }
                removeTokens(key, lookup(key).orElse(0L), true);
                addTokens(key, amount, true);
            }
            host.print("[tmtokens " + args[0] + "] " + lookup(key).orElse(0L));
        });
    }
}
