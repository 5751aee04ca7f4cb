package com.obsavex.playerauctions.expansion;

import com.obsavex.playerauctions.api.expansion.PluginExpansion;
import com.obsavex.playerauctions.utils.MessageUtils;
import com.obsavex.playerauctions.utils.color.ColorFormatter;

import java.util.function.BiFunction;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The link with PlaceholderAPI, which fills the %…% placeholders of messages, menus and commands.
 * It is always registered, so callers can use it without a check: without PlaceholderAPI the text
 * comes back unchanged. A subclass that sets placeholderResolver also answers its own
 * %identifier_params% placeholders (see PlayerPlaceholders).
 */
public class PlaceholderExpansion extends PluginExpansion {

    protected String author;
    protected String identifier;

    protected BiFunction<Player, String, String> placeholderResolver;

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
        if (this.placeholderResolver == null || !this.isEnabled()) {
            return;
        }
        MessageUtils.logInfo("Found PlaceholderAPI integrating support...");
        // Registration is deferred to a scheduler task rather than done inside onLoad.
        this.plugin.getPluginScheduler().runTask(() -> new me.clip.placeholderapi.expansion.PlaceholderExpansion() {

            @Override
            public String getIdentifier() {
                return identifier;
            }

            @Override
            public String getAuthor() {
                return author;
            }

            @Override
            public String getVersion() {
                return version;
            }

            @Override
            public boolean persist() {
                return true;
            }

            @Override
            public String onPlaceholderRequest(Player player, String params) {
                return ColorFormatter.colorize(placeholderResolver.apply(player, params));
            }
        }.register());
    }

    /**
     * Fills the placeholders of the text for the player; a null player fills only those that need
     * none.
     */
    public String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null || !this.isEnabled()) {
            return text;
        }
        return PlaceholderAPI.setPlaceholders(player, text);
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
