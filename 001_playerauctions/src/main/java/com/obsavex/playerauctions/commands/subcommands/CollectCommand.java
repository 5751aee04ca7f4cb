/*
 * Returns a player's expired auctions to them. Each one is removed with cause COLLECT_COMMAND, and
 * its product is then given to the player through the product's provider. The command clears the
 * GuiPlayer ready flag and runs the work on a Bukkit async task. CancelCommand reuses the static
 * collectExpired from its own async task, so the flag follows the same rule on both paths: it is
 * cleared before collectExpired runs and set again at the end.
 */
package com.obsavex.playerauctions.commands.subcommands;

import com.obsavex.playerauctions.PlayerAuctions;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.product.ASerializableProduct;
import com.obsavex.playerauctions.api.events.PlayerAuctionRemoveEvent;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.commands.MainCommand;
import com.obsavex.playerauctions.framework.command.core.CommandContext;
import com.obsavex.playerauctions.framework.command.core.ExecutorType;
import com.obsavex.playerauctions.framework.command.core.types.SubCommand;
import com.obsavex.playerauctions.managers.AuctionManager;
import com.obsavex.playerauctions.players.GuiPlayer;
import com.obsavex.playerauctions.utils.AuctionUtils;
import com.obsavex.playerauctions.utils.ConfigUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class CollectCommand extends SubCommand {

    private final AuctionManager auctionManager;

    public CollectCommand() {
        super(ConfigUtils.getString(MainCommand.getSubCommandSettings(), "collect-command-name"));
        this.auctionManager = AuctionManager.getInstance();
        this.setAliases(MainCommand.getSubCommandSettings().getStringList("collect-command-aliases").toArray(new String[0]));
        this.setPermissions(new String[]{"pa.collect"});
        this.setExecutorType(ExecutorType.PLAYER_ONLY);
        this.setEnabled(MainCommand.getSubCommandSettings().getBoolean("collect-command"));
        this.setParentCommand(MainCommand.getMainCommandName());
        this.setListed(false);
    }

    @Override
    public void execute(CommandContext cmdc) {
        Player player = (Player) cmdc.getSender();
        APlayer aplayer = this.auctionManager.getAuctionPlayer(player.getUniqueId());
        GuiPlayer gui = (GuiPlayer) aplayer.getGUIPlayer();
        // A GuiPlayer that is not ready gets the same no-expired-auctions message as a player with
        // nothing to collect.
        if (gui.notReady())
            AuctionUtils.sendMessage(player, ConfigUtils.getString(ConfigUtils.getLanguageConfig(player), "lang.errors.no-expired-auctions"));
        else {
            gui.setReady(false);
            // The ready flag is cleared before scheduling, so a second collect sent before this
            // task ends is turned away.
            Bukkit.getScheduler().runTaskAsynchronously(PlayerAuctions.getInstance(), () -> collectExpired(aplayer, player, gui));
        }
    }

    /**
     * The caller must already have cleared gui's ready flag. Both exits below set it back to true:
     * the empty case returns early, and the normal case does so after giving the items.
     */
    public static void collectExpired(APlayer aplayer, Player player, GuiPlayer gui) {
        List<Auction> auctions = aplayer.getPlayerAuctions().stream()
                .filter(Auction::hasExpired)
                .collect(Collectors.toList());
        if (auctions.size() == 0) {
            AuctionUtils.sendMessage(player, ConfigUtils.getString(ConfigUtils.getLanguageConfig(player), "lang.errors.no-expired-auctions"));
            gui.setReady(true);
            return;
        }
        for (Auction auction : auctions) {
            // The auction is removed before its product is handed over.
            auction.removeAuction(PlayerAuctionRemoveEvent.Cause.COLLECT_COMMAND, null);
            ASerializableProduct product = auction.getSerializableProduct();
            product.getProductProvider(AuctionManager.getInstance()).giveProduct(product.getProduct(), player);
        }
        gui.setReady(true);
        // The count is the number of expired auctions handled. For example, two expired auctions
        // fill %items% with the formatted value of 2.
        AuctionUtils.sendMessage(player, ConfigUtils.getString(ConfigUtils.getLanguageConfig(player), "lang.auctions-collected")
                .replace("%items%", AuctionUtils.formatNumber(auctions.size())));
    }
}
