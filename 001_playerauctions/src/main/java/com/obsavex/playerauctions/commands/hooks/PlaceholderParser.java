/*
 * Base for PlaceholderAPI integration: subclasses fill in author, identifier, version and a
 * handler that turns a player and a placeholder name into text, and register hands this object to
 * a PlaceholderParserExpansion that PlaceholderAPI then calls. The helper methods substitute,
 * detect or strip placeholders, and when PlaceholderAPI is not loaded each one returns its input
 * unchanged, or false, so callers need no separate check.
 */
package com.obsavex.playerauctions.commands.hooks;

import com.obsavex.playerauctions.DatabaseManager;
import com.obsavex.playerauctions.commands2.Integration;
import com.obsavex.playerauctions.utils.Debug;

import java.util.function.BiFunction;
import java.util.regex.Matcher;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class PlaceholderParser extends Integration {

    protected String author;
    protected String identifier;
    protected String version;
    /**
     * Called by PlaceholderParserExpansion for every request with the requesting player and the
     * placeholder name; it may return an empty string.
     */
    protected BiFunction<Player, String, String> placeholderHandler;

    public PlaceholderParser() {
        super(null, null);
    }

    @Override
    public boolean isAvailable() {
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null;
    }

    @Override
    public boolean isEnabled() {
        return isAvailable();
    }

    @Override
    public void register() {
        if (!isAvailable() || !isEnabled()) return;
        Debug.logInfo("Found PlaceholderAPI integrating support...");
        // The expansion is registered in a main-thread task on a later tick, so register returns
        // before PlaceholderAPI knows the identifier.
        Bukkit.getScheduler().runTask(DatabaseManager.getInstance(), () -> new PlaceholderParserExpansion(this).register());
    }

    public String setPlaceholders(CommandSender sender, String string) {
        // Senders that are not players, such as the console, get the text back unchanged.
        if (!(sender instanceof Player)) return string;

        return this.setPlaceholders((OfflinePlayer) sender, string);
    }

    public String setPlaceholders(OfflinePlayer offlinePlayer, String string) {
        if (!isAvailable()) {
            return string;
        }
        return PlaceholderAPI.setPlaceholders(offlinePlayer, string);
    }

    public boolean containsPlaceholders(String string) {
        if (!isAvailable()) {
            return false;
        }
        return PlaceholderAPI.containsPlaceholders(string);
    }

    public String stripPlaceholders(String text) {
        if (!isAvailable()) {
            return text;
        }

        // Removes every match of PlaceholderAPI's own placeholder pattern, e.g. "Hi %player_name%"
        // becomes "Hi " under its percent-delimited form.
        Matcher matcher = PlaceholderAPI.getPlaceholderPattern().matcher(text);
        return matcher.replaceAll("");
    }


}
