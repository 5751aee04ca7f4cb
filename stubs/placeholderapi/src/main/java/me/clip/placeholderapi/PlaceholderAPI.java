// Stand-in for PlaceholderAPI's API: me.clip.placeholderapi.PlaceholderAPI, fills %identifier_params% placeholders
// through the registered expansions (a placeholder no expansion answers stays as it is), and finds them in a text.
package me.clip.placeholderapi;

import com.obsavex.stubs.placeholderapi.PlaceholderAPIStandIn;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {

    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("[%]([^%]+)[%]");

    private PlaceholderAPI() {
    }

    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null) return null;
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String placeholder = matcher.group(1);
            int underscore = placeholder.indexOf('_');
            String value = null;
            if (underscore > 0) {
                PlaceholderExpansion expansion = PlaceholderAPIStandIn.getExpansion(placeholder.substring(0, underscore));
                if (expansion != null) value = expansion.onRequest(player, placeholder.substring(underscore + 1));
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    public static boolean containsPlaceholders(String text) {
        return text != null && PLACEHOLDER_PATTERN.matcher(text).find();
    }

    public static Pattern getPlaceholderPattern() {
        return PLACEHOLDER_PATTERN;
    }
}
