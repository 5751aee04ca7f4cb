/*
 * Adjusts a player's static auction allowance by a signed amount. execute checks the arguments and
 * confirms that the named player has joined, then parses the amount and adds it to the stored
 * static count. The total is clamped at zero and written back through the player record. The reply
 * reports the change actually applied and the player's prettified maximum.
 */
package com.obsavex.playerauctions.commands.sub.admin;

import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.command.CommandRegistryKeys;
import com.obsavex.playerauctions.core.AuctionPlugin;
import com.obsavex.playerauctions.lib.command.api.CommandContext;
import com.obsavex.playerauctions.lib.command.api.base.SubCommand;
import com.obsavex.playerauctions.placeholder.Placeholders;
import com.obsavex.playerauctions.utils.ItemUtils;
import com.obsavex.playerauctions.utils.LangConfig;
import com.obsavex.playerauctions.utils.NumberParser;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class AddAuctionsCommand extends SubCommand {

    private final AuctionPlugin plugin = AuctionPlugin.getImplementation();

    public AddAuctionsCommand() {
        super("addauctions");
        this.setPermissions(new String[]{"pa.admin.addauctions"});
        this.setParentCommand(CommandRegistryKeys.getMainCommandName());
        this.setSyntax(LangConfig.getMessage(CommandRegistryKeys.getConfig(), "addauctions-command-syntax"));
    }

    @Override
    public void execute(CommandContext context) {
        CommandSender commandSender = context.getSender();
        String[] args = context.getArgs();
        // args[0] is the sub-command word, so args[1] is the player name and args[2] the amount;
        // with fewer than three words the syntax is shown instead.
        if (args.length < 3) {
            this.sendUsage(context);
            return;
        }
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(args[1]);
        if (!offlinePlayer.hasPlayedBefore() && !offlinePlayer.isOnline()) {
            ItemUtils.sendMessage(commandSender, LangConfig.getMessage(LangConfig.getLang(commandSender), "lang.errors.no-player-joined"));
            return;
        }
        APlayer auctionPlayer = this.plugin.getAuctionPlayer(offlinePlayer.getUniqueId());
        // Long.MAX_VALUE is the default handed to parseLongOrDefault and also serves as the
        // failure marker, so an input that literally equals Long.MAX_VALUE also falls back to the
        // usage message.
        long responseTime = NumberParser.parseLongOrDefault(args[2], Long.MAX_VALUE);
        if (responseTime == Long.MAX_VALUE) {
            this.sendUsage(context);
            return;
        }
        // A negative amount takes auctions away, and the sum is clamped at zero, so given is
        // recomputed from the clamped total; for example, stored 5 and input -8 give -3, which is
        // clamped to 0, so given is 0 - 5 = -5 rather than -8.
        long amount = Long.parseLong(args[2]) + auctionPlayer.getStaticAuctions();
        if (amount < 0) {
            amount = 0;
        }
        long given = amount - auctionPlayer.getStaticAuctions();
        auctionPlayer.setStaticAuctions(amount);
        ItemUtils.sendFormattedMessage(commandSender, LangConfig.getMessage(LangConfig.getLang(commandSender), "lang.given-more-auctions-success"), new Placeholders(offlinePlayer).addPlaceholder("%extra%", String.valueOf(given)).addPlaceholder("%total%", auctionPlayer.getPrettyMaximumAuctions()));
    }

    @Override
    public List < String > tabComplete(CommandContext context) {
        List < String > tabComplete = new ArrayList < > ();
        // Only while the second word, the player name, is being typed does this return null; every
        // other position gets an empty list.
        if (context.getArgs().length != 2) return tabComplete;
        return null;
    }
}
