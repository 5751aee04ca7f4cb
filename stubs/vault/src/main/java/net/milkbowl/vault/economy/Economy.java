// Stand-in for Vault's economy API: the service an economy plug-in registers.
package net.milkbowl.vault.economy;

public interface Economy {
}
