package com.obsavex.playerauctions.core;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.gui.PlayerData;
import com.obsavex.playerauctions.placeholder.Placeholders;
import com.obsavex.playerauctions.utils.LangConfig;

import java.util.function.Consumer;

/**
 * Runs the expire step once the leading bidder is known to afford the auction; a bidder who can't
 * is dropped, both sides are told, and the next bidder is checked the same way. With the money
 * taken at bid time the bidder has already paid, so nothing is checked.
 */
@SuppressWarnings("all")
class BidderExpireAction implements Consumer<APlayer> {

    final Runnable onComplete;
    final Auction auction;
    final AuctionPlugin manager;

    BidderExpireAction(AuctionPlugin manager, Runnable onComplete, Auction auction) {
        this.manager = manager;
        this.onComplete = onComplete;
        this.auction = auction;
    }

    @Override
    public void accept(APlayer player) {
        if (player == null || LangConfig.getConfig().getBoolean("settings.bidding.take-money-on-bid")) {
            this.onComplete.run(); return;
        }

        this.auction.getCurrency().hasBalance(player, this.auction.getPrice(), this.auction.getInternalCurrency(), hasBalance -> {
            if (hasBalance) {
                this.onComplete.run(); return;
            }
            this.auction.addBidder(player, -1.0, null);
            PlayerData auctionPlayer = (PlayerData) this.auction.getAuctionPlayer();
            String message = LangConfig.getMessage(LangConfig.getLang(this.auction.getAuctionPlayer().getUUID()), "lang.errors.bidder-no-money");
            auctionPlayer.updateMessage(message,
                    new Placeholders(player.getOfflinePlayer()).addPlaceholder("%item%", this.auction.getPrettyItemName(true)), true);
            player.manageMessage(LangConfig.getMessage(LangConfig.getLang(player.getUUID()), "lang.errors.bid-no-money")
                    .replace("%item%", this.auction.getPrettyItemName(true)), true);
            this.accept(this.auction.getBidder());
        });

    }
}
