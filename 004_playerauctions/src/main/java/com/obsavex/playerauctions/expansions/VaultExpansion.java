/*
 * Looks up Vault's permission, economy and chat services through Bukkit's services manager and
 * keeps them in static fields, so other code reaches them without an instance of this expansion.
 * The has* methods let callers test each service before using it. isEnabled checks only that a
 * plugin named Vault is installed, and each service is logged by its provider's name when found.
 */
package com.obsavex.playerauctions.expansions;

import com.obsavex.playerauctions.api.expansion.PluginExpansion;
import com.obsavex.playerauctions.utils.MessageUtils;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

public class VaultExpansion extends PluginExpansion {

    @Override
    public boolean isEnabled() {
        // Installation check only; onLoad still finds whichever services are registered.
        return Bukkit.getPluginManager().getPlugin("Vault") != null;
    }

    /**
     * Each stays null until enable finds a registered provider; the has* checks report that.
     */
    public static Permission permission = null;
    public static Economy economy = null;
    public static Chat chat = null;

    public static boolean hasPermissionProvider() {
        // True once the permission lookup has stored a provider; the economy and chat checks work
        // the same way.
        if ((permission == null)) return false;
        return true;
    }

    public static boolean hasEconomy() {
        if ((economy == null)) return false;
        return true;
    }

    public static boolean hasChat() {
        if ((chat == null)) return false;
        return true;
    }

    @Override
    public String getName() {
        return "Vault";
    }

    @Override
    public void onLoad() {
        // Each Vault service is looked up separately, so any of the three may be missing on its
        // own.
        RegisteredServiceProvider<net.milkbowl.vault.permission.Permission> permissionProvider = Bukkit.getServer().getServicesManager().getRegistration(Permission.class);
        if (permissionProvider != null) {
            // getRegistration gives the highest-priority registration, so with several providers
            // this one is used.
            permission = permissionProvider.getProvider();
        }
        // Because the fields are static and not reset here, one left from an earlier load is kept
        // and logged again when no provider is found now.
        if (permission != null) {
            MessageUtils.logInfo("Permissions plugin found! (" + permission.getName() + ")");
        }

        RegisteredServiceProvider<Economy> economyProvider = Bukkit.getServer().getServicesManager().getRegistration(Economy.class);
        if (economyProvider != null) {
            economy = economyProvider.getProvider();
        }
        if (economy != null) {
            MessageUtils.logInfo("Economy plugin found! (" + economy.getName() + ")");
        }

        RegisteredServiceProvider<Chat> chatProvider = Bukkit.getServer().getServicesManager().getRegistration(Chat.class);
        if (chatProvider != null) {
            chat = chatProvider.getProvider();
        }
        if (chat != null) {
            MessageUtils.logInfo("Chat plugin found! (" + chat.getName() + ")");
        }
    }

}
