/*
 * Static helpers for console logging, debug output filtered by the configured level, messages to
 * players and the console, command actions, number, date and duration formatting, and handing work
 * between the main thread and async tasks. A message first goes through applyPrefix for the
 * language prefix and colour. It is then sent through Adventure MiniMessage, loaded by reflection
 * from the plugin's library loader. If that fails it falls back to JSON components, hex-aware
 * legacy text or plain text. The formatters look up their patterns and labels through ConfigUtils
 * on every call rather than storing them, and the two Adventure objects are the only mutable
 * shared state.
 */
package com.obsavex.playerauctions.utils;

import com.obsavex.playerauctions.AuctionPlugin;
import com.obsavex.playerauctions.actions.Commands;
import com.obsavex.playerauctions.expansion.ComponentRegistry;
import com.obsavex.playerauctions.integration.hooks.PlaceholderHook;
import com.obsavex.playerauctions.libs.reflection.utils.ReflectionUtils;
import com.obsavex.playerauctions.message.MessageBuilder;
import com.obsavex.playerauctions.message.Placeholder;
import com.obsavex.playerauctions.scheduler.TaskScheduler;
import com.obsavex.playerauctions.utils.color.ColorFormatter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Function;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Holds only static members; nothing here creates an instance.
 */
public class PluginLogger {

    /**
     * Evaluated once, when this class is first used.
     */
    protected static final AuctionPlugin plugin = AuctionPlugin.getInstance();
    /**
     * Typed as Object because their classes come from the library loader and are reached only by
     * reflection; null means not created yet, so creation is retried on the next message.
     */
    protected static Object bukkitAudiences, miniMessage;

    /**
     * Null or empty text is dropped silently; everything else is prefixed with the plugin name in
     * brackets.
     */
    public static void logInfo(String msg) {
        if (msg == null || msg.isEmpty()) return;
        Bukkit.getLogger().info("[" + plugin.getName() + "] " + msg);
    }

    public static void debug(String msg) {
        logDebug(msg, DebugLevel.MINOR);
    }

    public static void logDebug(String msg, DebugLevel debugLevel) {
        if (!ConfigUtils.isLoaded()) return;
        DebugLevel d = DebugLevel.fromName(ConfigUtils.getConfig(false).getString("settings.debug"));
        // A message is shown only when its level's ordinal is at most the configured level's
        // ordinal; a missing or unknown setting gives null and suppresses all debug output.
        if (d == null || debugLevel.ordinal() > d.ordinal()) return;
        if (msg == null) return;
        Bukkit.getServer().getLogger().info("[" + plugin.getName() + "] [DEBUG - " + debugLevel.name() + "] " + msg);
    }

    public static void sendMessage(CommandSender sender, String msg) {
        sendMessage(sender, msg, null);
    }

