/*
 * Cancels active auctions on three paths: all of the sender's own auctions, one of the sender's
 * auctions by ID, or, with pa.admin.cancel, one auction of a named player. The work runs on a
 * Bukkit async task. The GuiPlayer ready flag is cleared before the task and set again on each
 * exit path, which blocks a second run from starting. When cancel-command-collect is on and the
 * sender cancelled their own auctions, the same task continues into CollectCommand.collectExpired.
 */
package com.obsavex.playerauctions.commands.subcommands;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.commands.MainCommand;
import com.obsavex.playerauctions.framework.command.core.CommandContext;
import com.obsavex.playerauctions.framework.command.core.ExecutorType;
import com.obsavex.playerauctions.framework.command.core.messages.CommandMessage;
import com.obsavex.playerauctions.framework.command.core.types.SubCommand;
import com.obsavex.playerauctions.managers.AuctionManager;
import com.obsavex.playerauctions.players.GuiPlayer;
import com.obsavex.playerauctions.utils.AuctionUtils;
import com.obsavex.playerauctions.utils.ConfigUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class CancelCommand extends SubCommand {

    private final AuctionManager auctionManager;

    public CancelCommand() {
        super(ConfigUtils.getString(MainCommand.getSubCommandSettings(), "cancel-command-name"));
        this.auctionManager = AuctionManager.getInstance();
        this.setAliases(MainCommand.getSubCommandSettings().getStringList("cancel-command-aliases").toArray(new String[0]));
        this.setPermissions(new String[]{"pa.cancel"});
        this.setExecutorType(ExecutorType.PLAYER_ONLY);
        this.setEnabled(MainCommand.getSubCommandSettings().getBoolean("cancel-command"));
        this.setParentCommand(MainCommand.getMainCommandName());
        this.setListed(false);
    }

    @Override
    public void execute(CommandContext cmdc) {
        Player player = (Player) cmdc.getSender();

        String[] args = cmdc.getArgs();

        // args[0] is the sub-command name, so length 1 means no ID was given and every active
        // auction of the sender is cancelled.
        if (args.length == 1) {
            this.cancelAuctions(this.auctionManager.getAuctionPlayer(player.getUniqueId()), player, null);
            return;
        }

        long id;
        try {
            // Catching Throwable sends every parse failure to the not-a-number message. That
            // covers text such as "abc" and also values outside the long range, such as
            // "99999999999999999999".
            id = Long.parseLong(args[1]);
        } catch (Throwable e) {
            AuctionUtils.sendMessage(player, ConfigUtils.getString(ConfigUtils.getLanguageConfig(player), "lang.errors.not-a-number"));
            return;
        }

        // The ID is parsed before the permission check, so an admin-style call with a bad ID gets
        // not-a-number rather than no-permission. Arguments after args[2] are ignored.
        if (args.length == 2) {
            this.cancelAuctions(this.auctionManager.getAuctionPlayer(player.getUniqueId()), player, id);
            return;
        } else if (!player.hasPermission("pa.admin.cancel")) {
            this.auctionManager.getCommandManager().getMessageHandler().sendMessage(CommandMessage.NO_PERMISSION.format("permissions", "pa.admin.cancel"), CommandContext.of(player));
            return;
        }

        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(args[2]);
        if (!offlinePlayer.hasPlayedBefore() && !offlinePlayer.isOnline()) {
            AuctionUtils.sendMessage(player, ConfigUtils.getString(ConfigUtils.getLanguageConfig(player), "lang.errors.no-player-joined"));
            return;
        }

        APlayer aPlayer = this.auctionManager.getAuctionPlayer(offlinePlayer.getUniqueId());
        this.cancelAuctions(aPlayer, player, id);
    }

    private void cancelAuctions(APlayer player, Player sender, Long auctionId) {
        GuiPlayer aPlayer = (GuiPlayer) player.getGUIPlayer();
        // A GuiPlayer that is not ready is treated as having no auctions, and the sender gets the
        // no-auctions message.
        if (aPlayer.notReady()) {
            AuctionUtils.sendMessage(sender, ConfigUtils.getString(ConfigUtils.getLanguageConfig(sender), "lang.errors.no-auctions"));
        } else {
            // The flag is cleared before the task is scheduled, so a second cancel or collect sent
            // while this task runs is rejected instead of working on the same auctions.
            aPlayer.setReady(false);
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                // Only auctions that have not expired are kept. A null auctionId keeps all of
                // them, while an ID of 42 keeps only the auction whose getID() equals 42.
                List<Auction> auctions = player.getPlayerAuctions().stream()
                        .filter(auction -> !auction.hasExpired() && (auctionId == null || auction.getID() == auctionId))
                        .collect(Collectors.toList());

                if (auctions.isEmpty()) {
                    AuctionUtils.sendMessage(sender, ConfigUtils.getString(ConfigUtils.getLanguageConfig(sender), "lang.errors.no-auctions"));
                    aPlayer.setReady(true);
                    return;
                }

                // counts auctions whose cancellation produced a message
                AtomicInteger integer = new AtomicInteger();

                for (Auction auction : auctions) {
                    // Each auction's expire time is set to null with the flag false. The response
                    // message is sent to the sender even when it is null, but only non-null
                    // messages increase the counter.
                    auction.setExpireTime(null, response -> {
                        String message = response.getMessage();
                        AuctionUtils.sendMessage(sender, message);
                        if (message != null)
                            integer.getAndIncrement();
                    }, false);
                }

                // The counter is read right after the loop, so it includes only callbacks that
                // have run by then. For example, 3 auctions with 1 message gives 1 < 3, and the
                // summary is sent; with 3 messages it is not.
                if (integer.get() < auctions.size())
                    AuctionUtils.sendMessage(sender, ConfigUtils.getString(ConfigUtils.getLanguageConfig(sender), "lang.auctions-cancelled"));


                // When collect-after-cancel is enabled and the sender owns the auctions,
                // collectExpired becomes responsible for resetting the ready flag.
                if (!MainCommand.getSubCommandSettings().getBoolean("cancel-command-collect")
                        || this.auctionManager.getAuctionPlayer(sender.getUniqueId()) != player) {
                    aPlayer.setReady(true);
                    return;
                }

                // collectExpired runs on this same async task, and its exit paths set the ready
                // flag back.
                CollectCommand.collectExpired(player, sender, aPlayer);
            });
        }

    }
}
