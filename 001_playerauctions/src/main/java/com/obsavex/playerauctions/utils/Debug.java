/*
 * Static helpers for logging, chat messages, command running and number, date and duration
 * formatting, all reading their settings from the plugin configuration. Messages go through
 * formatMessage for the prefix and colours, then optional placeholders, then Adventure when the
 * library loader has URLs, else the console or Bungee components. bukkitAudiences and miniMessage
 * are created on first use and kept in static fields for later calls. Command running and
 * callAsync move themselves onto the main thread before doing any work.
 */
package com.obsavex.playerauctions.utils;

import com.obsavex.playerauctions.DatabaseManager;
import com.obsavex.playerauctions.commands.CommandDispatcher;
import com.obsavex.playerauctions.messaging.Placeholder;
import com.obsavex.playerauctions.messaging.PlayerPlaceholders;
import com.obsavex.playerauctions.libs.commands.utils.ReflectionUtils;
import com.obsavex.playerauctions.commands.hooks.PlaceholderParser;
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

public class Debug {

	/**
	 * Resolved once when the class is initialised, so every helper uses the instance returned at
	 * that moment.
	 */
	protected static final DatabaseManager plugin = DatabaseManager.getInstance();
	/**
	 * Typed as Object because the Adventure classes are loaded by reflection through the plugin's
	 * library loader; filled on the first Adventure send and reused after that.
	 */
	protected static Object bukkitAudiences;
	protected static Object miniMessage;

	public static void logInfo(String message) {
		if (message == null || message.isEmpty()) return;
		Bukkit.getLogger().info("[" + Debug.plugin.getName() + "] " + message);
	}
	/**
	 * This method is for logging debug
	 * messages to console. Will not
	 * have any affect if debug is
	 * disabled.
	 *
	 * @param message the message
	 */
	public static void logDebug(String message) {
		logDebugLevel(message, LogLevel.MINOR);
	}
	/**
	 * The load check comes first because the configuration is read straight after it. When the
	 * configured name resolves to null, nothing is logged at any level.
	 */
	public static void logDebugLevel(String message, LogLevel level) {
		if (!DatabaseManager.isLoaded()) return;
		LogLevel debugLevel = LogLevel.fromName(DatabaseManager.getConfiguration(false).getString("settings.debug"));
		// A message is logged only when its level's ordinal is at most the configured level's
		// ordinal, so a MINOR message needs a configured level declared at or after MINOR.
		if (debugLevel == null || level.ordinal() > debugLevel.ordinal()) {
			return;
		}
		if (message == null) return;
		Bukkit.getServer().getLogger().info("[" + Debug.plugin.getName() + "] " + "[DEBUG - " + level.name() + "] " + message);
	}

	@SuppressWarnings("deprecation")
	public static void sendMessage2(CommandSender commandSender, String message) {
		sendFormattedMessage(commandSender, message, null);
	}

	public static void sendFormattedMessage(CommandSender commandSender, String message, PlayerPlaceholders playerPlaceholders) {
		// Null, empty and whitespace-only messages are dropped before any formatting.
		if (message == null || message.trim().isEmpty()) return;
		String messageFormatted = formatMessage(commandSender, message);
		if (playerPlaceholders != null) {
			messageFormatted = playerPlaceholders.replace(messageFormatted);
		}
		try {
			// Any Throwable on the reflective path is swallowed, and the method falls through to
			// the plain Bukkit path below. A null sender is sent to the console here.
			if (Debug.plugin.getLibraryLoader().getURLs().length != 0) {
				bukkitAudiences = bukkitAudiences == null ? ReflectionUtils.loadClass("net.kyori.adventure.platform.bukkit.BukkitAudiences", Debug.plugin.getLibraryLoader()).getMethod("create", Plugin.class).invoke(null, Debug.plugin) : bukkitAudiences;
				miniMessage = miniMessage == null ? ReflectionUtils.loadClass("net.kyori.adventure.text.minimessage.MiniMessage", Debug.plugin.getLibraryLoader()).getMethod("miniMessage").invoke(null) : miniMessage;
				Object object = ReflectionUtils.getAccessibleMethod(bukkitAudiences.getClass(), "sender", CommandSender.class).invoke(bukkitAudiences, commandSender == null ? Bukkit.getConsoleSender() : commandSender);
				Object adventureMessage = ReflectionUtils.getAccessibleMethod(miniMessage.getClass(), "deserialize", String.class).invoke(miniMessage, messageFormatted);
				object.getClass().getMethod("sendMessage", ReflectionUtils.loadClass("net.kyori.adventure.text.Component", Debug.plugin.getLibraryLoader())).invoke(object, adventureMessage);
				return;
			}
		} catch (Throwable ignored) {}
		// Non-players, including a null sender, get the formatted text on the console without
		// further placeholder or JSON handling.
		if (!(commandSender instanceof Player)) {
			Bukkit.getServer().getConsoleSender().sendMessage(messageFormatted);
			return;
		}
		String possibleJsonMessage = new PlaceholderParser().setPlaceholders(commandSender, messageFormatted);
		BaseComponent[] baseComponents = parseComponents(possibleJsonMessage);
		// Only a parse with more than one component is sent as JSON rich text; a null or
		// single-component result falls through to legacy or plain sending.
		if (baseComponents != null && baseComponents.length > 1) {
			commandSender.spigot().sendMessage(baseComponents);
			return;
		}
		if (ColorFormatter.getInstance().useLegacyComponents()) {
			commandSender.spigot().sendMessage(TextComponent.fromLegacyText(possibleJsonMessage));
			return;
		}
		commandSender.sendMessage(possibleJsonMessage);
	}

