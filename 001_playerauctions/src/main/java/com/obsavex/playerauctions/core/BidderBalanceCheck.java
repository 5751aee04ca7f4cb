package com.obsavex.playerauctions.core;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.messaging.PlayerPlaceholders;
import com.obsavex.playerauctions.player.AuctionPlayerImpl;
import com.obsavex.playerauctions.utils.ConfigUtils;

import java.util.function.Consumer;

@SuppressWarnings("all")
class BidderBalanceCheck implements Consumer<APlayer> {

    final Runnable onComplete;
    final Auction auction;
    final AuctionManager manager;

    BidderBalanceCheck(AuctionManager manager, Runnable onComplete, Auction auction) {
        this.manager = manager;
        this.onComplete = onComplete;
        this.auction = auction;
    }

    @Override
    public void accept(APlayer player) {
        if (player == null) { // No bidder left to check.
            this.onComplete.run(); return;
        }

        this.auction.getCurrency().hasBalance(player, this.auction.getPrice(), hasBalance -> {
            if (hasBalance) {
                this.onComplete.run(); return;
            }
            this.auction.addBidder(player, -1.0);
            AuctionPlayerImpl auctionPlayer = (AuctionPlayerImpl) this.auction.getAuctionPlayer();
            String message = ConfigUtils.getMessage(ConfigUtils.getLang(this.auction.getAuctionPlayer().getUUID()), "lang.errors.bidder-no-money");
            auctionPlayer.sendMessage(message,
                    new PlayerPlaceholders(player.getOfflinePlayer()).add("%item%", this.auction.getPrettyItemName(true)), true);
            player.manageMessage(ConfigUtils.getMessage(ConfigUtils.getLang(player.getUUID()), "lang.errors.bid-no-money")
                    .replace("%item%", this.auction.getPrettyItemName(true)), true);
            this.accept(this.auction.getBidder());
        });

    }
}
