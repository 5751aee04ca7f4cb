/*
 * Raises a player's static auction allowance. An admin names a known player and a signed amount,
 * the amount is added to the stored count, and the sender is told what was added and the player's
 * new maximum.
 */
package com.obsavex.playerauctions.commands.admin;

import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.commands.PluginConfig;
import com.obsavex.playerauctions.framework.command.core.CommandContext;
import com.obsavex.playerauctions.framework.command.core.base.Command;
import com.obsavex.playerauctions.manager.AuctionManager;
import com.obsavex.playerauctions.utils.ConfigManager;
import com.obsavex.playerauctions.utils.ChatUtils;
import com.obsavex.playerauctions.utils.MessageFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.math.NumberUtils;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class AddAuctionsCommand extends Command {

    private final AuctionManager auctionManager = AuctionManager.getInstance();

    public AddAuctionsCommand() {
        super("addauctions");
        setPermissions(new String[]{"pa.admin.addauctions"});
        setCommandOptions(PluginConfig.getCommandOptions());
        setSyntax(ConfigManager.getString(PluginConfig.getConfig(), "addauctions-command-syntax"));
    }

    @Override
    public void execute(CommandContext c) {
        CommandSender sender = c.getSender();
        String[] args = c.getArgs();
        // args[0] is the sub command, so both a player and an amount are required.
        if (args.length < 3) {
            sendSyntax(c);
            return;
        }
        // Only players who have joined before or are online now are accepted.
        OfflinePlayer player = Bukkit.getOfflinePlayer(args[1]);
        if (!player.hasPlayedBefore() && !player.isOnline()) {
            ChatUtils.sendMessage(sender, ConfigManager.getString(ConfigManager.getLanguageConfig(), "lang.errors.no-player-joined"));
            return;
        }

        APlayer auctionPlayer = this.auctionManager.getAuctionPlayer(player.getUniqueId());

        // Long.MAX_VALUE marks an amount that is not a number
        if(NumberUtils.toLong(args[2], Long.MAX_VALUE) == Long.MAX_VALUE) {
            sendSyntax(c);
            return;
        }

        long amount = Long.parseLong(args[2]);
        // A negative amount may lower the count but not below zero; in that case nothing is added.
        // Example: with 5 stored, -3 leaves 2, while -10 resets the amount to 0, keeps 5, and
        // reports an extra of 0.
        if(amount + auctionPlayer.getStaticAuctions() < 0) {
            amount = 0L;
        }

        auctionPlayer.setStaticAuctions(amount + auctionPlayer.getStaticAuctions());

        ChatUtils.sendMessage(
                sender, ConfigManager.getString(ConfigManager.getLanguageConfig(), "lang.given-more-auctions-success"),
                new MessageFormatter(player)
                        .replace("%extra%", String.valueOf(amount))
                        .replace("%total%", auctionPlayer.getPrettyMaximumAuctions()));
    }

    @Override
    public List<String> tabComplete(CommandContext c) {
        List<String> completeList = new ArrayList<>();

        String[] args = c.getArgs();

        // Only the player argument is completed, from the names of online players.
        switch (args.length) {
            case 2:
                completeList.addAll(Bukkit.getOnlinePlayers().stream().map(OfflinePlayer::getName).collect(Collectors.toList()));
                break;
        }

        return completeList;
    }
}
