/*
 * Looks up Vault's permission, economy and chat services in the Bukkit services manager and stores
 * each provider in a public static field that the rest of the plugin reads. Availability and
 * enablement both come down to whether a plugin named "Vault" is loaded. register fills the
 * fields, and the has* checks report which of them it found. A field stays null when no provider
 * was registered for its service, so callers should test it with the matching has* method before
 * use.
 */
package com.obsavex.playerauctions.commands.hooks;

import com.obsavex.playerauctions.DatabaseManager;
import com.obsavex.playerauctions.commands2.Integration;
import com.obsavex.playerauctions.utils.Debug;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

public class EconomyHook extends Integration {

    public static Permission permission;
    public static Economy economy;
    public static Chat chat;

    /**
     * Passes the DatabaseManager singleton as the owning plugin and no target, because the hook
     * only fills static fields.
     */
    public EconomyHook() {
        super(DatabaseManager.getInstance(), null);
    }

    @Override
    public boolean isAvailable() {
        return isVaultPresent();
    }

    public static boolean isVaultPresent() {
        return Bukkit.getPluginManager().getPlugin("Vault") != null;
    }

    @Override
    public boolean isEnabled() {
        return isAvailable();
    }

    public static boolean hasPermission() {
        return permission != null;
    }


    public static boolean hasEconomy() {
        return economy != null;
    }

    public static boolean hasChat() {
        return chat != null;
    }

    @Override
    public void register() {

        RegisteredServiceProvider<net.milkbowl.vault.permission.Permission> permProvider =
                Bukkit.getServer().getServicesManager().getRegistration(net.milkbowl.vault.permission.Permission.class);
        // getRegistration gives null when no plugin offers the service; the static field then
        // keeps whatever it held before, and the log line below is skipped.
        if (permProvider != null)
            permission = permProvider.getProvider();

        if (permission != null)
            Debug.logInfo("Permissions plugin found! (" + permission.getName() + ")");

        RegisteredServiceProvider<Economy> economyProvider =
                Bukkit.getServer().getServicesManager().getRegistration(Economy.class);
        if (economyProvider != null)
            economy = economyProvider.getProvider();

        if (economy != null)
            Debug.logInfo("Economy plugin found! (" + economy.getName() + ")");

        RegisteredServiceProvider<Chat> chatProvider =
                Bukkit.getServer().getServicesManager().getRegistration(Chat.class);
        if (chatProvider != null)
            chat = chatProvider.getProvider();

        if (chat != null)
            Debug.logInfo("Chat plugin found! (" + chat.getName() + ")");
    }
}
