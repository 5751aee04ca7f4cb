/*
 * Reports how many auctions a player may hold, has used and has as static auctions. It reports on
 * the sender by default, or on a named player for senders with pa.amount.others. The target is
 * resolved to a UUID, its APlayer is fetched from AuctionManager, and each line of a
 * language-config message list is sent with the counts filled in.
 */
package com.obsavex.playerauctions.commands.subcommands;

import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.commands.MainCommand;
import com.obsavex.playerauctions.framework.command.core.CommandContext;
import com.obsavex.playerauctions.framework.command.core.ExecutorType;
import com.obsavex.playerauctions.framework.command.core.types.SubCommand;
import com.obsavex.playerauctions.managers.AuctionManager;
import com.obsavex.playerauctions.utils.AuctionUtils;
import com.obsavex.playerauctions.utils.ConfigUtils;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class AmountCommand extends SubCommand {

    private final AuctionManager auctionManager;

    public AmountCommand() {
        super(ConfigUtils.getString(MainCommand.getSubCommandSettings(), "amount-command-name"));
        this.auctionManager = AuctionManager.getInstance();
        this.setAliases(MainCommand.getSubCommandSettings().getStringList("amount-command-aliases").toArray(new String[0]));
        this.setPermissions(new String[]{"pa.amount"});
        this.setExecutorType(ExecutorType.PLAYER_ONLY);
        this.setEnabled(MainCommand.getSubCommandSettings().getBoolean("amount-command"));
        this.setParentCommand(MainCommand.getMainCommandName());
    }

    @Override
    public void execute(CommandContext cmdc) {
        String[] args = cmdc.getArgs();
        Player sender = (Player) cmdc.getSender();
        UUID uuid = sender.getUniqueId();
        // args[0] is the sub-command name, so a target name sits in args[1], e.g. args {"amount",
        // "Steve"}. Without pa.amount.others, any extra argument is ignored and the sender's own
        // counts are shown.
        if (args.length > 1 && sender.hasPermission("pa.amount.others")) {
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(args[1]);
            // A name that has never joined and is not online is refused before any APlayer lookup
            // takes place.
            if (!offlinePlayer.hasPlayedBefore() && !offlinePlayer.isOnline()) {
                AuctionUtils.sendMessage(sender, ConfigUtils.getString(ConfigUtils.getLanguageConfig(sender), "lang.errors.no-player-joined"));
                return;
            }
            uuid = offlinePlayer.getUniqueId();
        }

        APlayer player = this.auctionManager.getAuctionPlayer(uuid);

        String maximumAuctions = player.getPrettyMaximumAuctions();
        long usedAuctions = player.getUsedAuctions();
        long staticAuctions = player.getStaticAuctions();

        // The message key gets the suffix "-other" only when the resolved UUID differs from the
        // sender's. For example, lang.current-amount-of-auctions-other is used for a lookup on
        // another player.
        ConfigUtils.getLanguageConfig(sender).getStringList("lang.current-amount-of-auctions"
                + (uuid.equals(sender.getUniqueId()) ? "" : "-other")).forEach(message ->
                AuctionUtils.sendMessage(sender, message
                        .replace("%auctionsmax%", maximumAuctions)
                        .replace("%auctionsused%", AuctionUtils.formatNumber(usedAuctions))
                        .replace("%staticauctions%", AuctionUtils.formatNumber(staticAuctions))
                        .replace("%player%", player.getName())));

        // An extra alert is sent when the target APlayer has no Player object, as happens for a
        // target who is offline.
        if (player.getPlayer() == null)
            AuctionUtils.sendMessage(sender, ConfigUtils.getString(ConfigUtils.getLanguageConfig(sender), "lang.amount-auctions-others-alert")
                    .replace("%player%", player.getName()));
    }
}
