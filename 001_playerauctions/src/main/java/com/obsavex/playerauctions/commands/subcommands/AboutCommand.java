/*
 * Prints a fixed about banner to the sender: a bordered header, a few lines of plugin details, and
 * the running plugin version.
 */
package com.obsavex.playerauctions.commands.subcommands;

import com.obsavex.playerauctions.commands.MainCommand;
import com.obsavex.playerauctions.framework.command.core.CommandContext;
import com.obsavex.playerauctions.framework.command.core.types.SubCommand;
import com.obsavex.playerauctions.utils.AuctionUtils;

import org.bukkit.command.CommandSender;

public class AboutCommand extends SubCommand {

    public AboutCommand() {
        super("about");
        this.setParentCommand(MainCommand.getMainCommandName());
    }

    @Override
    public void execute(CommandContext cmdc) {
        CommandSender sender = cmdc.getSender();
        AuctionUtils.sendMessage(sender, "%prefix% &7&l&m----------&7&l[ &b&lPlayer Auctions &7&l]&m----------");
        AuctionUtils.sendMessage(sender, "%prefix% &bThe developer of &ePlayer Auctions&b is: &eRiverstone");
        AuctionUtils.sendMessage(sender, "%prefix% &bThe developer's spigot&b: &ehttps://developer.example/");
        // The version is read from the plugin descriptor at call time, so the message always shows
        // the version of the build actually loaded.
        AuctionUtils.sendMessage(sender, "%prefix% &bThe version of this plugin is: &ev" + plugin.getDescription().getVersion());
        AuctionUtils.sendMessage(sender, "%prefix% &bThis plugin was made with &elove&b.");
        AuctionUtils.sendMessage(sender, "%prefix% &7&l&m----------&7&l[ &b&lPlayer Auctions &7&l]&m----------");
    }
}
