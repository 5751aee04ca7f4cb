/*
 * Gives a history entry fixed answers for the members of a live listing: no categories, no expiry
 * time, no bidding and no bidder. Calls that would change the listing report failure through their
 * callback, CANCELLED or false, instead of acting. Subclasses supply only the type and how to
 * delete the entry.
 */
package com.obsavex.playerauctions.api.auction.recent;

import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.AuctionResponse;
import com.obsavex.playerauctions.api.events.auction.PlayerAuctionRemoveEvent;
import com.obsavex.playerauctions.api.player.APlayer;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * A finished sale, purchase or listing kept in a player's history. It is no longer for sale, so
 * the members of a live listing do nothing here.
 */
public abstract class ARecent extends Auction {

    public abstract RecentAuctionType getType();

    /**
     * Removes this entry from the history.
     */
    public abstract void deleteAuction();

    @Override
    public List<ACategory> getAuctionCategories() {
        return Collections.emptyList();
    }

    @Override
    public long getExpireTime() {
        // -1 stands for no expiry time, and hasExpired below is always false whatever this
        // returns.
        return -1;
    }

    @Override
    public boolean hasExpired() {
        return false;
    }

    @Override
    public void setExpireTime(Long time, Consumer<AuctionResponse> response, Player player) {
        // The response is optional here and in removeAuction; when one is given, it receives
        // CANCELLED.
        if (response != null) response.accept(AuctionResponse.CANCELLED);
    }

    @Override
    public double getOriginalPrice() {
        // A history entry has no separate starting price, so the original price is the recorded
        // price.
        return this.getPrice();
    }

    @Override
    public void setAuctionPlayer(APlayer auctionPlayer) {}

    @Override
    public boolean isBidding() {
        return false;
    }

    @Override
    public void addBidder(APlayer bidder, double lastPrice, Runnable callback) {}

    @Override
    public APlayer getBidder() {
        return null;
    }

    @Override
    public void buy(APlayer buyer, long amount, Consumer<Boolean> valid) {
        // Purchases are always refused through the callback, which must be non-null here.
        valid.accept(false);
    }

    @Override
    public void removeAuction(PlayerAuctionRemoveEvent.Cause cause, Consumer<AuctionResponse> response, CommandSender sender) {
        if (response != null) response.accept(AuctionResponse.CANCELLED);
    }
}
