package com.obsavex.playerauctions.command;

import com.obsavex.playerauctions.utils.LangConfig;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The command settings in config.yml.
 */
public class CommandRegistryKeys {

    /**
     * The settings.sub-commands section: per subcommand x its name (x-command-name), switch
     * (x-command), aliases (custom-command-aliases.x-command-aliases) and syntax
     * (x-command-syntax).
     */
    public static ConfigurationSection getConfig() {
        return LangConfig.getConfig().getConfigurationSection("settings.sub-commands");
    }

    /**
     * The main command's name, settings.main-command; subcommands name it as their parent.
     */
    public static String getMainCommandName() {
        return LangConfig.getMessage(LangConfig.getConfig(), "settings.main-command");
    }
}