    /**
     * Order matters: the prefix and colour are applied before the builder, so builder replacements
     * see already-coloured text.
     */
    public static void sendMessage(CommandSender sender, String msg, MessageBuilder builder) {
        if (msg == null || msg.trim().isEmpty()) return;
        msg = applyPrefix(sender, msg);
        if (builder != null) {
            msg = builder.build(msg);
        }
        // MiniMessage is only used when the Adventure libraries have been loaded
        try {
            // An empty loader means Adventure was never loaded, so throwing here jumps straight to
            // the legacy path below.
            if (plugin.getLibraryLoader().getURLs().length == 0) throw new Exception();
            // Built once and reused; a failed attempt leaves the field null.
            bukkitAudiences = bukkitAudiences == null ? ReflectionUtils.loadClass("net.kyori.adventure.platform.bukkit.BukkitAudiences", plugin.getLibraryLoader()).getMethod("create", Plugin.class).invoke(null, plugin) : bukkitAudiences;
            miniMessage = miniMessage == null ? ReflectionUtils.loadClass("net.kyori.adventure.text.minimessage.MiniMessage", plugin.getLibraryLoader()).getMethod("miniMessage").invoke(null) : miniMessage;
            // A null sender is addressed as the console.
            Object audience = ReflectionUtils.getMethod(bukkitAudiences.getClass(), "sender", CommandSender.class).invoke(bukkitAudiences, sender == null ? Bukkit.getConsoleSender() : sender);
            Object component = ReflectionUtils.getMethod(miniMessage.getClass(), "deserialize", String.class).invoke(miniMessage, msg);
            audience.getClass()
                .getMethod("sendMessage", ReflectionUtils.loadClass("net.kyori.adventure.text.Component", plugin.getLibraryLoader()))
                .invoke(audience, component);
            return;
        } catch (Throwable ignored) {}
        // Console and other non-player senders get the coloured text as is, without placeholder
        // replacement or JSON parsing.
        if (!(sender instanceof Player)) {
            (sender == null ? Bukkit.getServer().getConsoleSender() : sender).sendMessage(msg);
            return;
        }
        // The placeholder hook is applied only on this fallback player path, not in the
        // MiniMessage branch above.
        PlaceholderHook hook = ComponentRegistry.getInstance().getComponent(PlaceholderHook.class);
        if (hook != null) {
            msg = hook.replaceForSender(sender, msg);
        }
        BaseComponent[] json = toComponents(msg);
        // A single component is not sent as JSON; the text goes on to the legacy handling below.
        if (json != null && json.length > 1) {
            sender.spigot().sendMessage(json);
            return;
        }
        // On servers with ChatColor.of(Color), converting to components keeps hex colours that
        // plain sendMessage would not carry.
        if (ColorFormatter.getTranslator().isHexSupported()) {
            sender.spigot().sendMessage(TextComponent.fromLegacyText(msg));
        } else {
            sender.sendMessage(msg);
        }
    }

    /**
     * If the language prefix lookup throws, for example when it returns null and replace rejects
     * it, the message is still coloured but keeps %prefix% unreplaced.
     */
    public static String applyPrefix(CommandSender sender, String msg) {
        try {
            String prefixed = msg.replace("%prefix%", ConfigUtils.getString(ConfigUtils.getLang(sender), "lang.prefix"));
            return ColorFormatter.color(prefixed);
        } catch (Throwable stuff) {}
        return ColorFormatter.color(msg);
    }

    /**
     * Returns null instead of throwing when the text is not valid chat JSON.
     */
    public static BaseComponent[] toComponents(String msg) {
        try {
            return ComponentSerializer.parse(msg);
        } catch (Throwable ex) {
            return null;
        }
    }

    public static void runActions(Player p, String commandActions) {
        runActions(p, commandActions, null);
    }

    /**
     * commandActions must not be null. Placeholders are filled before the command runs, and fun
     * sees the already-filled text.
     */
    public static void runActions(Player p, String commandActions, Function<String, String> fun) {
        if (commandActions.isEmpty()) return;
        // Calls made off the main thread are re-run on it through the scheduler, so the command
        // always executes synchronously.
        if (!Bukkit.isPrimaryThread()) {
            plugin.getTaskScheduler().runSync(() -> runActions(p, commandActions, fun));
            return;
        }
        // With no player, %player% is left in place literally.
        String actions = commandActions.replace("%player%", p == null ? "%player%" : p.getName());
        for (Placeholder placeholder : Placeholder.PLACEHOLDERS) {
            if (!actions.contains(placeholder.getKey())) continue;
            // Each replacer receives p, which may be null.
            actions = actions.replace(placeholder.getKey(), (CharSequence) placeholder.getReplacer().apply(p));
        }
        if (fun != null) {
            actions = fun.apply(actions);
        }
        try {
            // An IllegalArgumentException is logged with the unfilled action text; other
            // exceptions propagate.
            Commands.execute(p, actions);
        } catch (IllegalArgumentException ex) {
            logInfo("Failed to execute command \"" + commandActions + "\"\n because it requires a player and none was provided, use a different action!");
        }
    }

    public static String formatNumber(double d) {
        return formatNumber(d, true);
    }

