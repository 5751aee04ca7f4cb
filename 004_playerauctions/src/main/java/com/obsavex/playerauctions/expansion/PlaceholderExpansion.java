/*
 * Bridges the plug-in to PlaceholderAPI. onLoad registers an anonymous PlaceholderAPI expansion
 * whose identifier, author and version are read from the protected fields whenever PlaceholderAPI
 * asks for them, not copied at load, and whose values come from placeholderResolver, colorized.
 * The other helpers resolve, detect or strip placeholders in text, and each tests isEnabled first,
 * so callers can use them whether or not PlaceholderAPI is installed.
 */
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
import org.jetbrains.annotations.NotNull;

/**
 * Registers a PlaceholderAPI expansion whose values come from placeholderResolver, set by
 * subclasses.
 */
public class PlaceholderExpansion extends PluginExpansion {

    protected String author;
    protected String identifier;
    protected String version;

    /**
     * Takes the requesting player and the placeholder's params, and returns the text to show
     * before colorizing.
     */
    protected BiFunction<Player, String, String> placeholderResolver;

    @Override
    public boolean isEnabled() {
        // Only tests that a plugin by that name is installed, not whether it is enabled.
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null;
    }

    @Override
    public String getName() {
        return "PlaceholderAPI";
    }

    @Override
    public void onLoad() {
        // Without PlaceholderAPI nothing is logged or scheduled and no expansion is registered.
        if (!isEnabled()) {
            return;
        }
        MessageUtils.logInfo("Found PlaceholderAPI integrating support...");
        // Registration is deferred to a scheduler task rather than done inside enable.
        this.plugin.getPluginScheduler().runTask(() -> {
            new me.clip.placeholderapi.expansion.PlaceholderExpansion() {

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
                    // True keeps the expansion registered when PlaceholderAPI reloads its
                    // expansions.
                    return true;
                }

                @Override
                public String onPlaceholderRequest(Player player, @NotNull String params) {
                    // The resolver's answer is colorized here, so resolvers can return raw color
                    // codes.
                    return ColorFormatter.colorize(placeholderResolver.apply(player, params));
                }
            }.register();
        });
    }

    public String applyPlaceholders(CommandSender sender, String text) {
        // Non-player senders get the text back unchanged.
        if (!(sender instanceof Player)) {
            return text;
        }

        // The cast always holds, since every Player is an OfflinePlayer.
        return setPlaceholders((OfflinePlayer) sender, text);
    }

    public String setPlaceholders(OfflinePlayer player, String text) {
        // Each helper returns its input, or false, when PlaceholderAPI is absent or text is null.
        if (text == null || !isEnabled()) {
            return text;
        }
        return PlaceholderAPI.setPlaceholders(player, text);
    }

    public boolean hasPlaceholders(String text) {
        if (text == null || !isEnabled()) {
            return false;
        }
        // Only detects placeholders; the text itself is left unchanged.
        return PlaceholderAPI.containsPlaceholders(text);
    }

    public String stripPlaceholders(String text) {
        if (text == null || !isEnabled()) {
            return text;
        }
        // Removes every placeholder token rather than resolving it.
        return PlaceholderAPI.getPlaceholderPattern().matcher(text).replaceAll("");
    }
}
