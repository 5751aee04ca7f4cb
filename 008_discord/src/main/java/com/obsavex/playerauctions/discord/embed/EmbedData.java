/*
 * Holds in final fields what one Discord embed is built from: the expansion, the auction, an
 * optional buyer or bidder, an optional product and a price. AuctionEvents passes null product and
 * a price of -1 for sell and remove embeds.
 */
package com.obsavex.playerauctions.discord.embed;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.product.ASerializableProduct;
import com.obsavex.playerauctions.api.expansion.Expansion;
import com.obsavex.playerauctions.api.player.APlayer;

import org.bukkit.inventory.ItemStack;

public class EmbedData {

    private final Expansion expansion;
    private final Auction auction;
    private final APlayer buyer;
    private final ASerializableProduct<?> product;
    private final double price;

    public EmbedData(Expansion expansion, Auction auction, APlayer buyer, ASerializableProduct<?> product, double price) {
        this.expansion = expansion;
        this.auction = auction;
        this.buyer = buyer;
        this.product = product;
        this.price = price;
    }

    public Expansion getExpansion() {
        return this.expansion;
    }

    public Auction getAuction() {
        return this.auction;
    }

    public APlayer getBuyer() {
        return this.buyer;
    }

    /**
     * Returns null when there is no product (the NullPointerException is caught) or when the
     * product is not an ItemStack.
     */
    public ItemStack getItemStack() {
        try {
            return (ItemStack) this.product.getProduct().get();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * With no product, as in sell and remove embeds, the amount comes from the auction itself.
     */
    public long getItemAmount() {
        if (this.product == null) return this.auction.getItemAmount();
        return this.product.getAmount();
    }

    public double getPrice() {
        return this.price;
    }

}
