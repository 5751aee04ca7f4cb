package com.obsavex.playerauctions.libs.commands;

import com.obsavex.playerauctions.libs.commands.api.CommandContext;
import com.obsavex.playerauctions.libs.commands.api.command.SubCommand;
import com.obsavex.playerauctions.libs.commands.api.command.Handler;
import com.obsavex.playerauctions.libs.commands.api.command.Command;
import com.obsavex.playerauctions.libs.commands.api.support.Named;
import com.obsavex.playerauctions.libs.commands.registry.CommandRegistry;
import com.obsavex.playerauctions.libs.commands.utils.ClassScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.help.HelpTopic;
import org.bukkit.help.IndexHelpTopic;
import org.bukkit.permissions.Permissible;
import org.bukkit.plugin.java.JavaPlugin;

public final class CommandManager {

	private final Named placeholders;
	private final JavaPlugin plugin;
	private final Class<?> pluginClass;
	private final List<Command> commands = new ArrayList<>();
	private final List<Handler> handlers = new ArrayList<>();
	private static final HashMap<String, CommandManager> instances = new HashMap<>();

	public CommandManager(final JavaPlugin plugin, final Class<?> pluginClass) {
		this.plugin = plugin;
		this.pluginClass = pluginClass;
		this.placeholders = new Named(this);
		final String[] split = pluginClass.getPackage().getName().split("\\.");
		// Keyed by the first three package segments, so the package needs at least three. A later
		// manager with the same prefix replaces the earlier one.
		instances.put((split[0] + "." + split[1] + "." + split[2]), this);
	}

	public static CommandManager forPackage(final String s) {
		return instances.get(s);
	}

	/**
	 * Get the plugin
	 * @return javaplugin
	 */

	public JavaPlugin getPlugin() {
		return plugin;
	}

	/**
	 * Get the helper created for this manager
	 * @return the helper
	 */

	public Named getPlaceholders() {
		return placeholders;
	}

	/**
	 * Get all registered commands
	 * 
	 * @return list of commands
	 */
	public List<Command> getCommands() {
		return commands;
	}

	/**
	 * Find a command
	 * @param s The input of the command
	 * @return the command else null
	 */
	public Command findCommand(final String s) {
		if (s == null) return null;
		// Input is lowercased before the alias lookup, so only lowercase aliases can match. The
		// first registered command with the alias wins.
		return this.commands.stream().filter(command -> command.getAliases().contains(s.toLowerCase())).findFirst().orElse(null);
	}

	/**
	 * Find a sub command
	 * @param cmd The command class
	 * @param s The input of the command
	 * @return the command else null
	 */
	public SubCommand findSubCommand(final Command cmd, final String s) {
		if (s == null) return null;
		return cmd.getSubCommands().stream().filter(command -> command.getAliases().contains(s.toLowerCase())).findFirst().orElse(null);
	}

	/**
	 * Check if a command sender has permission to the command
	 * @param command the command to check permission for
	 * @param sender the sender
	 * @return true if sender doesnt have permission
	 */

	public boolean lacksPermission(final Command command, final CommandSender sender) {
		// An empty permission list means no restriction. Otherwise holding any one listed
		// permission is enough.
		return !command.getPermissions().isEmpty() && command.getPermissions().stream().noneMatch(((Permissible) sender)::hasPermission);
	}

	/**
	 * Check if a command sender has permission to the command
	 * @param command the command to check permission for
	 * @param sender the sender
	 * @return true if sender doesnt have permission
	 */

	public boolean lacksPermission(final SubCommand command, final CommandSender sender) {
		return !command.getPermissions().isEmpty() && command.getPermissions().stream().noneMatch(((Permissible) sender)::hasPermission);
	}

	/**
	 * Auto register all commands
	 */

	public CommandManager register() {
		return this.register(Collections.emptyList(), true);
	}

	/**
	 * Auto register all commands
	 * @return CommandManager
	 */

	public CommandManager register(final boolean includeHelp) {
		return this.register(Collections.emptyList(), includeHelp);
	}

	/**
	 * Register a list of commands
	 * @param cmds The commands
	 * @return CommandManager
	 */

	public CommandManager register(final List<Command> cmds) {
		return this.register(cmds, true);
	}

	/**
	 * Register a list of commands
	 * @param cmds The commands
	 * @return CommandManager
	 */

