/*
 * Event for ordering auctions for a player. It carries the player, the chosen sort type and the
 * comparator to use. The player and sort type are fixed, while listeners may replace the
 * comparator, and getComparator returns whichever comparator was set last.
 */
package com.obsavex.playerauctions.api.events.menu;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.AuctionSortType;
import com.obsavex.playerauctions.api.events.AuctionEvent;
import com.obsavex.playerauctions.api.player.APlayer;

import java.util.Comparator;

import org.bukkit.event.HandlerList;

/**
 * Auctions are being sorted for a player; listeners may replace the order. Cancelled, the
 * auctions keep the order they have.
 */
public class PlayerAuctionSortEvent extends AuctionEvent {

    private static final HandlerList handlers = new HandlerList();

    private final APlayer player;
    private final AuctionSortType sortType;
    /**
     * Mutable so that a listener may supply its own order. The sort type stays unchanged beside
     * it, so a listener can tell which order was asked for.
     */
    private Comparator<Auction> comparator;

    public PlayerAuctionSortEvent(APlayer player, Comparator<Auction> comparator, AuctionSortType sortType) {
        this.player = player;
        this.comparator = comparator;
        this.sortType = sortType;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public APlayer getPlayer() {
        return this.player;
    }

    public AuctionSortType getSortType() {
        return this.sortType;
    }

    public Comparator<Auction> getComparator() {
        return this.comparator;
    }

    public void setComparator(Comparator<Auction> comparator) {
        this.comparator = comparator;
    }
}
