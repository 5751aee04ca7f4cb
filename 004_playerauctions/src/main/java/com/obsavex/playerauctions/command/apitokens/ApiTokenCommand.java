/*
 * Defines the base API-token sub command. It sends the sender the localized REST API help lines
 * and completes the second word of the sibling token sub commands. Its name, permission, enabled
 * state and parent are read when the object is built, so the language config and the plugin's
 * settings must be loaded first.
 */
package com.obsavex.playerauctions.command.apitokens;

import com.obsavex.playerauctions.BasePlugin;
import com.obsavex.playerauctions.command.CommandInfo;
import com.obsavex.playerauctions.lib.command.api.CommandContext;
import com.obsavex.playerauctions.lib.command.api.base.SubCommand;
import com.obsavex.playerauctions.utils.LangConfig;
import com.obsavex.playerauctions.utils.MessageUtils;
import com.obsavex.playerauctions.web.rest.ApiConfig;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;

public class ApiTokenCommand extends SubCommand {

    public ApiTokenCommand() {
        // With no language config loaded, the name falls back to "APIKEYS".
        super(LangConfig.getConfig() == null ? "APIKEYS" : LangConfig.getConfig().getString("settings.sub-commands.apitokens-command-name"));
        ConfigurationSection section = LangConfig.getConfig() == null ? null : LangConfig.getConfig().getConfigurationSection("settings.sub-commands");
        CommandInfo commandInfo = ((BasePlugin) plugin).getCommandInfo();
        ApiConfig config = ((BasePlugin) plugin).getApiConfig();
        // Without command info, the permission, enabled state and parent keep their defaults.
        if (commandInfo == null) return;

        this.setPermissions(commandInfo.getPermissionPrefix() + ".apitokens");
        // A missing sub-commands section or API config disables the command.
        this.setEnabled(config != null && config.isApiEnabled() && section != null && section.getBoolean("apitokens-command"));
        this.setParentCommand(commandInfo.getName());
    }

    @Override
    public void execute(CommandContext context) {
        CommandSender sender = context.getSender();
        // The default documentation address is built from the lowercased plugin name.
        String documentation = LangConfig.getConfig()
                .getString("settings.documentation", "https://docs.example/projects/" + plugin.getName().toLowerCase() + "/restapi");
        for (String s : LangConfig.getLang(sender).getStringList("lang.restapi.help"))
            MessageUtils.sendMessage(sender, s.replace("%documentation%", documentation));
    }

    @Override
    public List<String> tabComplete(CommandContext context) {
        // Completions are offered only for the second argument. For example, a sibling named
        // "tokens delete" whose alias starts with this name adds "delete".
        if (context.getArgs().length != 2) return null;
        // Suggest the second word of every other enabled sub command that belongs under this one.
        return this.getParent().getSubCommands().stream()
                .filter(c -> c.isEnabled() && c != this && c.getAliases().stream().anyMatch(s -> s.startsWith(this.getName())))
                .map(c -> c.getName().split(" ")[1]).collect(Collectors.toList());
    }
}
