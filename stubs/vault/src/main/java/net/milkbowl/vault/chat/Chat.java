// Stand-in for Vault's chat API: the service a chat plug-in registers.
package net.milkbowl.vault.chat;

public abstract class Chat {
}