    /**
     * With shrt and the short-format setting enabled, the short form wins. Otherwise whole numbers
     * use settings.number-format and fractional ones use settings.number-format-decimal.
     */
    public static String formatNumber(double d, boolean shrt) {
        if (shrt && ConfigUtils.getConfig().getBoolean("settings.number-format-short")) {
            return formatShortNumber(d);
        }
        String pattern = ConfigUtils.getConfig().getString("settings.number-format", "#,###.##");
        String stringD = ConfigUtils.getConfig().getString("settings.number-format-decimal", "#,##0.00");
        String formatLocality = ConfigUtils.getConfig().getString("settings.format-locale", "en");

        // With the defaults and locale en, 1500.0 has no fraction and gives "1,500", while 2.5
        // gives "2.50".
        return new DecimalFormat(d % 1 == 0 ? pattern : stringD, new DecimalFormatSymbols(new Locale(formatLocality))).format(d);
    }

    public static String formatShortNumber(double d) {
        String[] numberName = {"", "K", "M", "B", "T", "Q", "s", "S"};
        int arrayLenIndex = 0;

        // Divides by 1000 until the value is below 1000 or the last suffix is reached. For
        // example, 1234567 becomes 1.234567 with "M" and prints "1.23M". Negative values are never
        // divided.
        while (d / 1000 >= 1 && arrayLenIndex + 1 < numberName.length) {
            d = d / 1000;
            arrayLenIndex++;
        }

        DecimalFormat decimalFormat = new DecimalFormat("#.##");

        return String.format("%s%s", decimalFormat.format(d), numberName[arrayLenIndex]);
    }

    public static String formatDate(long l, boolean time) {
        // Zero is treated as no date.
        if (l == 0) return "N/A";
        String pattern = ConfigUtils.getConfig().getString("settings.date-format", "dd/MM/yyy");
        String timePattern = ConfigUtils.getConfig().getString("settings.date-format-time", "dd/MM/yyy HH:mm:ss");
        String formatLocality = ConfigUtils.getConfig().getString("settings.format-locale", "en");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(time ? timePattern : pattern, new Locale(formatLocality));
        String tzId = ConfigUtils.getString(ConfigUtils.getConfig(), "settings.date-format-timezone");
        TimeZone tp = tzId == null ? null : TimeZone.getTimeZone(tzId);
        // TimeZone.getTimeZone answers GMT for ids it does not know, so a GMT result for an id not
        // starting with "GMT" counts as unknown and the JVM default zone is used.
        if (tp == null || (tp.getID().equals("GMT") && !tzId.startsWith("GMT"))) {
            tp = TimeZone.getDefault();
        }
        simpleDateFormat.setTimeZone(tp);
        return simpleDateFormat.format(l);
    }

    public static String formatDuration(long long1, boolean secs) {
        // Milliseconds are truncated to whole seconds.
        long long2 = long1 / 1000;
        StringBuilder duration = new StringBuilder();

        ConfigurationSection section = ConfigUtils.getConfig().getConfigurationSection("settings.timer-display");
        long2 = appendUnit(duration, long2, 86400, q -> q == 1 ? ConfigUtils.getString(section, "day").replace("%day%", String.valueOf(q)) : ConfigUtils.getString(section, "days").replace("%day%", String.valueOf(q)));
        long2 = appendUnit(duration, long2, 3600, q -> q == 0 ? "" : q == 1 ? ConfigUtils.getString(section, "hour").replace("%hour%", String.valueOf(q)) : ConfigUtils.getString(section, "hours").replace("%hour%", String.valueOf(q)));
        long2 = appendUnit(duration, long2, 60, q -> q == 0 ? "" : q == 1 ? ConfigUtils.getString(section, "minute").replace("%minute%", String.valueOf(q)) : ConfigUtils.getString(section, "minutes").replace("%minute%", String.valueOf(q)));
        if (secs) {
            appendUnit(duration, long2, 1, (q) -> {
                return q == 0 ? "" : q == 1 ? ConfigUtils.getString(section, "second").replace("%second%", String.valueOf(q)) : ConfigUtils.getString(section, "seconds").replace("%second%", String.valueOf(q));
            });
        }

        // The greedy .* makes the match end at the last space, so exactly that space is removed,
        // normally the one after the final unit label.
        String dur = duration.toString().replaceFirst("(?s)(.*) ", "$1");

        // Nothing was appended, so fall back to showing one minute
        if (dur.isEmpty()) {
            String minute = ConfigUtils.getString(section, "minute");
            return minute.replace("%minute%", String.valueOf(1)).trim();
        }
        return dur;
    }

