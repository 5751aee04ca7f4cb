package com.obsavex.playerauctions.expansions;

import com.obsavex.playerauctions.api.expansion.PluginExpansion;
import com.obsavex.playerauctions.hooks.PermissionHooks;
import com.obsavex.playerauctions.utils.MessageUtils;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * The link with Vault. Enabled when Vault is installed; its economy, chat and permission services
 * are looked up on load, and each stays null when no plug-in provides it.
 */
public class VaultExpansion extends PluginExpansion {

    public static Economy economy = null;
    public static Chat chat = null;

    public static boolean hasChat() {
        return chat != null;
    }

    @Override
    public boolean isEnabled() {
        return Bukkit.getPluginManager().getPlugin("Vault") != null;
    }

    @Override
    public String getName() {
        return "Vault";
    }

    @Override
    public void onLoad() {
        if (!this.isEnabled()) return;
        economy = provider(Economy.class);
        if (economy != null) {
            MessageUtils.logInfo("Economy plugin found! (" + economy.getName() + ")");
        }
        chat = provider(Chat.class);
        if (chat != null) {
            MessageUtils.logInfo("Chat plugin found! (" + chat.getName() + ")");
        }
        PermissionHooks.permission = provider(Permission.class);
        if (PermissionHooks.permission != null) {
            MessageUtils.logInfo("Permissions plugin found! (" + PermissionHooks.permission.getName() + ")");
        }
    }

    @Override
    public void onUnload() {
        economy = null;
        chat = null;
        PermissionHooks.permission = null;
    }

    private static <T> T provider(Class<T> service) {
        RegisteredServiceProvider<T> registration = Bukkit.getServer().getServicesManager().getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }
}
