// Stand-in for the Bukkit API: org.bukkit.command.SimpleCommandMap, labels and aliases to commands.
package org.bukkit.command;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Server;

public class SimpleCommandMap implements CommandMap {
    protected final Map<String, Command> knownCommands = new LinkedHashMap<>();
    private final Server server;

    /**
     * Starts empty here; Bukkit's constructor also registers its built-in server commands.
     */
    public SimpleCommandMap(Server server) {
        this.server = server;
    }

    public Server getServer() {
        return server;
    }

    @Override
    public void registerAll(String fallbackPrefix, List<Command> commands) {
        for (Command command : commands) register(fallbackPrefix, command);
    }

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        return register(command.getName(), fallbackPrefix, command);
    }

    /** The label is taken only if free; "prefix:label" and free aliases always point at the command. */
    @Override
    public synchronized boolean register(String label, String fallbackPrefix, Command command) {
        label = label.toLowerCase(Locale.ROOT).trim();
        fallbackPrefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        // Bukkit lets a label take over another command's alias entry and removes unregistered
        // aliases from the command; putIfAbsent here does neither.
        boolean registered = knownCommands.putIfAbsent(label, command) == null;
        knownCommands.put(fallbackPrefix + ":" + label, command);
        for (String alias : command.getAliases()) {
            String key = alias.toLowerCase(Locale.ROOT).trim();
            knownCommands.putIfAbsent(key, command);
            knownCommands.putIfAbsent(fallbackPrefix + ":" + key, command);
        }
        if (!registered) command.setLabel(fallbackPrefix + ":" + label);
        return registered;
    }

    @Override
    public boolean dispatch(CommandSender sender, String commandLine) throws CommandException {
        String[] parts = commandLine.split(" ");
        if (parts.length == 0) return false;
        String sentLabel = parts[0];
        Command target = getCommand(sentLabel);
        if (target == null) return false;
        try {
            target.execute(sender, sentLabel, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (CommandException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception executing '" + commandLine + "' in " + target, ex);
        }
        return true;
    }

    @Override
    public synchronized Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Map<String, Command> getKnownCommands() {
        return knownCommands;
    }
}