	public CommandManager register(final List<Command> cmds, final boolean includeHelp) {
		final List<HelpTopic> helpTopics = new ArrayList<>();
		try {
			// An explicit list skips the package scan entirely.
			if (!cmds.isEmpty()) {
				for (final Command command : cmds) {
					this.addCommand(command, includeHelp, helpTopics);
				}
				return this.registerHelpTopic(helpTopics);
			}
			// Frame 1 is the caller. When an overload of this class delegated here, frame 2 is the
			// outside caller. The scan uses that caller's package prefix, not pluginClass's.
			String className = new Exception().getStackTrace()[1].getClassName();
			if (className.equals(this.getClass().getName())) {
				className = new Exception().getStackTrace()[2].getClassName();
			}
			final String[] split = className.split("\\.");
			final String name = split[0] + "." + split[1] + "." + split[2];
			// Scans the jar that holds pluginClass, limited to the caller's package prefix.
			final HashMap<Class<?>, List<Class<?>>> subclasses = ClassScanner.findSubclasses(this.pluginClass, name, SubCommand.class, Command.class);
			if (subclasses.get(Command.class) == null) {
				return this;
			}
			final List<Class<?>> classes = subclasses.get(SubCommand.class);
			for (final Class<?> clazz : subclasses.get(Command.class)) {
				try {
					// Needs an accessible no-argument constructor; a class without one is skipped.
					// Other exceptions end the whole scan at the outer catch, but commands added so
					// far are kept and the help topic is still registered.
					final Command cmd = (Command) clazz.newInstance();
					this.addCommand(cmd, includeHelp, helpTopics);
					if (classes == null) {
						continue;
					}
					for (final Class<?> other : classes) {
						try {
							if (other.isAnonymousClass()) {
								continue;
							}
							final SubCommand subcmd = (SubCommand) other.newInstance();
							// Sub-commands are tied to a parent by name, not by instance. Each
							// SubCommand class is created once per scanned command and kept only
							// for its named, enabled parent.
							if (subcmd.getParent() == null || !subcmd.getParent().getName().equals(cmd.getName()) || !subcmd.isEnabled()) {
								continue;
							}
							cmd.getSubCommands().add(subcmd);
							if (subcmd instanceof Handler) {
								this.handlers.add((Handler) subcmd);
							}
						} catch (InstantiationException | IllegalAccessException ignored) {
						}
					}
				} catch (InstantiationException | IllegalAccessException ignored) {
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return this.registerHelpTopic(helpTopics);
	}

	private void addCommand(final Command command, final boolean includeHelp, final Collection<HelpTopic> helpTopics) {
		// Disabled commands never reach the registry, the command list or the handlers.
		if (!command.isEnabled()) return;
		CommandRegistry.register(command, includeHelp, helpTopics);
		this.commands.add(command);
		if (command instanceof Handler) {
			this.handlers.add((Handler) command);
		}
	}

	private CommandManager registerHelpTopic(final Collection<HelpTopic> helpTopics) {
		// Runs syncCommands 20 to 30 ticks later, since nextInt(11) gives 0 to 10. It is scheduled
		// on every register call.
		Bukkit.getScheduler().runTaskLaterAsynchronously(this.plugin, CommandRegistry::syncCommands, 20 + new Random().nextInt(11));
		Bukkit.getHelpMap().addTopic(new IndexHelpTopic(this.plugin.getName(), "All commands for " + this.plugin.getName(), null, helpTopics, "Below is a list of all " + this.plugin.getName() + " commands:"));
		return this;
	}

	/**
	 * Dynamically remove one or multiple commands
	 * @param commands The commands to remove
	 */

	public void unregister(final Command... commands) {
		Arrays.stream(commands).forEach(command -> {
			this.commands.remove(command);
			CommandRegistry.unregister(command);
		});
	}

	/**
	 * Dynamically remove all commands from a plugin
	 * @param plugin JavaPlugin
	 */

	public void unregisterPlugin(final JavaPlugin plugin) {
		// Iterates over a copy because removing from the list being iterated would throw
		// ConcurrentModificationException.
		for (final Command command : new ArrayList<>(this.commands)) {
			if (!command.plugin.equals(plugin)) {
				continue;
			}
			CommandRegistry.unregister(command);
			this.commands.remove(command);
		}
	}

	/**
	 * Clear all registered commands
	 */

	public void clearCommands() {
		this.commands.forEach(CommandRegistry::unregister);
		this.commands.clear();
	}

	/**
	 * Manually run handler code
	 * @param handler the handler class, created if not yet known
	 * @param ctx the context to run it with
	 */
	public void dispatch(final Class<? extends Handler> handler, final CommandContext ctx) {
		// Matches the exact class only, so a subclass of the requested handler is not reused.
		final Handler existing = this.handlers.stream().filter(h -> h.getClass().equals(handler)).findFirst().orElse(null);
		// Marked manual before either path runs.
		ctx.setManual(true);
		if (existing != null) {
			existing.execute(ctx);
			return;
		}
		try {
			final Handler newHandler = handler.newInstance();
			newHandler.execute(ctx);
			// Cached only after execute returns normally. If it throws, the next dispatch creates
			// a fresh instance.
			this.handlers.add(newHandler);
		} catch (InstantiationException ignored) {
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
