// Stand-in for the Vault plug-in together with the plug-ins that usually provide its services: an in-memory
// economy, a permission service over the server's own permissions, and chat prefixes/suffixes.
// Console host lines: `money NAME [AMOUNT]` prints / sets a balance, `prefix NAME [TEXT]` and `suffix NAME [TEXT]`
// set (or clear) a chat prefix / suffix.
package com.obsavex.stubs.vault;

import com.obsavex.stubs.consolehost.ConsoleHost;

import java.util.Arrays;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class VaultStandIn extends JavaPlugin {

    private final MemoryEconomy economy = new MemoryEconomy();
    private final MemoryChat chat = new MemoryChat();

    @Override
    public void onLoad() {
        // Registered on load, so plug-ins that look the services up while loading find them.
        getServer().getServicesManager().register(Economy.class, economy, this, ServicePriority.Normal);
        getServer().getServicesManager().register(Permission.class, new ServerPermission(), this, ServicePriority.Normal);
        getServer().getServicesManager().register(Chat.class, chat, this, ServicePriority.Normal);
    }

    @Override
    public void onEnable() {
        if (ConsoleHost.current() == null) return;
        ConsoleHost.registerLine("money", (host, args) -> {
            if (args.length < 1 || args.length > 2) throw new IllegalArgumentException("usage: money NAME [AMOUNT]");
            if (args.length == 2) {
                try {
                    economy.setBalance(args[0], Double.parseDouble(args[1]));
                } catch (NumberFormatException ex) {
                    throw new IllegalArgumentException("amount is not a number: " + args[1]);
                }
            }
            host.print("[money " + args[0] + "] " + economy.getBalance(args[0]));
        });
        ConsoleHost.registerLine("prefix", (host, args) -> setChat(args, "prefix", true));
        ConsoleHost.registerLine("suffix", (host, args) -> setChat(args, "suffix", false));
    }

    private void setChat(String[] args, String keyword, boolean prefix) {
        if (args.length < 1) throw new IllegalArgumentException("usage: " + keyword + " NAME [TEXT]");
        String text = args.length == 1 ? null : String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        chat.set(args[0], text, prefix);
    }
}
