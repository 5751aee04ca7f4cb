/*
 * Cancels a player's unexpired auctions: all of them, one by id, or, with admin permission, one by
 * id that belongs to another named player. execute parses the arguments and picks the target
 * player, then cancelAuctions does the work. cancelAuctions checks the target's ClickState ready
 * flag and clears it. It then runs an async task that filters the auctions, ends each one through
 * setExpireTime(null, ...), sends a summary, and either sets the flag back or hands off to
 * CollectCommand.collectAuctions.
 */
package com.obsavex.playerauctions.command.player;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.command.CommandRegistryKeys;
import com.obsavex.playerauctions.core.AuctionPlugin;
import com.obsavex.playerauctions.lib.command.api.SenderType;
import com.obsavex.playerauctions.lib.command.api.CommandContext;
import com.obsavex.playerauctions.lib.command.api.base.SubCommand;
import com.obsavex.playerauctions.framework.command.core.message.CommandType;
import com.obsavex.playerauctions.gui.ClickState;
import com.obsavex.playerauctions.utils.ItemUtils;
import com.obsavex.playerauctions.utils.LangConfig;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class CancelCommand extends SubCommand {

    private final AuctionPlugin plugin = AuctionPlugin.getImplementation();

    public CancelCommand() {
        super(LangConfig.getMessage(CommandRegistryKeys.getConfig(), "cancel-command-name"));
        this.setAliases(CommandRegistryKeys.getConfig()
                .getStringList("custom-command-aliases.cancel-command-aliases")
                .toArray(new String[0]));
        this.setPermissions(new String[]{"pa.cancel"});
        this.setSenderType(SenderType.PLAYER_ONLY);
        this.setEnabled(CommandRegistryKeys.getConfig()
                .getBoolean("cancel-command"));
        this.setParentCommand(CommandRegistryKeys.getMainCommandName());
        this.setListed(false);
    }

    @Override
    public void execute(final CommandContext context) {
        final Player sender = (Player) context.getSender();
        final String[] args = context.getArgs();
        final APlayer auctionPlayer;
        // A lone subcommand token cancels all of the sender's own auctions; a null id means no id
        // filter.
        if (args.length == 1) {
            auctionPlayer = this.plugin.getAuctionPlayer(sender.getUniqueId());
            this.cancelAuctions(auctionPlayer, sender, null);
            return;
        }

        long id;
        // Any parse failure, for example "abc" or a value outside the long range, reports
        // not-a-number and stops.
        try {
            id = Long.parseLong(args[1]);
        } catch (final Throwable error) {
            ItemUtils.sendMessage(sender, LangConfig.getMessage(LangConfig.getLang(sender),
                    "lang.errors.not-a-number"));
            return;
        }

        if (args.length == 2) {
            auctionPlayer = this.plugin.getAuctionPlayer(sender.getUniqueId());
            this.cancelAuctions(auctionPlayer, sender, id);
            return;
        }

        // A third argument targets another player, and this path needs the admin cancel
        // permission; the refusal goes through the command router.
        if (!sender.hasPermission("pa.admin.cancel")) {
            this.plugin.getCommandManager().getRouter()
                    .send(CommandType.NO_PERMISSION.format("permissions", "pa.admin.cancel"),
                            CommandContext.of(sender));
            return;
        }

        final OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(args[2]);
        // A name that has never joined and is not online is rejected, so no auction player is
        // created for it.
        if (!offlinePlayer.hasPlayedBefore() && !offlinePlayer.isOnline()) {
            ItemUtils.sendMessage(sender, LangConfig.getMessage(LangConfig.getLang(sender),
                    "lang.errors.no-player-joined"));
            return;
        }

        auctionPlayer = this.plugin.getAuctionPlayer(offlinePlayer.getUniqueId());
        // The auctions belong to the named player, but all messages and the cancel responses go to
        // the executing admin.
        this.cancelAuctions(auctionPlayer, (Player) context.getSender(), id);
    }

    private void cancelAuctions(final APlayer auctionPlayer, final Player sender, final Long id) {
        final ClickState guiPlayer = (ClickState) auctionPlayer.getGUIPlayer();
        // While the flag is cleared this reports no-auctions rather than a busy message.
        if (guiPlayer.notReady()) {
            ItemUtils.sendMessage(sender, LangConfig.getMessage(LangConfig.getLang(sender),
                    "lang.errors.no-auctions"));
            return;
        }
        // The flag is cleared before the async task is scheduled. A second call that arrives in
        // the meantime therefore sees notReady and stops.
        guiPlayer.setReady(false);
        this.plugin.getPlugin().getPluginScheduler().runTaskAsync(task -> {
            // Expired auctions are dropped. With an id, at most the auctions whose ID equals it
            // remain; the boxed id is unboxed for the comparison.
            final List<Auction> playerAuctions = auctionPlayer.getPlayerAuctions(sender).stream()
                    .filter(auction -> !auction.hasExpired() && (id == null || auction.getID() == id.longValue()))
                    .collect(Collectors.toList());
            if (playerAuctions.isEmpty()) {
                ItemUtils.sendMessage(sender, LangConfig.getMessage(LangConfig.getLang(sender),
                        "lang.errors.no-auctions"));
                // The flag must be set back on this early exit, or later cancels would keep
                // reporting no-auctions.
                guiPlayer.setReady(true);
                return;
            }
            // The counter is raised for each skipped bid auction and for each cancel response that
            // carries a message.
            final AtomicInteger integer = new AtomicInteger();
            for (final Auction auction : playerAuctions) {
                // An auction with a bidder is skipped unless the sender holds admin cancel or the
                // config allows cancelling bids.
                if (auction.getBidder() != null && sender != null &&
                        !sender.hasPermission("pa.admin.cancel") &&
                        !LangConfig.getConfig().getBoolean("settings.bidding.cancel-bid")) {
                    ItemUtils.sendMessage(sender, LangConfig.getMessage(LangConfig.getLang(sender),
                            "lang.errors.cancel-bid"));
                    integer.getAndIncrement();
                    continue;
                }

                // The counter only grows inside this callback. The check after the loop reads
                // whatever count has been reached by the time the loop ends.
                auction.setExpireTime(null, response -> {
                    final String message = response.getMessage();
                    ItemUtils.sendMessage(sender, message);
                    if (message != null) integer.getAndIncrement();
                }, sender);
            }
            // The summary is sent when fewer responses carried a message than auctions were
            // selected; skipped auctions count as carrying one. Example: 3 selected, 1 message,
            // so 1 < 3 and the summary is sent.
            if (integer.get() < playerAuctions.size()) {
                ItemUtils.sendMessage(sender, LangConfig.getMessage(LangConfig.getLang(sender),
                        "lang.auctions-cancelled"));
            }

            // Collecting follows only when the config enables it and the sender cancelled their
            // own auctions. Otherwise the flag is set back here.
            if (!CommandRegistryKeys.getConfig().getBoolean("cancel-command-collect")
                    || !auctionPlayer.getUUID().equals(sender.getUniqueId())) {
                guiPlayer.setReady(true);
                return;
            }

            // guiPlayer is passed on still marked not ready; the flag is not set back on this
            // path.
            CollectCommand.collectAuctions(auctionPlayer, sender, guiPlayer);
        });
    }
}
