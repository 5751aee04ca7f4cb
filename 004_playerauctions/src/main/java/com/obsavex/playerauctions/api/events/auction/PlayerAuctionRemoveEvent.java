/*
 * Event for an auction leaving the listings. It carries the auction, the command sender behind the
 * removal and a Cause naming the path that removed it. All three are fixed at construction, and
 * the event keeps its own static handler list.
 */
package com.obsavex.playerauctions.api.events.auction;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.events.AuctionEvent;

import org.bukkit.command.CommandSender;
import org.bukkit.event.HandlerList;

/**
 * An auction leaves the listings; cancelling it keeps the auction.
 */
public class PlayerAuctionRemoveEvent extends AuctionEvent {

    private static final HandlerList handlers = new HandlerList();

    private final Auction auction;
    private final CommandSender remover;
    private final Cause cause;

    public PlayerAuctionRemoveEvent(Auction auction, CommandSender remover, Cause cause) {
        this.auction = auction;
        this.remover = remover;
        this.cause = cause;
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

    public CommandSender getRemover() {
        return this.remover;
    }

    public Cause getCause() {
        return this.cause;
    }

    /**
     * The paths an auction can leave by, as named by each constant: a sale, a purge, the collect
     * command, the menus and manual removal.
     */
    public enum Cause {
        SOLD, PURGED, COLLECT_COMMAND, EXPIRED_AUCTIONS_MENU, MYAUCTIONS_MENU, PLAYERAUCTIONS_MENU, MANUAL
    }
}
