package com.obsavex.playerauctions.api.events.auction;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.events.AuctionEvent;
import com.obsavex.playerauctions.api.player.APlayer;

import org.bukkit.event.HandlerList;

/**
 * A player bids on an auction; cancelling it refuses the bid.
 */
public class PlayerAuctionBidEvent extends AuctionEvent {

    private static final HandlerList handlers = new HandlerList();

    private final Auction auction;
    private final APlayer bidder;
    private final double price;
    private final boolean checked;

    /**
     * @param checked the caller's flag; AuctionImpl passes false, as it bypasses the extra checks
     */
    public PlayerAuctionBidEvent(Auction auction, APlayer bidder, double price, boolean checked) {
        this.auction = auction;
        this.bidder = bidder;
        this.price = price;
        this.checked = checked;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public Auction getPlayerAuction() {
        return this.auction;
    }

    public APlayer getBidder() {
        return this.bidder;
    }

    public double getPrice() {
        return this.price;
    }

    public boolean isChecked() {
        return this.checked;
    }
}
