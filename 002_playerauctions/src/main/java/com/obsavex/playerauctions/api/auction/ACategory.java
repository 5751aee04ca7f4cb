package com.obsavex.playerauctions.api.auction;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;

public abstract class ACategory {

    /**
     * Category Name
     * @return String
     */
    public abstract String getName();

    /**
     * Category name as shown to players.
     * @return String
     */
    public abstract String getDisplayName();

    /**
     * Returns a list of auctions placed in
     * the current category that the sender can see.
     *
     * @param sender the viewer, or null for every auction.
     * @return List<Auction>,  All Auctions in the Category.
     */
    public abstract List<Auction> getAuctions(CommandSender sender);

    /**
     * Lowest auction listing in category.
     *
     * @return Double, lowest price.
     */
    public abstract double getMinPrice();

    /**
     * Highest auction listing in category.
     *
     * @return Double, Highest price.
     */
    public abstract double getMaxPrice();

    /**
     * Icon of the category in the menus.
     *
     * @return ItemStack, the icon.
     */
    public abstract ItemStack getIcon();

    /**
     * Returns true if the category holds every auction.
     *
     * @return true if no items are configured for the category.
     */
    public abstract boolean isAll();


}