	public static String formatMessage(CommandSender commandSender, String message) {
		try {
			// %prefix% is replaced with the sender's language prefix. If that lookup throws, the
			// message is still colourised, with %prefix% left in place.
			return ColorFormatter.colorize(message.replace("%prefix%", DatabaseManager.getString(DatabaseManager.getLanguageConfig(commandSender), "lang.prefix")));
		} catch (Throwable ex) {
			return ColorFormatter.colorize(message);
		}
	}

	public static net.md_5.bungee.api.chat.BaseComponent[] parseComponents(String json) {
		try {
			// Any parse failure returns null so that callers treat the text as non-JSON.
			return ComponentSerializer.parse(json);
		} catch (Throwable ex) {
			return null;
		}
	}

	public static void runCommand(Player player, String cmd) {
		runCommandWithFunction(player, cmd, null);
	}

	public static void runCommandWithFunction(Player player, String cmd, Function<String, String> replaceFunction) {
		// A null cmd throws here rather than returning.
		if (cmd.isEmpty()) return;
		// Called off the main thread, it reschedules itself with the same arguments as a
		// main-thread task and returns.
		if (!Bukkit.isPrimaryThread()) {
			Bukkit.getScheduler().runTask(Debug.plugin, () -> runCommandWithFunction(player, cmd, replaceFunction));
			return;
		}
		// With no player, %player% is left in the text unchanged.
		String commandToRun = cmd.replace("%player%", player == null ? "%player%" : player.getName());
		for (Placeholder placeholder : Placeholder.PLACEHOLDERS) {
			if (!commandToRun.contains(placeholder.getKey())) continue;
			commandToRun = commandToRun.replace(placeholder.getKey(), placeholder.getReplacer().apply(player));
		}
		// The caller's function runs last, so it sees the text after every built-in replacement.
		if (replaceFunction != null) {
			commandToRun = replaceFunction.apply(commandToRun);
		}
		try {
			CommandDispatcher.dispatch(player, commandToRun);
		} catch (IllegalArgumentException ex) {
			// The log shows the original cmd, not the text after replacements.
			Debug.logInfo("Failed to execute command \"" + cmd + "\"\n because it requires a player and none was provided, use a different action!");
		}
	}

	public static String formatNumber(double p) {
		return formatNumberOption(p, true);
	}

	public static String formatNumberOption(double price, boolean shorten) {
		// Shortening needs both the argument and the settings.number-format-short flag.
		if (shorten && DatabaseManager.getMainConfig().getBoolean("settings.number-format-short")) {
			return formatShortNumber(price);
		}
		String format = DatabaseManager.getMainConfig().getString("settings.number-format", "#,###.##");
		String formatDecimal = DatabaseManager.getMainConfig().getString("settings.number-format-decimal", "#,##0.00");
		String formatLocale = DatabaseManager.getMainConfig().getString("settings.format-locale", "en");
		// Whole numbers use format and fractional ones use formatDecimal: with the defaults, 1500
		// gives "1,500" and 1500.5 gives "1,500.50", with symbols taken from the configured
		// locale.
		DecimalFormat decimalFormat = new DecimalFormat(price%1 == 0 ? format : formatDecimal, new DecimalFormatSymbols(new Locale(formatLocale)));
		return decimalFormat.format(price);
	}

	/**
	 * Divides by 1000 while the value is at least 1000 and a next suffix exists. For example,
	 * 2,500,000 goes to 2500, then 2.5 with i = 2, giving "2.5M". Negative values are never
	 * divided, so they get no suffix. Past the last suffix the number stays above 1000.
	 */
	public static String formatShortNumber(double number) {
		String[] suffixes = new String[]{"", "K", "M", "B", "T", "Q", "s", "S"};
		int i = 0;
		while (number / 1000 >= 1) {
			if (i + 1 >= suffixes.length) {
				break;
			}
			number = number / 1000;
			i++;
		}
		DecimalFormat formatter = new DecimalFormat("#.##");
		return String.format("%s%s", formatter.format(number), suffixes[i]);
	}

