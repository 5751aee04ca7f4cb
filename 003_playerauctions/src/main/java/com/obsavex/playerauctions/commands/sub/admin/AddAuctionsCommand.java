/*
 * Adds a signed amount to a player's stored static auction count, clamps the result at zero and
 * reports the player's new maximum. It takes the form addauctions player amount and only accepts
 * names the server has seen.
 */
package com.obsavex.playerauctions.commands.sub.admin;

import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.commands.Config;
import com.obsavex.playerauctions.lib.command.core.CommandArgs;
import com.obsavex.playerauctions.lib.command.core.base.CommandBase;
import com.obsavex.playerauctions.expansion.AuctionManager;
import com.obsavex.playerauctions.text.MessageBuilder;
import com.obsavex.playerauctions.utils.IntParser;
import com.obsavex.playerauctions.utils.Log;
import com.obsavex.playerauctions.utils.PluginConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Admin command for adding more auction slots to a specific player.
 */
public class AddAuctionsCommand extends CommandBase {

    private final AuctionManager plugin;

    public AddAuctionsCommand() {
        super("addauctions");
        this.plugin = AuctionManager.getInstance();
        this.setPermission(new String[]{"pa.admin.addauctions"});
        this.setDoNotRegister(Config.getDoNotRegister());
        this.setSyntax(PluginConfig
        .getString(Config.getConfig(), "addauctions-command-syntax"));
    }

    @Override
    public void execute(CommandArgs args) {
        final CommandSender sender = args.getSender();
        final String[] arguments = args.getArguments();
        // arguments[0] is the sub-command word, so both a player name and an amount must follow.
        if (arguments.length < 3) { sendSyntax(args); return; }
        final OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(arguments[1]);
        // A name that has never joined and is not online now is rejected before any auction player
        // is looked up.
        if (!offlinePlayer.hasPlayedBefore() && !offlinePlayer.isOnline()) {
            Log.send(sender, PluginConfig.getString(PluginConfig.getLanguageConfig(sender), 
            "lang.errors.no-player-joined")); return;
        }

        final APlayer auctionPlayer = this.plugin
        .getAuctionPlayer(offlinePlayer.getUniqueId());
        // Long.MAX_VALUE is the parse fallback, so unparsable text and the literal text of
        // Long.MAX_VALUE both lead to the syntax message.
        if (IntParser.parseLong(arguments[2], Long.MAX_VALUE) == Long.MAX_VALUE) {
            sendSyntax(args); return;
        }
        // Negative amounts remove auctions and the sum is clamped at zero: 5 stored plus -8 gives
        // -3, stored as 0.
        long totalAuctions = Long.parseLong(arguments[2]) + auctionPlayer.getStaticAuctions();
        if (totalAuctions < 0) totalAuctions = 0;
        auctionPlayer.setStaticAuctions(totalAuctions);

        // %extra% shows the amount as typed, not the clamped change, while %total% is read after
        // the update.
        Log.sendWithPlaceholders(sender, PluginConfig.getString(PluginConfig.getLanguageConfig(sender), 
            "lang.given-more-auctions-success"), new MessageBuilder(offlinePlayer)
            .replace("%extra%", arguments[2])
            .replace("%total%", auctionPlayer.getPrettyMaximumAuctions()));
    }

    @Override
    public List<String> tabComplete(CommandArgs args) {
        final List<String> list = new ArrayList<>();
        // Only the player-name position gets suggestions.
        if (args.getArguments().length != 2) return list;
        return Bukkit.getOnlinePlayers().stream()
            .map(Player::getName).collect(Collectors.toList());
    }
}
