/*
 * Event for a change to one value of an auction, with Type naming which value. It is asynchronous
 * when made off the main thread, matching the AuctionEvent default.
 */
package com.obsavex.playerauctions.api.events.update;

import com.obsavex.playerauctions.api.auction.Auction;

import org.bukkit.Bukkit;
import org.bukkit.event.HandlerList;

/**
 * One value of an auction is about to change; cancelling it keeps the old value.
 */
public class PlayerAuctionUpdateEvent extends AuctionUpdateEvent<Auction> {

    private static final HandlerList handlers = new HandlerList();

    private final Type type;

    public PlayerAuctionUpdateEvent(Auction auction, Type type) {
        // The same auction is passed for both values AuctionUpdateEvent takes, so getPlayerAuction
        // returns the auction given here.
        super(auction, auction, !Bukkit.isPrimaryThread());
        this.type = type;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public Auction getPlayerAuction() {
        return this.getUpdatedValue();
    }

    public Type getType() {
        return this.type;
    }

    public enum Type {
        EXPIRE_TIME, PRODUCT, PRICE, AUCTION_PLAYER, ADDED_BIDDER, RANDOM_SORT
    }
}
