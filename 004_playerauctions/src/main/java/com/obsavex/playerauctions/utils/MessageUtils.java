/*
 * Static helpers for chat output, logging, number, date and duration formatting and parsing, and
 * small string, map and key conversions. A message is built in stages: caller placeholders, then
 * prefix and command substitution with legacy colours, then the optional placeholder expansion.
 * Only then is it parsed with MiniMessage, given clickable URLs and sent through BukkitAudiences.
 * If any stage of that parse-and-send throws, it is resent as legacy text or BungeeCord components
 * instead. The miniMessage and audiences fields are set by initialize; until then sending takes
 * the fallback path. Settings are read from LangConfig on each call rather than cached.
 */
package com.obsavex.playerauctions.utils;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.obsavex.playerauctions.BasePlugin;
import com.obsavex.playerauctions.api.scheduler.PluginScheduler;
import com.obsavex.playerauctions.api.scheduler.wrapped.task.PluginTask;
import com.obsavex.playerauctions.api.utils.LogLevel;
import com.obsavex.playerauctions.command.CommandDispatcher;
import com.obsavex.playerauctions.command.CommandInfo;
import com.obsavex.playerauctions.expansion.PlaceholderExpansion;
import com.obsavex.playerauctions.placeholder.Placeholder;
import com.obsavex.playerauctions.placeholder.Placeholders;
import com.obsavex.playerauctions.relocate.net.kyori.adventure.platform.bukkit.BukkitAudiences;
import com.obsavex.playerauctions.relocate.net.kyori.adventure.text.Component;
import com.obsavex.playerauctions.relocate.net.kyori.adventure.text.TextReplacementConfig;
import com.obsavex.playerauctions.relocate.net.kyori.adventure.text.event.ClickEvent;
import com.obsavex.playerauctions.relocate.net.kyori.adventure.text.minimessage.MiniMessage;
import com.obsavex.playerauctions.utils.color.ColorFormatter;

import java.io.File;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.apache.commons.lang.math.NumberUtils;
import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * All members except deserialize are static, so the MiniMessage state is shared by every caller in
 * the process.
 */
public class MessageUtils {

    /**
     * Resolves the plugin instance on each use rather than once when the class loads.
     */
    protected static final Supplier<BasePlugin> pluginSupplier = BasePlugin::getInstance;
    /**
     * Assigned by initialize and null before it runs. A null here makes deserialization throw,
     * which the send methods catch before falling back.
     */
    protected static MiniMessage miniMessage;
    protected static BukkitAudiences audiences;

    /**
     * Matches an http or https URL up to the next whitespace; linkifyUrls turns each match into a
     * clickable link.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("(https?://\\S+)");

    /**
     * Matches both the singular and plural tag forms, non-greedily, and DOTALL lets the enclosed
     * text span lines.
     */
    private static final Pattern ESCAPE_PATTERN = Pattern.compile("<escape_quotes?>(.*?)</escape_quotes?>", Pattern.DOTALL);

    /**
     * The previous audiences instance is closed before a new one is created, so calling this again
     * does not leave the old one open. Any failure, including a missing class, is only logged; the
     * fields then keep whatever was assigned before the throw.
     */
    public static void initialize() {
        try {
            if (audiences != null) {
                audiences.close();
            }
            miniMessage = MiniMessage.miniMessage();
            audiences = BukkitAudiences.create(pluginSupplier.get());
        } catch (Throwable ex) {
            logInfo("Failed to initialize MiniMessage, using legacy message format!");
        }
    }

    /**
     * Suffixes come from the lang config in order. formatShortNumber uses index i for values
     * divided by 1000 i times, so the first entry is the unscaled suffix. The lower flag
     * lowercases them for case-insensitive parsing.
     */
    public static String[] getNumberSuffixes(boolean lower) {
        List<String> list = LangConfig.getConfig().getStringList("settings.number-format-short-suffix");
        if (lower) {
            return list.stream().map(String::toLowerCase).toArray(String[]::new);
        } else return list.toArray(new String[0]);
    }

    /**
     * Null or empty messages are dropped, and each logged line is prefixed with the plugin name in
     * brackets.
     */
    public static void logInfo(String msg) {
        if (msg == null || msg.isEmpty()) return;
        Bukkit.getLogger().info("[" + pluginSupplier.get().getName() + "] " + msg);
    }

