/*
 * Event for the end of a bidding auction. It carries the auction, its winning bidder and the
 * winning price, all fixed at construction. Like the other auction events, it keeps its own static
 * handler list, which Bukkit finds through getHandlerList, so only listeners of this class receive
 * it.
 */
package com.obsavex.playerauctions.api.events.auction;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.events.AuctionEvent;
import com.obsavex.playerauctions.api.player.APlayer;

import org.bukkit.event.HandlerList;

/**
 * A bidding auction ended and its highest bidder wins it; cancelling it leaves the auction
 * unsettled.
 */
public class PlayerAuctionBidWonEvent extends AuctionEvent {

    /**
     * Shared by every instance, and getHandlers returns this same list.
     */
    private static final HandlerList handlers = new HandlerList();

    private final Auction auction;
    private final APlayer winner;
    private final double price;

    public PlayerAuctionBidWonEvent(Auction auction, APlayer winner, double price) {
        this.auction = auction;
        this.winner = winner;
        this.price = price;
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

    public APlayer getWinner() {
        return this.winner;
    }

    public double getPrice() {
        return this.price;
    }
}
