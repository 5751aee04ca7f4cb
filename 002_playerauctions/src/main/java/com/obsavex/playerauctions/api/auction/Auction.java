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

    /**
     * The auction ID.
     * @return Long
     */
    public abstract long getID();

    /**
     * Get the auction player, that has the
     * auction listed.
     * @return APlayer
     */
    public abstract APlayer getAuctionPlayer();

    /**
     * Get the ItemStack being sold via auction.
     * @return ItemStack
     */
    public abstract ItemStack getItem();

    /**
     * Get the base product of the item listed.
     * @return ASerializableProduct
     */
    public abstract ASerializableProduct<?> getSerializableProduct();

    /**
     * Get a formatted item name, looking like "5x Diamond"
     * if amount specified true.
     * @param amount Should amount be in name
     * @return String
     */
    public abstract String getPrettyItemName(boolean amount);

    /**
     * Get the list of categories that this
     * auction is found under.
     *
     * @return List<Category>
     */
    public abstract List<ACategory> getAuctionCategories();

    /**
     * Auction expire time.
     * @return 1563266222619L
     */
    public abstract long getExpireTime();

    /**
     * Auction create time.
     * @return 1563266222619L
     */
    public abstract long getCreatedTime();

    /**
     * If the current auction is expired.
     * @return Boolean
     */
    public abstract boolean hasExpired();

    /**
     * Set the current auction expire time.
     */
    public abstract void setExpireTime(Long expireTime, Consumer<AuctionResponse> auctionResponse, boolean sendMessage);

    /**
     * Get the available amount of this current item.
     * @return long
     */
    public abstract long getItemAmount();

    /**
     * Set a product, for refs in auction sql.
     */
    public abstract void setProduct(ASerializableProduct<?> product, long amount);


    /**
     * Get the auction price your selling at.
     * Depending on if its bidding or not.
     * @return double
     */
    public abstract double getPrice();

    /**
     * Get the price that an player had
     * originally set the auction to.
     *
     * @return double
     */
    public abstract double getOriginalPrice();

    /**
     * Get the currency used in the current auction.
     * @return Currency
     */
    public abstract ACurrency getCurrency();

    /**
     * Get the server the auction was listed on,
     * used for cross-servers where the auction listings
     * are shared across servers.
     *
     * @return String, server.
     */
    public abstract String getAuctionServer();

    /**
     * Set the auctions price.
     * @param price double
     */
    public abstract void setPrice(double price);

    /**
     * Set the auction player, that has the
     * auction listed.
     * (Calling this function, makes you solely responsible
     * for the data changes, and auction has to be re-sent to
     * other servers, as auction listening will not be called.
     * (Potential economy transfer exploit))
     */
    public abstract void setAuctionPlayer(APlayer auctionPlayer);

    /**
     * If auction is bidding.
     * @return Boolean
     */
    public abstract boolean isBidding();

    /**
     * Adds a potential bidder to the auction,
     * along the bidding price.
     * @param player The player that is bidding on auction
     */
    public abstract void addBidder(APlayer player, double price);


    /**
     * Get the current bidder of the item.
     * @return APlayer
     */
    public abstract APlayer getBidder();

    /**
     * Buy price based of the current amount of item's listed.
     * (Use this when fetching the buy price for the result not the multiplier)
     * @param itemsBought what the player wants to purchase of the item.
     * @return double
     */
    public abstract double getBuyPrice(long itemsBought);

    /**
     * Get all items in an auction,
     * if the itemstack contains an container / inventory.
     * @param ignoreAir should air be ignored
     * @return ItemStack
     */
    public abstract ItemStack[] getPreviewItems(boolean ignoreAir);

    /**
     * Buy the item.
     * @param player Player that wishes to purchase the item.
     * @param itemsBought what the player wants to purchase of the item.
     */
    public abstract void buy(APlayer player, long itemsBought, Runnable runnable);

    /**
     * Get random sort.
     * @return long
     */
    public abstract long getRandomSort();

    /**
     * Set the auction category, randomizer
     * online proxyMode support.
     *
     * @param randomSort a number.
     */
    public abstract void setRandomSort(long randomSort);

    /**
     * Removes an item from auction.
     *
     * @param cause the cause of the auction being removed:
     *              Example: if an item is bought.
     *
     */
    public abstract void removeAuction(PlayerAuctionRemoveEvent.Cause cause, Runnable runnable);

    protected ItemStack[] getContainerItems(boolean ignoreAir) {
        ItemStack itemStack = getItem();
        try {
            if (!(itemStack.getItemMeta() instanceof BlockStateMeta)) {
                return new ItemStack[0];
            }
            BlockStateMeta im = (BlockStateMeta)itemStack.getItemMeta();
            if (!(im.getBlockState() instanceof Container)) {
                return new ItemStack[0];
            }
            Container shulker =(Container)im.getBlockState();
            return Arrays.stream(shulker.getInventory().getContents()).filter(itemStack1 -> !ignoreAir|| itemStack1 != null).toArray(ItemStack[]::new);
        } catch (Throwable t) {
            // Any failure reading the container yields no items.
        }
        return new ItemStack[0];
    }
}
