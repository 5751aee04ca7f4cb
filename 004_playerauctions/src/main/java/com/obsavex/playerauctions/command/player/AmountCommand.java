/*
 * Reports auction counts for the sender or, when the sender has the others permission and passes a
 * name, for another player who has joined before or is online. The constructor reads the command
 * name, its aliases and its enabled flag from the registry config, and attaches the command under
 * the main command. execute resolves a UUID and loads that auction player. It reads the maximum,
 * used and static counts, then sends each line of a language list with those values filled into
 * placeholders.
 */
package com.obsavex.playerauctions.command.player;

import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.command.CommandRegistryKeys;
import com.obsavex.playerauctions.core.AuctionPlugin;
import com.obsavex.playerauctions.lib.command.api.CommandContext;
import com.obsavex.playerauctions.lib.command.api.base.SubCommand;
import com.obsavex.playerauctions.placeholder.Placeholders;
import com.obsavex.playerauctions.utils.ItemUtils;
import com.obsavex.playerauctions.utils.LangConfig;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class AmountCommand extends SubCommand {

    private final AuctionPlugin plugin = AuctionPlugin.getImplementation();

    public AmountCommand() {
        super(LangConfig.getMessage(CommandRegistryKeys.getConfig(), "amount-command-name"));
        this.setAliases(CommandRegistryKeys.getConfig()
                .getStringList("custom-command-aliases.amount-command-aliases")
                .toArray(new String[0]));
        this.setPermissions(new String[]{"pa.amount"});
        this.setEnabled(CommandRegistryKeys.getConfig().getBoolean("amount-command"));
        this.setParentCommand(CommandRegistryKeys.getMainCommandName());
    }

    @Override
    public void execute(final CommandContext context) {
        final String[] args = context.getArgs();
        final CommandSender sender = context.getSender();
        // A console sender starts with no UUID, so it only gets a result when it names another
        // player who has joined.
        UUID playerID = sender instanceof Player ? ((Player) sender).getUniqueId() : null;

        // args[0] holds the subcommand name, so args[1] is the target name. Without the others
        // permission an extra argument is silently ignored and the sender's own counts are shown.
        if (args.length > 1 && sender.hasPermission("pa.amount.others")) {
            @SuppressWarnings("deprecation") final OfflinePlayer otherPlayer = Bukkit.getOfflinePlayer(args[1]);
            // An unknown name leaves playerID unchanged. A player then sees their own counts, and
            // the console falls through to the no-player error below.
            if (otherPlayer.hasPlayedBefore() || otherPlayer.isOnline()) {
                playerID = otherPlayer.getUniqueId();
            }
        }

        if (playerID == null) {
            ItemUtils.sendMessage(sender, LangConfig.getMessage(LangConfig.getLang(sender),
                    "lang.errors.no-player-joined"));
            return;
        }

        final APlayer auctionPlayer = this.plugin.getAuctionPlayer(playerID);
        final String max = auctionPlayer.getPrettyMaximumAuctions();
        final long used = auctionPlayer.getUsedAuctions(sender);
        final long staticAuctions = auctionPlayer.getStaticAuctions();
        // The key gets no suffix only when the sender is a player looking at their own UUID. Any
        // other case, the console included, reads the "-other" list.
        LangConfig.getLang(sender)
                .getStringList("lang.current-amount-of-auctions" +
                        (sender instanceof Player && ((Player) sender).getUniqueId().equals(playerID) ? "" : "-other"))
                .forEach(message -> ItemUtils.sendFormattedMessage(sender, message, new Placeholders()
                        .addPlaceholder("%auctionsmax%", max)
                        .addPlaceholder("%limit%", ItemUtils.formatNumber(auctionPlayer.getLimitPermission()))
                        .addPlaceholder("%auctionsused%", ItemUtils.formatNumber(used))
                        .addPlaceholder("%staticauctions%", ItemUtils.formatNumber(staticAuctions))
                        .addPlaceholder("%player%", auctionPlayer.getName())
                ));
    }
}
