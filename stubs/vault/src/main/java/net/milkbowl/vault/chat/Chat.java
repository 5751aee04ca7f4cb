// Stand-in for Vault's chat API: the service a chat plug-in registers.
package net.milkbowl.vault.chat;

public abstract class Chat {

    public abstract String getName();

    public abstract String getPlayerPrefix(String world, String player);

    public abstract String getPlayerSuffix(String world, String player);
}
