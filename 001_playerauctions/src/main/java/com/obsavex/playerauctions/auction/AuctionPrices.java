/*
 * A price-bounded auction category, loaded by name from the category config. Each instance reads
 * optional min and max prices and filters the plugin's player auctions down to those tagged with
 * its name. The first registered category is treated as the catch-all and returns every auction
 * unfiltered. The static helpers combine the bounds of a category list and fall back to a
 * currency's sell limits when no category sets one.
 */
package com.obsavex.playerauctions.auction;

import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.core.AuctionManager;
import com.obsavex.playerauctions.utils.ConfigUtils;

import java.util.Comparator;
import java.util.List;

public class AuctionPrices extends ACategory {

    private final String name;
    private final double minPrice;
    private final double maxPrice;

    private final AuctionManager plugin = AuctionManager.getInstance2();

    public AuctionPrices(String name) {
        this.name = name;
        // Both bounds default to -1 when the key is absent, and lowestMinPrice and highestMaxPrice
        // skip -1 as "no bound".
        this.minPrice = ConfigUtils.getCategoryConfig().getDouble("category.category-items." + name + ".min-price", -1);
        this.maxPrice = ConfigUtils.getCategoryConfig().getDouble("category.category-items." + name + ".max-price", -1);
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public List<Auction> getAuctions() {
        List<Auction> auctions = this.plugin.getPlayerAuctions();
        // the first category holds every auction
        if (this.plugin.getAuctionCategories().get(0).equals(this)) return auctions;
        // removeIf works in place on the list from getPlayerAuctions. An auction survives only if
        // one of its categories has a non-null name equal to this name.
        auctions.removeIf(auction -> {
            for (ACategory category : auction.getAuctionCategories()) {
                if (category.getName() == null || !category.getName().equals(this.name))
                    continue;
                return false;
            }
            return true;
        });
        return auctions;
    }

    @Override
    public double getMinPrice() {
        return this.minPrice;
    }

    @Override
    public double getMaxPrice() {
        return this.maxPrice;
    }

    public static double lowestMinPrice(List<ACategory> list, ACurrency acurrency) {
        // Min prices 5, -1 and 2 give 2. An empty list, or one where every entry is -1, gives the
        // currency's minimum sell amount. orElse evaluates its argument eagerly, so acurrency is
        // called even when a bound is found.
        return list.stream().filter(filter -> filter.getMinPrice() != -1)
                .min(Comparator.comparingDouble(ACategory::getMinPrice))
                .map(ACategory::getMinPrice)
                .orElse(acurrency.getMinPriceSellAmount());
    }

    public static double highestMaxPrice(List<ACategory> list, ACurrency acurrency) {
        // Works like lowestMinPrice: max prices 8, -1 and 20 give 20, and an empty or all -1 list
        // falls back to the currency's maximum sell amount.
        return list.stream().filter(filter -> filter.getMaxPrice() != -1)
                .max(Comparator.comparingDouble(ACategory::getMaxPrice))
                .map(ACategory::getMaxPrice)
                .orElse(acurrency.getMaxPriceSellAmount());
    }
}
