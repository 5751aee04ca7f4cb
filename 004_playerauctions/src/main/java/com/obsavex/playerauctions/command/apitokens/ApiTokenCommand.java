package com.obsavex.playerauctions.command.apitokens;

import com.obsavex.playerauctions.PlayerAuctionsPlugin;
import com.obsavex.playerauctions.core.CommandInfo;
import com.obsavex.playerauctions.framework.command.base.CommandContext;
import com.obsavex.playerauctions.framework.command.base.sub.SubCommand;
import com.obsavex.playerauctions.utils.PluginUtils;
import com.obsavex.playerauctions.utils.MessageUtils;
import com.obsavex.playerauctions.web.rest.ApiConfig;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Parent API token command; on its own it shows the help text with the documentation link filled
 * in.
 */
public class ApiTokenCommand extends SubCommand {

    public ApiTokenCommand() {
        super(PluginUtils.getConfig() == null ? "APIKEYS" : PluginUtils.getConfig().getString("settings.sub-commands.apitokens-command-name"));
        ConfigurationSection section = PluginUtils.getConfig() == null ? null : PluginUtils.getConfig().getConfigurationSection("settings.sub-commands");
        CommandInfo commandInfo = ((PlayerAuctionsPlugin) plugin).getCommandInfo();
        ApiConfig config = ((PlayerAuctionsPlugin) plugin).getApiConfig();
        if (commandInfo == null) return;

        this.setPermissions(commandInfo.getPermissionPrefix() + ".apitokens");
        // Enabled only while the REST API is on and the "apitokens-command" flag is true.
        this.setEnabled(config != null && config.isApiEnabled() && section != null && section.getBoolean("apitokens-command"));
        this.setPluginName(commandInfo.getName());
    }

    @Override
    public void execute(CommandContext context) {
        CommandSender sender = context.getSender();
        String documentation = PluginUtils.getConfig()
                .getString("settings.documentation", "https://docs.example/projects/" + plugin.getName().toLowerCase() + "/restapi");
        for (String s : PluginUtils.getLanguageConfig(sender).getStringList("lang.restapi.help"))
            MessageUtils.sendMessage2(sender, s.replace("%documentation%", documentation));
    }

    @Override
    public List<String> tabComplete(CommandContext context) {
        // Only the second word is completed; deeper arguments are left to the sub commands
        // themselves.
        if (context.getArgs().length != 2) return null;
        // Suggest the second word of every other enabled sub command that belongs under this one.
        return this.getCommandManager().getSubCommands().stream()
                .filter(c -> c.isEnabled() && c != this && c.getAliases().stream().anyMatch(s -> s.startsWith(this.getName())))
                .map(c -> c.getName().split(" ")[1]).collect(Collectors.toList());
    }
}
