/*
 * Describes one listed auction: its identity, seller, product and amount, categories, timing,
 * price and currency, bidding state, and the actions that change it. Changes that can fail, such
 * as setExpireTime, buy, addBidder and removeAuction, report their outcome through a Consumer or
 * Runnable argument instead of a return value. getBuyPrice with one argument is the only concrete
 * method.
 */
package com.obsavex.playerauctions.api.auction;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.obsavex.playerauctions.api.auction.product.ASerializableProduct;
import com.obsavex.playerauctions.api.events.auction.PlayerAuctionRemoveEvent;
import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.player.APlayer;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public abstract class Auction {

    public abstract long getID();
    public abstract UUID getUUID();
    public abstract APlayer getAuctionPlayer();
    public abstract ItemStack getItem();
    /**
     * Jackson leaves the serializable product out when an auction is written as JSON.
     */
    @JsonIgnore
    public abstract ASerializableProduct<?> getSerializableProduct();
    public abstract String getPrettyItemName(boolean includeAmount);
    public abstract List<ACategory> getAuctionCategories();
    public abstract long getExpireTime();
    public abstract long getAuctionDate();
    public abstract boolean hasExpired();
    /**
     * Takes a boxed Long, so callers can pass null; the implementation decides what null means.
     */
    public abstract void setExpireTime(Long time, Consumer<AuctionResponse> response, Player player);
    public abstract long getItemAmount();
    public abstract void setProduct(ASerializableProduct<?> product, long amount);
    public abstract double getPrice();
    public abstract double getOriginalPrice();
    public abstract ACurrency getCurrency();
    public abstract String getInternalCurrency();
    public abstract String getAuctionServer();
    public abstract String getWorld();
    public abstract void setPrice(double price);
    public abstract void setAuctionPlayer(APlayer auctionPlayer);
    public abstract boolean isBidding();
    public abstract void addBidder(APlayer bidder, double lastPrice, Runnable callback);
    public abstract APlayer getBidder();
    /**
     * Delegates with useFee false, giving the price for that amount with no fee applied.
     */
    public double getBuyPrice(long amount) {
        return this.getBuyPrice(amount, false);
    }
    /**
     * With useFee, the price the buyer pays once the configured fee is applied.
     */
    public abstract double getBuyPrice(long amount, boolean useFee);
    public abstract ItemStack[] getPreviewItems(boolean removeNull);
    /**
     * The Consumer receives the result of the purchase attempt, not a return value.
     */
    public abstract void buy(APlayer buyer, long amount, Consumer<Boolean> valid);
    public abstract long getRandomSort();
    public abstract void setRandomSort(long randomSort);
    public abstract void removeAuction(PlayerAuctionRemoveEvent.Cause cause, Consumer<AuctionResponse> response, CommandSender sender);
    public abstract boolean isUnlimited();
    public abstract List<String> replaceLore(List<String> lore, CommandSender buyer);
}
