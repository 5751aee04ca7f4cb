/*
 * Event for a new auction being put up, carrying the auction and the selling player, both fixed at
 * construction. It keeps its own static handler list, which getHandlerList and getHandlers both
 * return, as Bukkit requires.
 */
package com.obsavex.playerauctions.api.events.auction;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.events.AuctionEvent;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * A player put an auction up; cancelling it takes the auction back.
 */
public class PlayerAuctionSellEvent extends AuctionEvent {

    private static final HandlerList handlers = new HandlerList();

    private final Auction auction;
    private final Player seller;

    public PlayerAuctionSellEvent(Auction auction, Player seller) {
        this.auction = auction;
        this.seller = seller;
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

    public Player getSeller() {
        return this.seller;
    }
}
