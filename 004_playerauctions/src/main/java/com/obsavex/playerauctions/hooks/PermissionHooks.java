package com.obsavex.playerauctions.hooks;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;

/**
 * The Vault permission service, filled in by the Vault expansion when a permission plug-in
 * provides one.
 */
public final class PermissionHooks {

    public static Permission permission = null;

    private PermissionHooks() {
    }

    /**
     * True when Vault is installed.
     */
    public static boolean isEnabled() {
        return Bukkit.getPluginManager().getPlugin("Vault") != null;
    }

    /**
     * True when a permission plug-in provides the Vault permission service.
     */
    public static boolean isPermissionEnabled() {
        return permission != null;
    }
}
