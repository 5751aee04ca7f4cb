package com.obsavex.playerauctions.integration.hooks;

import com.obsavex.playerauctions.AuctionPlugin;
import com.obsavex.playerauctions.integration.Hook;
import com.obsavex.playerauctions.utils.PluginLogger;
import com.obsavex.playerauctions.utils.color.ColorFormatter;

import java.util.function.BiFunction;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Registers a PlaceholderAPI expansion whose values come from placeholderResolver, set by
 * subclasses.
 */
public class PlaceholderHook extends Hook {

    protected String author;
    protected String identifier;
    protected String version;

    protected BiFunction<Player, String, String> placeholderResolver;

    public PlaceholderHook(AuctionPlugin plugin) {
        super(plugin);
    }

    @Override
    public boolean isAvailable() {
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null;
    }

    @Override
    public void enable() {
        if (!isAvailable()) {
            return;
        }
        PluginLogger.logInfo("Found PlaceholderAPI integrating support...");
        // Registration is deferred to a scheduler task rather than done inside enable.
        AuctionPlugin.getInstance().getScheduler().runTask(() -> {
            new PlaceholderExpansion() {

                @NotNull
                @Override
                public String getIdentifier() {
                    return identifier;
                }

                @NotNull
                @Override
                public String getAuthor() {
                    return author;
                }

                @NotNull
                @Override
                public String getVersion() {
                    return version;
                }

                @Override
                public boolean persist() {
                    return true;
                }

                @Override
                public String onPlaceholderRequest(Player player, @NotNull String params) {
                    return ColorFormatter.colorize(placeholderResolver.apply(player, params));
                }
            }.register();
        });
    }

    public String replaceForSender(CommandSender sender, String text) {
        // Non-player senders get the text back unchanged.
        if (!(sender instanceof Player)) {
            return text;
        }

        return replacePlaceholders((OfflinePlayer) sender, text);
    }

    public String replacePlaceholders(OfflinePlayer player, String text) {
        // Each helper returns its input, or false, when PlaceholderAPI is absent or text is null.
        if (text == null || !isAvailable()) {
            return text;
        }
        return PlaceholderAPI.setPlaceholders(player, text);
    }

    public boolean hasPlaceholders(String text) {
        if (text == null || !isAvailable()) {
            return false;
        }
        return PlaceholderAPI.containsPlaceholders(text);
    }

    public String stripPlaceholders(String text) {
        if (text == null || !isAvailable()) {
            return text;
        }
        // Removes every placeholder token rather than resolving it.
        return PlaceholderAPI.getPlaceholderPattern().matcher(text).replaceAll("");
    }
}