    public static void logWarning(String msg) {
        if (msg == null || msg.isEmpty()) return;
        Bukkit.getLogger().warning("[" + pluginSupplier.get().getName() + "] " + msg);
    }

    public static void logError(String msg) {
        if (msg == null || msg.isEmpty()) return;
        Bukkit.getLogger().severe("[" + pluginSupplier.get().getName() + "] " + msg);
    }

    public static void logMinor(String msg) {
        logDebug(msg, LogLevel.MINOR);
    }

    /**
     * A message is printed only when debug is enabled, a level is configured, and the given level
     * is declared at or before the configured level in LogLevel.
     */
    public static void logDebug(String msg, LogLevel level) {
        if (!LangConfig.isDebugEnabled()) return;
        LogLevel l = LangConfig.debug;
        if (l == null) return;
        if (level.ordinal() > l.ordinal()) return;
        if (msg == null) return;
        Bukkit.getServer().getLogger().info("[" + pluginSupplier.get().getName() + "] [DEBUG - " + level.name() + "] " + msg);
    }

    public static void sendMessage(CommandSender sender, String message) {
        sendFormattedMessage(sender, message, null);
    }

    /**
     * Removes the escape tags and backslash-escapes quotes inside them, so <escape_quotes>say
     * "hi"</escape_quotes> becomes say \"hi\". quoteReplacement keeps those new backslashes from
     * being read as group references by appendReplacement.
     */
    private static String escapeQuotes(String text) {
        Matcher matcher = ESCAPE_PATTERN.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String content = matcher.group(1);
            content = content.replace("\"", "\\\""); // Escape "
            content = content.replace("'", "\\'"); // Escape '
            matcher.appendReplacement(result, Matcher.quoteReplacement(content));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Caller placeholders are replaced first, then translate adds the prefix, command name and
     * legacy colours, then the expansion resolves placeholders for this sender. In the fallback,
     * non-player senders get plain text. Players get parsed JSON components when there are at
     * least two, otherwise legacy text.
     */
    public static void sendFormattedMessage(CommandSender sender, String message, Placeholders placeholders) {
        // Blank or whitespace-only messages are not sent at all.
        if (message == null || message.trim().isEmpty()) return;

        if (placeholders != null) {
            message = placeholders.replacePlaceholders(message);
        }
        message = translate(sender, message); // Color
        PlaceholderExpansion expansion = pluginSupplier.get().getExpansionRegistry()
                .getExpansion(PlaceholderExpansion.class);
        String translated = expansion != null ?
                expansion.applyPlaceholders(sender, message) : message;

        try {
            String escaped = escapeQuotes(translated);
            Component component = miniMessage.deserialize(ColorFormatter.MiniMessageConverter.convert(escaped));
            component = linkifyUrls(URL_PATTERN, component);
            audiences.sender(sender).sendMessage(component); // Send mini message
            // The logged text is the quote-escaped form, before MiniMessage conversion.
            logMinor("Sent message to " + sender.getName() + ": " + escaped);
        } catch (Throwable ex) {
            if (LangConfig.debug != null) {
                logMinor("Failed to send message to " + sender.getName() + " because MiniMessage threw an exception");
                if (LangConfig.debug == LogLevel.MAJOR)
                    ex.printStackTrace();
            }
            // A null sender is routed to the console, and both console and other non-player
            // senders receive the translated string without component parsing.
            if (!(sender instanceof Player)) {
                (sender == null ? Bukkit.getServer().getConsoleSender() : sender).sendMessage(translated);
                return;
            }
            BaseComponent[] components = toComponents(translated);
            // toComponents returns null when legacy JSON is configured or parsing fails. A result
            // of one component or fewer also takes the legacy path below.
            if (components != null && components.length > 1) {
                sender.spigot().sendMessage(components);
            } else {
                // With hex support, fromLegacyText turns section-sign colour codes into
                // components; without it the string is sent through plain sendMessage.
                if (ColorFormatter.getInstance().isHexSupported()) {
                    sender.spigot().sendMessage(TextComponent.fromLegacyText(translated));
                } else sender.sendMessage(translated);
            }
        }
    }

    /**
     * Each match of the given pattern is replaced by a text component holding the same matched
     * text, with a click event that opens that text as a URL.
     */
    public static Component linkifyUrls(Pattern pattern, Component component) {
        return component.replaceText(TextReplacementConfig.builder()
                .match(pattern)
                .replacement((matchResult, builder) -> Component.text(matchResult.group())
                        .clickEvent(ClickEvent.openUrl(matchResult.group())))
                .build());
    }

    /**
     * Returns null on any failure, including when initialize has not set miniMessage.
     */
    public Component deserialize(String message) {
        try {
            return miniMessage.deserialize(message);
        } catch (Throwable ex) {
            return null;
        }
    }


    /**
     * Delegates to broadcastMessage without placeholders, so MiniMessage is still tried first.
     */
    public static void broadcastLegacy(String message) {
        broadcastMessage(message, null);
    }

    /**
     * Same pipeline as sendFormattedMessage, but with a null sender. The prefix is therefore
     * looked up for a null sender, and the expansion receives no player. Delivery goes to all
     * players through audiences, or through Bukkit.broadcastMessage if that throws.
     */
    public static void broadcastMessage(String message, Placeholders placeholders) {
        if (message == null || message.trim().isEmpty()) return;

        if (placeholders != null) {
            message = placeholders.replacePlaceholders(message);
        }
        message = translate(null, message); // Color
        PlaceholderExpansion expansion = pluginSupplier.get().getExpansionRegistry()
                .getExpansion(PlaceholderExpansion.class);
        String translated = expansion != null ? expansion.applyPlaceholders(null, message) : message;

        try {
            String escaped = escapeQuotes(translated);
            Component component = miniMessage.deserialize(ColorFormatter.MiniMessageConverter.convert(escaped));
            component = linkifyUrls(URL_PATTERN, component);
            audiences.players().sendMessage(component);
        } catch (Throwable ex) {
            if (LangConfig.debug != null) {
                logMinor("Failed to broadcast message because MiniMessage threw an exception");
                if (LangConfig.debug == LogLevel.MAJOR)
                    ex.printStackTrace();
            }
            Bukkit.broadcastMessage(translated);
        }
    }


    public static String translate(CommandSender sender, String text) {
        return translateWithOptions(sender, text, false);
    }

    /**
     * %prefix% is replaced with the lang prefix for the sender's language, and %cmd% with the
     * command name, or nothing when there is none. Colourizing is skipped only when legacy is
     * false and settings.allow-legacy-colours is false. A failure during substitution is
     * swallowed, and the text is colourized as it stands.
     */
    public static String translateWithOptions(CommandSender sender, String text, boolean legacy) {
        try {
            CommandInfo commandInfo = pluginSupplier.get().getCommandInfo();
            text = text.replace("%prefix%", LangConfig.getMessage(LangConfig.getLang(sender), "lang.prefix"))
                    .replace("%cmd%", commandInfo == null ? "" : commandInfo.getName());
            if (!legacy && !LangConfig.getConfig().getBoolean("settings.allow-legacy-colours", true)) {
                return text;
            }
        } catch (Throwable ignored) {}
        return ColorFormatter.colorize(text);
    }

    /**
     * Null means "not usable as JSON", either because settings.use-legacy-json-message is on or
     * because parsing threw.
     */
    public static BaseComponent[] toComponents(String json) {
        try {
            boolean legacyJson = LangConfig.getConfig().getBoolean("settings.use-legacy-json-message");
            if (legacyJson) return null;
            return ComponentSerializer.parse(json);
        } catch (Throwable ex) {
            return null;
        }
    }

    public static void executeAction(Player player, String action) {
        executeActionWith(player, action, null);
    }

    /**
     * %player% is left untouched when there is no player. Each registered Placeholder whose name
     * occurs in the action is replaced by its resolver's result for this player, which may be
     * null.
     */
    public static void executeActionWith(Player player, String action, Function<String, String> function) {
        if (action.isEmpty()) return;

        String command = action.replace("%player%", player == null ? "%player%" : player.getName());
        for (Placeholder placeholder : Placeholder.all) {
            if (!command.contains(placeholder.getName())) continue;
            command = command.replace(placeholder.getName(), placeholder.getResolver().apply(player));
        }
        PlaceholderExpansion expansion = pluginSupplier.get().getExpansionRegistry()
                .getExpansion(PlaceholderExpansion.class);
        try {
            // Without an expansion the command is dispatched as is. The optional function is applied after
            // the built-in placeholders and before the expansion's player placeholders.
            String resolved = function == null ? command : function.apply(command);
            CommandDispatcher.dispatch(player, expansion != null ? expansion.setPlaceholders(player, resolved) : resolved);
        } catch (UnsupportedOperationException ex) {
            // CommandDispatcher signals a command that needs a player by throwing
            // UnsupportedOperationException; it is logged here instead of propagating.
            logInfo("Failed to execute command \"" + action + "\"\n because it requires a player and none was provided, use a different action!");
        }
    }

    public static String formatNumber(double number) {
        return formatNumberOptions(number, true);
    }

    /**
     * The short form is used only when both format and settings.number-format-short are true;
     * otherwise the DecimalFormat chosen for the value's kind is used.
     */
    public static String formatNumberOptions(double number, boolean format) {
        if (format && LangConfig.getConfig().getBoolean("settings.number-format-short"))
            return formatShortNumber(number);

        DecimalFormat decimalFormat = getDecimalFormat(number);
        return decimalFormat.format(number);
    }

    /**
     * Whole numbers use settings.number-format and fractional ones settings.number-format-decimal.
     * With the defaults, 5.0 formats as "5" and 5.5 as "5.50". The locale from
     * settings.format-locale supplies the grouping and decimal separators.
     */
    public static DecimalFormat getDecimalFormat(double number) {
        FileConfiguration fc = LangConfig.getConfig();
        String numberFormat = fc.getString("settings.number-format", "#,###.##");
        String numberRoundMode = fc.getString("settings.number-format-rounding-mode", "");
        String numberDecimal = fc.getString("settings.number-format-decimal", "#,##0.00");
        String numberDecimalRoundMode = fc.getString("settings.number-format-decimal-rounding-mode", "");
        String numberLang = fc.getString("settings.format-locale", "en");

        DecimalFormat decimalFormat = new DecimalFormat(number % 1 == 0 ?
                numberFormat : numberDecimal, new DecimalFormatSymbols(new Locale(numberLang)));
        RoundingMode roundingMode = null;
        try {
            // A blank or unknown mode name makes valueOf throw, leaving DecimalFormat's default
            // HALF_EVEN rounding in place.
            roundingMode = RoundingMode.valueOf(number % 1 == 0 ?
                    numberRoundMode.toUpperCase() : numberDecimalRoundMode.toUpperCase());
        } catch (Exception ignored) {}
        if (roundingMode != null) decimalFormat.setRoundingMode(roundingMode);

        return decimalFormat;
    }

    /**
     * Divides by 1000 while the quotient stays at least 1 and a further suffix exists. With
     * suffixes "", "k", "m", 2,500,000 becomes 2.5 with counter 2, formatted as "2.50m" by the
     * default decimal pattern. Values past the last suffix stay large, so 5,000,000,000 gives
     * "5,000m". An empty suffix list adds no suffix.
     */
    public static String formatShortNumber(double price) {
        String[] names = getNumberSuffixes(false);
        int counter = 0;
        while (price / 1000 >= 1 && counter + 1 < names.length) {
            price = price / 1000;
            counter++;
        }

        DecimalFormat decimalFormat = getDecimalFormat(price);
        return String.format("%s%s", decimalFormat.format(price), names.length == 0 ? "" : names[counter]);
    }

    public static double parseNumber(String number) {
        return parseNumberWithOptions(number, false);
    }

    /**
     * When settings.number-format-case-sensitive is false, the input is lowercased here and the
     * suffixes are lowercased in parseSuffixedNumber, so "2K" and "2k" match alike.
     */
    public static double parseNumberWithOptions(String number, boolean noLetter) {
        boolean caseSensitive = LangConfig.getConfig().getBoolean("settings.number-format-case-sensitive", true);
        if (!caseSensitive && number != null)
            number = number.toLowerCase();
        return parseSuffixedNumber(number, noLetter, caseSensitive);
    }

    /**
     * Every occurrence of every suffix is removed before parsing. The multiplier then grows by
     * 1000 for each non-empty suffix up to and including the first one the input ends with. With
     * suffixes "", "k", "m", "2.5m" becomes 2.5; "k" does not match and gives 1000, and "m"
     * matches and gives 1,000,000, so the result is 2,500,000.
     */
    private static double parseSuffixedNumber(String array, boolean strict, boolean caseSensitive) {
        if (array == null)  throw new NumberFormatException();
        String[] names = getNumberSuffixes(!caseSensitive);
        String s = array;
        for (String name : names) {
            s = s.replace(name, "");
        }
        // Strict mode keeps only digits and dots, so signs and exponents are discarded. Malformed
        // or empty text makes parseDouble throw NumberFormatException.
        double mainNumber = Double.parseDouble(strict ? s.replaceAll("[^0-9.]", "") : s);
        // Non-strict input can spell out "NaN", which parseDouble accepts; it is rejected here.
        if (Double.isNaN(mainNumber)) throw new NumberFormatException();
        // Input that ends with no non-empty suffix is returned unscaled.
        if (Arrays.stream(names).filter(n -> !n.isEmpty()).noneMatch(array::endsWith)) {
            return mainNumber;
        }
        long counter = 1;
        for (String name : names) {
            if (name.isEmpty()) continue;
            if (!array.endsWith(name)) {
                counter *= 1000;
                continue;
            }
            counter *= 1000;
            break;
        }
        return mainNumber * counter;
    }

    public static String formatDate(long date, boolean time) {
        // A timestamp of 0 is treated as unset.
        if (date == 0) return "N/A";
        FileConfiguration fc = LangConfig.getConfig();
        String dateFormat = fc.getString("settings.date-format", "dd/MM/yyy");
        String dateFormatTime = fc.getString("settings.date-format-time", "dd/MM/yyy HH:mm:ss");
        String dateLang = fc.getString("settings.format-locale", "en");

        SimpleDateFormat format = new SimpleDateFormat(time ? dateFormatTime : dateFormat,
                new Locale(dateLang));
        String dateTimezone = LangConfig.getMessage(LangConfig.getConfig(), "settings.date-format-timezone");
        // TimeZone.getTimeZone returns GMT for an unknown ID rather than null, so an unknown ID
        // falls back to the server's zone.
        TimeZone timezone = TimeZone.getTimeZone(dateTimezone);
        // A zone whose ID explicitly starts with "GMT" is kept even though it resolves to GMT.
        if (timezone.getID().equals("GMT") && !dateTimezone.startsWith("GMT")) timezone = null;
        format.setTimeZone(timezone == null ? TimeZone.getDefault() : timezone);
        return format.format(date);
    }

    /**
     * Milliseconds are split into whole days, hours within the day, minutes within the hour and
     * seconds within the minute. Zero units are omitted. For example, 90,061,000 ms gives "1 day 1
     * hour 1 minute 1 second" with the default templates.
     */
    public static String formatDuration(long duration, boolean includeSecond) {
        long second = (duration / 1000) % 60;
        long minute = (duration / (1000 * 60)) % 60;
        long hour = (duration / (1000 * 60 * 60)) % 24;
        long day = (duration / (1000 * 60 * 60 * 24));

        StringBuilder result = new StringBuilder();
        FileConfiguration fc = LangConfig.getConfig();
        ConfigurationSection section = fc == null ? null : fc.getConfigurationSection("settings.timer-display");

        day = appendTimeUnit(result, day, 1, s -> {
            String value = (s == 1) ?
                    LangConfig.getStringOrDefault(section, "day", "%day% day ") :
                    LangConfig.getStringOrDefault(section, "days", "%day% days ");
            return value.replace("%day%", String.valueOf(s));
        });
        hour = appendTimeUnit(result, hour, 1, s -> {
            if (s == 0) return "";
            String value = (s == 1) ?
                    LangConfig.getStringOrDefault(section, "hour", "%hour% hour ") :
                    LangConfig.getStringOrDefault(section, "hours", "%hour% hours ");
            return value.replace("%hour%", String.valueOf(s));
        });
        minute = appendTimeUnit(result, minute, 1, s -> {
            if (s == 0) return "";
            String value = (s == 1) ?
                    LangConfig.getStringOrDefault(section, "minute", "%minute% minute ") :
                    LangConfig.getStringOrDefault(section, "minutes", "%minute% minutes ");
            return value.replace("%minute%", String.valueOf(s));
        });
        if (includeSecond) {
            appendTimeUnit(result, second, 1, s -> {
                if (s == 0) return "";
                String value = (s == 1) ?
                        LangConfig.getStringOrDefault(section, "second", "%second% second ") :
                        LangConfig.getStringOrDefault(section, "seconds", "%second% seconds ");
                return value.replace("%second%", String.valueOf(s));
            });
        }

        // The greedy group makes the match end at the last space, so only the final trailing space
        // is dropped.
        String s = result.toString().replaceFirst("(?s)(.*) ", "$1"); // replaces last space with empty string
        // An empty result shows "1 minute". This covers zero, anything under a minute when seconds
        // are excluded, and anything under a second.
        return s.isEmpty()
                ? LangConfig.getStringOrDefault(section, "minute", "%minute% minute").replace("%minute%", String.valueOf(1)).trim()
                : s;
    }

    /**
     * With a unit of 1, unitValue equals value, so a positive value is appended whole and 0 is
     * returned. A zero value appends nothing and is returned unchanged.
     */
    private static long appendTimeUnit(
            StringBuilder sb,
            long value,
            long unit,
            Function<Long, String> unitFormatter
    ) {
        long unitValue = value / unit;
        if (unitValue > 0) {
            sb.append(unitFormatter.apply(unitValue));
            value -= unitValue * unit;
        }
        return value;
    }

    public static int parseDuration(String timeString) {
        // Every "r" character is removed before matching.
        timeString = timeString.replace("r", "");
        // Input without a single-letter unit falls back to a bare integer, already in seconds, and
        // returns -1 when that cannot be parsed. The limit of eight digits keeps the unit number
        // inside int range, and a multiplied result past Integer.MAX_VALUE returns -1.
        if (!timeString.matches("\\d{1,8}[ywdhms]")) {
            try {
                return Integer.parseInt(timeString);
            } catch (Exception e) {
                return -1;
            }
        }
        // For example, "2h" takes the 'h' branch, multiplies by 60 twice for 3600, and returns
        // 7200. "1y" reaches 52 * 7 * 24 * 60 * 60 = 31,449,600.
        char type = timeString.charAt(timeString.length() - 1);
        int multiplier = 1;
        // Falls through so that each unit multiplies up to seconds
        switch (type) {
            case 'y':
                multiplier *= 52;
            case 'w':
                multiplier *= 7;
            case 'd':
                multiplier *= 24;
            case 'h':
                multiplier *= 60;
            case 'm':
                multiplier *= 60;
            case 's':
                timeString = timeString.substring(0, timeString.length() - 1);
        }

        if (Integer.parseInt(timeString) < 0)
            return -1;

        // The multiplication is done in long so an oversized product can be detected rather than
        // wrapping.
        long result = (long) multiplier * Integer.parseInt(timeString);
        return result > Integer.MAX_VALUE ? -1 : (int) result;
    }

    /**
     * Calls from off the primary thread reschedule themselves onto it, so before always runs on
     * the main thread. after then runs in an async task with before's result. If before throws,
     * the error is logged at minor debug level and after receives null.
     */
    public static <T> void runAsync(Callable<T> before, Consumer<T> after) {
        PluginScheduler<?, ?> scheduler = pluginSupplier.get().getPluginScheduler();
        if (!Bukkit.isPrimaryThread()) {
            scheduler.runTask(() -> runAsync(before, after)); // Call this method, only from the main thread!
            return;
        }
        try {
            T data = null;
            try {
                data = before.call();
            } catch (Throwable t) {
                logMinor(t.getMessage()); // This is ok, as we just ignore the error
            }
            T finalData = data;

            scheduler.runTaskAsync((PluginTask task) -> after.accept(finalData));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each element is split on newlines and the pieces are appended in order, producing a new
     * list.
     */
    public static List<String> splitLines(List<String> list) {
        List<String> split = new ArrayList<>();
        list.forEach(line -> split.addAll(Arrays.asList(line.split("\n"))));
        return split;
    }

    public static <T, Z> String mapToString(Map<T, Z> map, Function<T, String> first, Function<Z, String> second) {
        return mapToStringWithSeparator(map, first, second, ",");
    }

    /**
     * Entries become key:value pairs joined by the separator, in the map's iteration order. A null
     * or empty map yields null rather than an empty string.
     */
    public static <T, Z> String mapToStringWithSeparator(Map<T, Z> map, Function<T, String> first,
                                                         Function<Z, String> second, String separator) {
        if (map == null || map.isEmpty()) return null;
        return map.entrySet().stream().map(entry -> first.apply(entry.getKey()) + ":" + second.apply(entry.getValue()))
                .collect(Collectors.joining(separator));
    }

    public static <T, Z> Map<T, Z> parseMap(String string, Function<String, T> first, Function<String, Z> second) {
        return parseMapWithSeparator(string, first, second, ",");
    }

    /**
     * Inverse of mapToStringWithSeparator: "a:1,b:2" yields keys a and b. The separator is a regex
     * because it goes to String.split. A piece without a colon throws
     * ArrayIndexOutOfBoundsException, and a repeated key keeps its last value. Null or empty input
     * gives an empty HashMap.
     */
    public static <T, Z> Map<T, Z> parseMapWithSeparator(String string, Function<String, T> first, Function<String, Z> second,
                                           String separator) {
        Map<T, Z> map = new HashMap<>();
        if (string != null && !string.isEmpty()) {
            String[] strings = string.split(separator);
            for (String s : strings) {
                String[] split = s.split(":");
                map.put(first.apply(split[0]), second.apply(split[1]));
            }
        }
        return map;
    }

    public static List<String> splitList(String line) {
        return splitListBy(line, ", ");
    }

    /**
     * The separator is a regex, and String.split drops trailing empty pieces. Null or empty input
     * gives an empty mutable list.
     */
    public static List<String> splitListBy(String line, String regex) {
        if (line == null || line.isEmpty()) {
            return new ArrayList<>();
        }
        return Arrays.stream(line.split(regex)).collect(Collectors.toList());
    }

    /**
     * "3-5" yields 3, 4 and 5, and "7" yields just 7, since both bounds read split[0]. For "-5",
     * split[0] is empty, so the upper bound also reads it and defaults to -2; this gives the empty
     * range -1 to -1. An unparseable bound likewise produces an empty list.
     */
    public static List<Integer> parseRange(String range) {
        if (range == null) return Collections.emptyList();
        String[] split = range.split("-");
        return IntStream.range(NumberUtils.toInt(split[0], -1),
                NumberUtils.toInt(split[(split.length == 2 && !split[0].isEmpty()) ? 1 : 0],
                        -2) + 1).boxed().collect(Collectors.toList());
    }

    public static String emptyIfNull(String text) {
        return text == null ? "" : text;
    }

    /**
     * Underscores become spaces, the text is lowercased, and the first letter of each
     * space-separated word is uppercased, so "DIAMOND_SWORD" becomes "Diamond Sword". The loop
     * ends when indexOf finds no further space, giving -1 + 1 = 0, or when a space is the last
     * character.
     */
    public static String toTitleCase(final String text) {
        StringBuilder result = new StringBuilder(MessageUtils.emptyIfNull(text.replace("_", " ").toLowerCase()));
        int i = 0;

        do {
            result.replace(i, i + 1, result.substring(i, i + 1).toUpperCase());
            i = result.indexOf(" ", i) + 1;
        } while (i > 0 && i < result.length());

        return result.toString();
    }

    /**
     * The action-bar path needs the Spigot chat API. If it throws, the coloured message is sent to
     * chat instead.
     */
    public static void sendActionBar(Player player, String message) {
        try {
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(ColorFormatter.colorize(message)));
        } catch (Throwable ex) {
            player.sendMessage(ColorFormatter.colorize(message));
        }
    }

    /**
     * Guava hashes the whole file contents and returns the digest as a lowercase hex string. Any
     * read failure returns null.
     */
    public static String sha256Hash(File file) {
        com.google.common.hash.HashCode hash;
        try {
            hash = Files
                    .asByteSource(file)
                    .hash(Hashing
                            .sha256());
            return hash.toString();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * "ns:key" splits into namespace and key, and the limit of 2 keeps any further colons inside
     * the key. A bare key is placed in this plugin's namespace.
     */
    public static NamespacedKey pluginKey(String text) {
        if (text == null) return null;
        String[] split = text.split(":", 2);
        if (split.length == 1) {
            return new NamespacedKey(pluginSupplier.get(), split[0]);
        }
        return new NamespacedKey(split[0], split[1]);
    }

    /**
     * Same splitting as pluginKey, but a bare key is placed in the minecraft namespace.
     */
    public static NamespacedKey minecraftKey(String text) {
        if (text == null) return null;
        String[] split = text.split(":", 2);
        if (split.length == 1) {
            return NamespacedKey.minecraft(split[0]);
        }
        return new NamespacedKey(split[0], split[1]);
    }

}
