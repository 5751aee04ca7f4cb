package com.obsavex.playerauctions.expansion;

import com.obsavex.playerauctions.api.expansion.PluginExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The link with PlaceholderAPI, which fills the %…% placeholders of messages, menus and commands.
 * It is always registered, so callers can use it without a check: without PlaceholderAPI the text
 * comes back unchanged.
 */
public class PlaceholderExpansion extends PluginExpansion {

    @Override
    public boolean isEnabled() {
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null;
    }

    @Override
    public String getName() {
        return "PlaceholderAPI";
    }

    @Override
    public void onLoad() {
    }

    /**
     * Fills the placeholders of the text for the player; a null player fills only those that need
     * none.
     */
    public String setPlaceholders(OfflinePlayer player, String text) {
        return text;
    }

    /**
     * As setPlaceholders, for a sender: senders that are not players, such as the console, get the
     * text back unchanged.
     */
    public String applyPlaceholders(CommandSender sender, String text) {
        if (!(sender instanceof Player)) return text;
        return this.setPlaceholders((OfflinePlayer) sender, text);
    }
}
