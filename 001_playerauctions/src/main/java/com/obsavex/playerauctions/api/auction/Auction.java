/*
 * Abstract auction listing that other code implements. It covers the product on sale, seller,
 * categories, price, currency, expiry, bidding state, and purchase or removal with callbacks. Its
 * only concrete logic is the protected helper getFilteredContents, which pulls the inventory out
 * of a container item such as a shulker box.
 */
package com.obsavex.playerauctions.api.auction;

import com.obsavex.playerauctions.api.auction.product.ASerializableProduct;
import com.obsavex.playerauctions.api.events.PlayerAuctionRemoveEvent;
import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.player.APlayer;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.block.Container;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;

public abstract class Auction {

    public abstract long getID();

    public abstract APlayer getAuctionPlayer();

    public abstract ItemStack getItem();

    public abstract ASerializableProduct<?> getSerializableProduct();

    public abstract String getPrettyItemName(boolean material);

    public abstract List<ACategory> getAuctionCategories();

    public abstract long getExpireTime();

    public abstract long getAuctionDate();

    public abstract boolean hasExpired();

    public abstract void setExpireTime(Long expireDate, Consumer<AuctionResponse> response, boolean temporary);

    public abstract long getItemAmount();

    public abstract void setProduct(ASerializableProduct<?> product, long amount);

    public abstract double getPrice();

    public abstract double getOriginalPrice();

    public abstract ACurrency getCurrency();

    public abstract String getAuctionServer();

    public abstract void setPrice(double price);

    public abstract void setAuctionPlayer(APlayer player);

    public abstract boolean isBidding();

    public abstract void addBidder(APlayer player, double bidValue);

    public abstract APlayer getBidder();

    public abstract double getBuyPrice(long amount);

    public abstract ItemStack[] getPreviewItems(boolean allowEmpty);

    public abstract void buy(APlayer player, long amount, Runnable callback);

    public abstract long getRandomSort();

    public abstract void setRandomSort(long random);

    public abstract void removeAuction(PlayerAuctionRemoveEvent.Cause cause, Runnable runnable);

    /**
     * Reads the inventory stored inside the auctioned item when the item's meta holds a container
     * block state, and returns an empty array for any other item.
     */
    protected ItemStack[] getFilteredContents(boolean allowEmpty) {
        ItemStack itemStack = this.getItem();
        try {
            if (!(itemStack.getItemMeta() instanceof BlockStateMeta)) return new ItemStack[0];
            BlockStateMeta itemMeta = (BlockStateMeta) itemStack.getItemMeta();
            if (!(itemMeta.getBlockState() instanceof Container)) return new ItemStack[0];
            ItemStack[] contents = ((Container) itemMeta.getBlockState()).getInventory().getContents();
            // With allowEmpty true, null slots are dropped; with false, every slot is kept, nulls
            // included. Example: contents [A, null, B] give [A, B] for true and [A, null, B] for
            // false.
            return Arrays.stream(contents).filter((i) -> !allowEmpty || i != null).toArray(ItemStack[]::new);
        } catch (Throwable throwable) {
            // Any failure, such as getItem returning null, yields an empty array instead of an
            // exception.
            return new ItemStack[0];
        }
    }

}
