/*
 * Runs the stored action once a bidder can pay the auction price, or when no bidder is left. On a
 * failed balance check it drops that bidder, messages the seller and the bidder, then calls itself
 * with the auction's next bidder.
 */
package com.obsavex.playerauctions.expansion;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.placeholder.PlaceholderBuilder;
import com.obsavex.playerauctions.player.AuctionPlayerImpl;
import com.obsavex.playerauctions.utils.PluginConfig;

import java.util.function.Consumer;

class GClosure implements Consumer<APlayer> {
    final Runnable runnable;
    final Auction auction;
    final AuctionManager manager;

    GClosure(AuctionManager auctionManager, Runnable runnable, Auction auction) {
        this.manager = auctionManager;
        this.runnable = runnable;
        this.auction = auction;
    }

    @Override
    public void accept(APlayer player) {
        // With no bidder left, the action still runs.
        if (player == null) {
            this.runnable.run();
            return;
        }
        this.auction.getCurrency().hasBalance(player, this.auction.getPrice(), canAfford -> {
            if (canAfford.booleanValue()) {
                this.runnable.run();
            } else {
                // The bidder can no longer pay: drop the bid, notify both sides and try the next bidder
                this.auction.addBidder(player, -1.0);
                ((AuctionPlayerImpl)this.auction.getAuctionPlayer()).sendMessage(PluginConfig.getMessage(PluginConfig.getLanguage(this.auction.getAuctionPlayer().getUUID()), "lang.errors.bidder-no-money"), new PlaceholderBuilder(player.getOfflinePlayer()).addPlaceholder("%item%", this.auction.getPrettyItemName(true)), true);
                // This uses plain string replacement, while the seller's message uses a
                // PlaceholderBuilder.
                player.manageMessage(PluginConfig.getMessage(PluginConfig.getLanguage(player.getUUID()), "lang.errors.bid-no-money").replace("%item%", this.auction.getPrettyItemName(true)), true);
                // Each bidder who cannot pay adds one more nested check.
                this.accept(this.auction.getBidder());
            }
        });
    }
}
