/*
 * Minimal contract that PlayerAuctionsAPI implements: expansion registry access, sending a message
 * to a sender, building an item from a config section with an ignoreAmount flag, and the owning
 * plugin.
 */
package com.obsavex.playerauctions.api;

import com.obsavex.playerauctions.api.expansion.ExpansionRegistry;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

public interface PluginAPI {

    ExpansionRegistry getExpansionRegistry();

    void sendMessage(CommandSender sender, String message);

    ItemStack createConfigItem(ConfigurationSection section, boolean ignoreAmount);

    OlziePluginAPI getPlugin();
}
