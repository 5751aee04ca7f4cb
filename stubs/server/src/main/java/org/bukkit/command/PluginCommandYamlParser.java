// Stand-in for the Bukkit API: org.bukkit.command.PluginCommandYamlParser, plugin.yml commands to PluginCommands.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public final class PluginCommandYamlParser {
    private PluginCommandYamlParser() {
    }

    public static List<Command> parse(Plugin plugin) {
        List<Command> commands = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : plugin.getDescription().getCommands().entrySet()) {
            String name = entry.getKey();
            if (name.contains(":")) {
                plugin.getServer().getLogger().severe("Could not load command " + name + " for plugin "
                        + plugin.getName() + ": Illegal Characters");
                continue;
            }
            Map<String, Object> values = entry.getValue();
            PluginCommand command = new PluginCommand(name, plugin);
            Object description = values.get("description");
            Object usage = values.get("usage");
            Object aliases = values.get("aliases");
            Object permission = values.get("permission");
            Object permissionMessage = values.get("permission-message");
            if (description != null) command.setDescription(description.toString());
            if (usage != null) command.setUsage(usage.toString());
            // Aliases containing a colon are kept here, while Bukkit logs each one as having
            // illegal characters and leaves it out.
            if (aliases instanceof List<?> list) {
                List<String> names = new ArrayList<>();
                for (Object alias : list) names.add(alias.toString());
                command.setAliases(names);
            } else if (aliases != null) {
                command.setAliases(List.of(aliases.toString()));
            }
            if (permission != null) command.setPermission(permission.toString());
            if (permissionMessage != null) command.setPermissionMessage(permissionMessage.toString());
            commands.add(command);
        }
        return commands;
    }
}
