/*
 * Returns a player's expired auctions to them in bulk. execute treats the ready flag on the
 * player's shared GUI state as a busy guard: it clears the flag and hands the work to an async
 * task. collectAuctions walks the expired auctions, removes each with the collect cause and gives
 * its product back. It then sets the flag again and reports a count.
 */
package com.obsavex.playerauctions.command.player;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.product.ASerializableProduct;
import com.obsavex.playerauctions.api.events.auction.PlayerAuctionRemoveEvent;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.auction.AuctionImpl;
import com.obsavex.playerauctions.command.CommandRegistryKeys;
import com.obsavex.playerauctions.core.AuctionPlugin;
import com.obsavex.playerauctions.lib.command.api.SenderType;
import com.obsavex.playerauctions.lib.command.api.CommandContext;
import com.obsavex.playerauctions.lib.command.api.base.SubCommand;
import com.obsavex.playerauctions.placeholder.Placeholders;
import com.obsavex.playerauctions.gui.ClickState;
import com.obsavex.playerauctions.utils.ItemUtils;
import com.obsavex.playerauctions.utils.LangConfig;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;

public class CollectCommand extends SubCommand {

    private final AuctionPlugin plugin;

    public CollectCommand() {
        super(LangConfig.getMessage(CommandRegistryKeys.getConfig(), "collect-command-name"));
        this.plugin = AuctionPlugin.getImplementation();
        setAliases(CommandRegistryKeys.getConfig().getStringList("custom-command-aliases.collect-command-aliases").toArray(new String[0]));
        setPermissions(new String[]{"pa.collect"});
        setSenderType(SenderType.PLAYER_ONLY);
        setEnabled(CommandRegistryKeys.getConfig().getBoolean("collect-command"));
        setParentCommand(CommandRegistryKeys.getMainCommandName());
        setListed(false);
    }

    @Override
    public void execute(final CommandContext context) {
        Player player = (Player) context.getSender();
        APlayer playerData = this.plugin.getAuctionPlayer(player.getUniqueId());
        ClickState guiPlayer = (ClickState) playerData.getGUIPlayer();
        // Because the flag is cleared before the async task starts and is set back on both return
        // paths of collectAuctions, a second call while a collection is running gets the
        // no-expired-auctions message.
        if (!guiPlayer.notReady()) {
            guiPlayer.setReady(false);
            this.plugin.getPlugin().getPluginScheduler().runTaskAsync(task -> CollectCommand.collectAuctions(playerData, player, guiPlayer));
        } else {
            ItemUtils.sendMessage(player, LangConfig.getMessage(LangConfig.getLang(player), "lang.errors.no-expired-auctions"));
        }
    }

    /**
     * Expects the caller to have cleared the ready flag already, since both return paths set it
     * back to true.
     */
    public static void collectAuctions(APlayer playerData, Player player, ClickState guiPlayer) {
        List<Auction> playerAuctions = playerData.getPlayerAuctions(player).stream().filter(Auction::hasExpired).collect(Collectors.toList());
        if (playerAuctions.isEmpty()) {
            ItemUtils.sendMessage(player, LangConfig.getMessage(LangConfig.getLang(player), "lang.errors.no-expired-auctions"));
            guiPlayer.setReady(true);
            return;
        }
        for (Auction auction : playerAuctions) {
            AuctionImpl auctionImpl = (AuctionImpl) auction;
            // Auctions with a null purchasing field are skipped without being removed. The count
            // sent afterwards is the size of the whole expired list.
            if (auctionImpl.purchasing == null) {
                continue;
            }
            // Removal happens before the product is handed back. The product goes through the
            // provider recorded on its serialized form, not the default provider.
            auction.removeAuction(PlayerAuctionRemoveEvent.Cause.COLLECT_COMMAND, null, player);
            ASerializableProduct serialProduct = auction.getSerializableProduct();
            serialProduct.getProductProvider(AuctionPlugin.getImplementation()).giveProduct(serialProduct.getAProduct(), player);
        }
        guiPlayer.setReady(true);
        ItemUtils.sendFormattedMessage(player,
                LangConfig.getMessage(LangConfig.getLang(player), "lang.auctions-collected"),
                new Placeholders().addPlaceholder("%items%", ItemUtils.formatNumber(playerAuctions.size()))
        );
    }
}
