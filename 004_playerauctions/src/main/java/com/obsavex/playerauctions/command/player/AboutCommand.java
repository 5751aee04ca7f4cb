/*
 * Prints a fixed block of about text to whoever runs the "about" subcommand: a framed header, a
 * developer credit, a profile link, the running plugin version and a closing frame line, each sent
 * through the shared message helper with its prefix placeholder.
 */
package com.obsavex.playerauctions.command.player;

import com.obsavex.playerauctions.command.CommandRegistryKeys;
import com.obsavex.playerauctions.lib.command.api.CommandContext;
import com.obsavex.playerauctions.lib.command.api.base.SubCommand;
import com.obsavex.playerauctions.utils.ItemUtils;

import org.bukkit.command.CommandSender;

public class AboutCommand extends SubCommand {

    public AboutCommand() {
        super("about");
        setParentCommand(CommandRegistryKeys.getMainCommandName());
    }

    @Override
    public void execute(final CommandContext context) {
        CommandSender sender = context.getSender();

        ItemUtils.sendMessage(sender, "%prefix% &7&l&m----------&7&l[ &b&lPlayer Auctions &7&l]&m----------");
        ItemUtils.sendMessage(sender, "%prefix% &bThe developer of " + "&e" + "Player Auctions" + "&b" + " is: " + "&e" + "PluginDev");
        ItemUtils.sendMessage(sender, "%prefix% &bThe developer's spigot" + "&b" + ": " + "&e" + "https://profiles.example/members/000000/");
        // The version is read from the plugin description on each call, so it always shows the
        // loaded build rather than a fixed string.
        ItemUtils.sendMessage(sender, "%prefix% &bThe version of this plugin is: " + "&e" + "v" + plugin.getDescription().getVersion());
        ItemUtils.sendMessage(sender, "%prefix% &bThis plugin was made with " + "&e" + "love" + "&b" + ".");
        ItemUtils.sendMessage(sender, "%prefix% &7&l&m----------&7&l[ &b&lPlayer Auctions &7&l]&m----------");
    }
}
