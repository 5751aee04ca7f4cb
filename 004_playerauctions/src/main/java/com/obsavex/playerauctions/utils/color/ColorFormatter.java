/*
 * Offers static colour helpers backed by one shared ColorTranslator. colorize first turns '&'
 * codes into section-sign codes, then hands the text to the translator for gradients and hex.
 * strip runs colorize and then removes the resulting codes. The nested converter maps section-sign
 * text to MiniMessage tags in two regex passes, hex first.
 */
package com.obsavex.playerauctions.utils.color;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;

/**
 * Static entry to the colour translation: '&' codes, {#rrggbb} hex and {#..:#..} gradients.
 */
public class ColorFormatter {

    private static final ColorTranslator translator = new ColorTranslator();

    public static ColorTranslator getInstance() {
        return translator;
    }

    /**
     * Turns '&' codes into section-sign codes, then applies gradients and hex colours.
     */
    public static String colorize(String text) {
        if (text == null) return null;
        return translator.translate(ChatColor.translateAlternateColorCodes('&', text));
    }

    /**
     * Removes every colour and format code, '&' forms included.
     */
    public static String strip(String text) {
        // Colorizing first turns '&' codes into section-sign codes, which stripColor can then
        // remove.
        return text == null ? null : ChatColor.stripColor(colorize(text));
    }

    /**
     * Rewrites section-sign codes as MiniMessage tags, so legacy text can go through MiniMessage.
     */
    public static class MiniMessageConverter {

        private static final Pattern HEX = Pattern.compile("§x((?:§[0-9a-fA-F]){6})");
        private static final Pattern LEGACY = Pattern.compile("§([0-9a-fk-orA-FK-OR])");
        private static final String[] TAGS = {"black", "dark_blue", "dark_green", "dark_aqua", "dark_red",
                "dark_purple", "gold", "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple",
                "yellow", "white", "obfuscated", "bold", "strikethrough", "underlined", "italic", "reset"};

        public static String convert(String text) {
            if (text == null) return null;
            Matcher hex = HEX.matcher(text);
            StringBuilder builder = new StringBuilder();
            // Hex runs go first, so "§x§f§f§0§0§0§0" becomes "<#ff0000>". Otherwise the legacy
            // pass would turn each of its digits into a colour tag.
            while (hex.find()) {
                hex.appendReplacement(builder, "<#" + hex.group(1).replace("§", "") + ">");
            }
            hex.appendTail(builder);
            Matcher legacy = LEGACY.matcher(builder.toString());
            builder = new StringBuilder();
            while (legacy.find()) {
                // The code letter's position in this string picks its tag from TAGS, which lists
                // tags in the same order. Case is folded, so "§L" gives index 17, "bold".
                int index = "0123456789abcdefklmnor".indexOf(Character.toLowerCase(legacy.group(1).charAt(0)));
                legacy.appendReplacement(builder, "<" + TAGS[index] + ">");
            }
            legacy.appendTail(builder);
            return builder.toString();
        }
    }
}
