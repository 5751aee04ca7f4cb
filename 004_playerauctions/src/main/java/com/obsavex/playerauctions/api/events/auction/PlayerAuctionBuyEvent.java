/*
 * Event for a purchase from an auction. It carries the auction, the buying player, the price and
 * the product to hand over. The auction, buyer and price are fixed at construction. Only the
 * product can be swapped during dispatch, and getSerializableProduct returns whatever was set
 * last.
 */
package com.obsavex.playerauctions.api.events.auction;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.product.ASerializableProduct;
import com.obsavex.playerauctions.api.events.AuctionEvent;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * A player buys (part of) an auction. Listeners may cancel the purchase or replace the product
 * the buyer gets.
 */
public class PlayerAuctionBuyEvent extends AuctionEvent {

    private static final HandlerList handlers = new HandlerList();

    private final Auction auction;
    private final Player buyer;
    private final double price;
    /**
     * Left non-final so a listener can replace it. The price stays as given even when the product
     * changes, so the two are not kept in step.
     */
    private ASerializableProduct<?> product;

    public PlayerAuctionBuyEvent(Auction auction, Player buyer, double price, ASerializableProduct<?> product) {
        this.auction = auction;
        this.buyer = buyer;
        this.price = price;
        this.product = product;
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

    public Player getBuyer() {
        return this.buyer;
    }

    public double getPrice() {
        return this.price;
    }

    /**
     * The part of the product that is bought.
     */
    public ASerializableProduct<?> getSerializableProduct() {
        return this.product;
    }

    public void setSerializableProduct(ASerializableProduct<?> product) {
        this.product = product;
    }
}
