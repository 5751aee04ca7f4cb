// Stand-in for Vault's permission API: the service a permission plug-in registers.
package net.milkbowl.vault.permission;

public abstract class Permission {

    public abstract String getName();

    public abstract boolean hasGroupSupport();

    public abstract boolean playerHas(String world, String player, String permission);

    public abstract boolean playerInGroup(String world, String player, String group);
}
