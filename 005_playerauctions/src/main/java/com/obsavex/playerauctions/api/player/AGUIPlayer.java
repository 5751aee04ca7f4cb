package com.obsavex.playerauctions.api.player;

import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.AuctionSortType;
import com.obsavex.playerauctions.api.auction.recent.RecentAuctionType;

/**
 * Holds one player's GUI state: category, page, search, selected auction, ready flag, previous
 * inventory name, pending price and recent auction stage. The reset method is the way to clear it.
 * Per the docs, notReady reports the opposite of the flag passed to setReady. getAmount returns a
 * boxed Double, so it can be null, unlike the primitive prices elsewhere.
 */
public abstract class AGUIPlayer {

    /**
     * Return the {@link APlayer} of the GUI player.<br>
     *
     * @return the {@link APlayer} of the GUI player.<br>
     */
    public abstract APlayer getAuctionPlayer();

    /**
     * Return the category the player is currently in.<br>
     *
     * @return the category of the auctions.<br>
     */
    public abstract ACategory getCategory();

    /**
     * Set the category the player is currently in.<br>
     */
    public abstract void setCategory(ACategory category);

    /**
     * Return the page the player is currently on.<br>
     *
     * @return the page of the auctions.<br>
     */
    public abstract int getPage();

    /**
     * Set the page the player is currently on.<br>
     *
     * @param updatePage a boolean to choose if you want to update the page in the inventory also.
     */
    public abstract boolean setPage(int page, boolean updatePage);

    /**
     * Return the sort type the player has chosen, or null for the default one.<br>
     *
     * @return the sort type of the auctions.<br>
     */
    public abstract AuctionSortType getSortType();

    /**
     * Return the search name the player is currently using.<br>
     *
     * @return the search name of the auctions.<br>
     */
    public abstract String getSearch();

    /**
     * Set the search name you are currently searching.<br>
     */
    public abstract void setSearch(String search);

    /**
     * Return the auction the player is currently in.<br>
     *
     * @return the selected auction of the player.<br>
     */
    public abstract Auction getPlayerAuction();

    /**
     * Set the auction the player is currently in.<br>
     */
    public abstract void setPlayerAuction(Auction auction);

    /**
     * Returns true if the player's GUI is not ready.<br>
     *
     * @return true if the player's GUI is not ready.<br>
     */
    public abstract boolean notReady();

    /**
     * Set the GUI as ready for the player or not.<br>
     */
    public abstract void setReady(boolean ready);

    /**
     * Return the previous inventory the player was in prior to their current one.<br>
     *
     * @return the previous name of the inventory.<br>
     */
    public abstract String getPreviousInventory();

    /**
     * Set the previous inventory name of where the player was before.<br>
     *
     * @param previousInventory the name of the inventory.<br>
     */
    public abstract void setPreviousInventory(String previousInventory);

    /**
     * Get the amount that is being made for the auction price.<br>
     *
     * @return the amount of the auction price.<br>
     */
    public abstract Double getAmount();

    /**
     * Set the amount of the auction price that the player wants.<br>
     */
    public abstract void setAmount(Double amount);

    /**
     * Get the {@link RecentAuctionType} of the recent auction.<br>
     *
     * @return the type of the recent auction inventory stage.<br>
     */
    public abstract RecentAuctionType getRecentActionType();

    /**
     * Set the {@link RecentAuctionType} of the recent auction.<br>
     */
    public abstract void setRecentActionType(RecentAuctionType recentActionType);

    /**
     * Reset the data of the GUI player.<br>
     */
    public abstract void reset();

    /**
     * Returns true if the player currently has a inventory open.<br>
     *
     * @return true if the player has an inventory open.<br>
     */
    public abstract boolean hasInventoryOpen();
}