	public static String formatDate(long unix, boolean includeTime) {
		// Zero is treated as "no date" rather than formatted as the epoch.
		if (unix == 0) return "N/A";
		String format = DatabaseManager.getMainConfig().getString("settings.date-format", "dd/MM/yyy");
		String timeFormat = DatabaseManager.getMainConfig().getString("settings.date-format-time", "dd/MM/yyy HH:mm:ss");
		String formatLocale = DatabaseManager.getMainConfig().getString("settings.format-locale", "en");
		SimpleDateFormat formatter = new SimpleDateFormat(includeTime ? timeFormat : format, new Locale(formatLocale));
		// TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an unknown ID falls
		// back to the server's zone.
		String timeZoneId = DatabaseManager.getString(DatabaseManager.getMainConfig(), "settings.date-format-timezone");
		TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
		// An ID that itself starts with GMT keeps the GMT zone it resolved to.
		if (timeZone.getID().equals("GMT") && !timeZoneId.startsWith("GMT")) timeZone = null;
		formatter.setTimeZone(timeZone == null ? TimeZone.getDefault() : timeZone);
		// The long is formatted as epoch milliseconds.
		return formatter.format(unix);
	}

	public static String formatDuration(long milliseconds, boolean includeSeconds) {
		// Sub-second remainders are dropped. Each unit below takes the remainder from the one
		// before. For example, 90,061,000 ms is 90,061 s, which gives 1 day, 1 hour, 1 minute and
		// then 1 second when seconds are included.
		long totalSeconds = milliseconds / 1000;
		StringBuilder sb = new StringBuilder();
		ConfigurationSection timerDisplay = DatabaseManager.getMainConfig().getConfigurationSection("settings.timer-display");
		totalSeconds = timeAppend(sb, totalSeconds, 86400, (timeDuration) -> timeDuration == 1 ? DatabaseManager.getString(timerDisplay, "day").replace("%day%", String.valueOf(timeDuration))
				: DatabaseManager.getString(timerDisplay, "days").replace("%day%", String.valueOf(timeDuration)));
		totalSeconds = timeAppend(sb, totalSeconds, 3600, (timeDuration) -> timeDuration == 0 ? "" : timeDuration == 1 ? DatabaseManager.getString(timerDisplay, "hour").replace("%hour%", String.valueOf(timeDuration))
				: DatabaseManager.getString(timerDisplay, "hours").replace("%hour%", String.valueOf(timeDuration)));
		totalSeconds = timeAppend(sb, totalSeconds, 60, (timeDuration) -> timeDuration == 0 ? "" : timeDuration == 1 ? DatabaseManager.getString(timerDisplay, "minute").replace("%minute%", String.valueOf(timeDuration))
				: DatabaseManager.getString(timerDisplay, "minutes").replace("%minute%", String.valueOf(timeDuration)));
		if (includeSeconds) {
			timeAppend(sb, totalSeconds, 1, (timeDuration) -> timeDuration == 0 ? "" : timeDuration == 1 ? DatabaseManager.getString(timerDisplay, "second").replace("%second%", String.valueOf(timeDuration))
					: DatabaseManager.getString(timerDisplay, "seconds").replace("%second%", String.valueOf(timeDuration)));
		}
		// drop the trailing space left by the last appended unit
		String time = sb.toString().replaceFirst("(?s)(.*) ", "$1");
		// A duration under one minute with seconds excluded, or a zero duration, shows the
		// configured one-minute text instead of an empty string.
		if (time.isEmpty()) {
			time = DatabaseManager.getString(timerDisplay, "minute").replace("%minute%", String.valueOf(1));
		}
		return time;
	}

	private static long timeAppend(StringBuilder sb, long totalSeconds, long timeConversion, Function<Long, String> returnString) {
		long i;
		// A unit is appended only when at least one whole unit fits, so its lambda never receives
		// zero.
		if ((i = totalSeconds / timeConversion) > 0) {
			sb.append(returnString.apply(i));
			// Since i is the floored quotient, this equals totalSeconds % timeConversion. For
			// example, 3661 % (1 × 3600) = 61.
			totalSeconds = totalSeconds % (i * timeConversion);
		}
		return totalSeconds;
	}

	public static <T> void callAsync(Callable<T> callable, Consumer<T> consumer) {
		// Off the main thread, the call reschedules itself onto the main thread before running the
		// callable.
		if (!Bukkit.isPrimaryThread()) {
			Bukkit.getScheduler().runTask(DatabaseManager.getInstance(), () -> callAsync(callable, consumer));
			return;
		}
		try {
			T t = null;
			try {
				// The callable runs on the main thread, and only the consumer runs asynchronously.
				// If the callable throws, its message is logged at debug level and the consumer
				// receives null.
				t = callable.call();
			} catch (Throwable ex) {
				Debug.logDebug(ex.getMessage());
			}
			T finalT = t;
			Bukkit.getScheduler().runTaskAsynchronously(Debug.plugin, () -> consumer.accept(finalT));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static List<String> splitLines(List<String> list) {
		List<String> newList = new ArrayList<>();
		// Each entry is split on newlines and flattened in order. String.split drops trailing
		// empty pieces, so "a\n" gives just "a".
		list.forEach((line) -> newList.addAll(Arrays.asList(line.split("\n"))));
		return newList;
	}
}
