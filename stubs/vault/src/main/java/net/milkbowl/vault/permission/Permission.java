// Stand-in for Vault's permission API: the service a permission plug-in registers.
package net.milkbowl.vault.permission;

public abstract class Permission {
}
