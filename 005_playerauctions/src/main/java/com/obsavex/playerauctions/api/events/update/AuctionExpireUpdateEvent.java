package com.obsavex.playerauctions.api.events.update;

import com.obsavex.playerauctions.api.auction.Auction;

import javax.annotation.Nonnull;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * This event is called when the expire time of an auction is updated.<br>
 * This event is an instance of the {@link AuctionUpdateEvent} event.<br>
 * The updated value is the current expire time of the auction, the old value is the one passed in.
 */
public class AuctionExpireUpdateEvent extends AuctionUpdateEvent<Long> implements Cancellable {

    /**
     * Bukkit looks up handlers per event class through this static getHandlerList, so it must
     * return the same list that getHandlers returns.
     */
    private static final HandlerList handlerList = new HandlerList();
    private boolean cancelled = false;
    private final Auction playerAuction;

    public AuctionExpireUpdateEvent(Long oldTime, Auction playerAuction) {
        // The updated value is read from the auction when the event is built, so the auction must
        // already hold its new expire time by then; the event is asynchronous off the main thread.
        super(playerAuction.getExpireTime(), oldTime, !Bukkit.isPrimaryThread());
        this.playerAuction = playerAuction;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }
    /** {@inheritDoc} */
    @Nonnull
    public HandlerList getHandlers() {return handlerList;}

    /** {@inheritDoc} */
    public boolean isCancelled() {return cancelled;}

    /** {@inheritDoc} */
    public void setCancelled(boolean cancelled) {this.cancelled = cancelled;}

    /**
     * Returns the {@link Auction} whose expire time is updated.
     *
     * @return the player auction.<br>
     */
    public Auction getPlayerAuction() {
        return playerAuction;
    }

    /**
     * Returns true if the auction has expired.<br>
     *
     * @return true if the auction has expired.<br>
     */
    public boolean hasExpired() {
        return playerAuction.hasExpired();
    }
}