    /**
     * Appends the unit label only when the value holds at least one whole unit, and returns what
     * is left over; otherwise the value is returned unchanged.
     */
    private static long appendUnit(StringBuilder duration, long long2, long minimumSeconds, Function<Long, String> function) {
        long quotient;
        if ((quotient = long2 / minimumSeconds) > 0) {
            duration.append(function.apply(quotient));
            // Since long2 is below (quotient+1)*minimumSeconds, this leaves the plain remainder:
            // 7300 with 3600 gives quotient 2 and remainder 100.
            long2 %= quotient * minimumSeconds;
        }
        return long2;
    }

    public static int parseDuration(String time) {
        // Every 'r' is removed before matching, wherever it appears.
        String number = time.replace("r", "");
        // Input without a d, h, m or s suffix is returned as a plain integer with no unit
        // conversion, or -1 if it is not one.
        if (!number.matches("\\d{1,8}[dhms]")) {
            try {
                return Integer.parseInt(number);
            } catch (Exception e) {
                return -1;
            }
        }
        ConfigurationSection section = ConfigUtils.getConfig().getConfigurationSection("settings.timer-display");
        List<String> list = Arrays.asList(ConfigUtils.getString(section, "days"), ConfigUtils.getString(section, "hours"), ConfigUtils.getString(section, "minutes"), ConfigUtils.getString(section, "seconds"));
        char lastChar = number.charAt(number.length() - 1);
        for (String str : list) {
            if (!str.startsWith(String.valueOf(lastChar))) {
                continue;
            }
            lastChar = str.charAt(0);
        }
        int c = 1;
        // The cases deliberately fall through: d gives 24*60*60 = 86400, h gives 3600, m gives 60
        // and s gives 1, and each then strips the suffix. For example, "2h" yields 7200.
        switch (lastChar) {
            case 'd':
                c *= 24;
            case 'h':
                c *= 60;
            case 'm':
                c *= 60;
            case 's':
                number = number.substring(0, number.length() - 1);
                break;
        }
        if (Integer.parseInt(number) < 0) return -1;
        // At most 8 digits times 86400 can pass int range for large day counts, which gives -1.
        long result = (long) c * Integer.parseInt(number);
        // For example, "30000d" gives 2592000000, which is above 2147483647 and returns -1.
        return result > Integer.MAX_VALUE ? -1 : (int) result;
    }

    /**
     * Runs the callable on the main thread, rescheduling itself there if needed, then passes the
     * result to done on an async task.
     */
    public static <T> void callAsync(Callable<T> run, Consumer<T> done) {
        TaskScheduler scheduler = AuctionPlugin.getInstance().getTaskScheduler();
        if (!Bukkit.isPrimaryThread()) {
            scheduler.runSync(() -> callAsync(run, done));
            return;
        }
        try {
            T c = null;
            try {
                // A failure is logged only as a debug message, and done still runs, receiving
                // null.
                c = run.call();
            } catch (Throwable t) {
                debug(t.getMessage());
            }
            T finalC = c;
            scheduler.runAsync(r -> {
                done.accept(finalC);
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Entries are split on newline in order; String.split drops trailing empty parts, so "a\n"
     * contributes only "a".
     */
    public static List<String> splitLines(List<String> list) {
        List<String> lines = new ArrayList<>();
        list.forEach(string -> lines.addAll(Arrays.asList(string.split("\n"))));
        return lines;
    }
}
