package com.obsavex.playerauctions.api.auction;

import java.util.List;

public abstract class ACategory {

    /**
     * Category Name
     * @return String
     */
    public abstract String getName();

    /**
     * Returns a list of auctions placed in
     * the current category.
     *
     * @return List<Auction>,  All Auctions in the Category.
     */
    public abstract List<Auction> getAuctions();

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


}
