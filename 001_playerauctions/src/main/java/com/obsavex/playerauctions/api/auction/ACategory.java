/*
 * Abstract auction category exposing its name, the auctions it lists and its minimum and maximum
 * price.
 */
package com.obsavex.playerauctions.api.auction;

import java.util.List;

public abstract class ACategory {


    public abstract String getName();

    public abstract List<Auction> getAuctions();

    public abstract double getMinPrice();

    public abstract double getMaxPrice();

}
