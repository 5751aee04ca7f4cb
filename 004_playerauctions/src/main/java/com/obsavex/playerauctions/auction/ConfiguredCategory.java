/*
 * Builds an auction category from the entry for its name under "category.category-items" in the
 * language category config, reading a display name, optional price bounds and an optional bidding
 * filter. getAuctions starts from the plugin's auction list for the sender and strips out auctions
 * that are not tagged with this category, unless the category lists no items, and auctions that
 * fail the bidding filter. The static helpers merge the price bounds of several categories and
 * fall back to the currency's own limits when none is set.
 */
package com.obsavex.playerauctions.auction;

import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.core.AuctionPlugin;
import com.obsavex.playerauctions.utils.ItemStackUtils;
import com.obsavex.playerauctions.utils.LangConfig;
import com.obsavex.playerauctions.utils.color.ColorFormatter;

import java.util.Comparator;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

public class ConfiguredCategory extends ACategory {

    private final String categoryName;
    private final String displayName;
    private final double minPrice;
    private final double maxPrice;
    /**
     * Three states: null means no bidding filter, true keeps only bidding auctions, and false
     * keeps only auctions that are not bidding.
     */
    private final Boolean includesBiddingOnly;
    private final boolean all;
    private final AuctionPlugin plugin;

    public ConfiguredCategory(String categoryName) {
        this.plugin = AuctionPlugin.getImplementation();
        this.categoryName = categoryName;
        ConfigurationSection category = LangConfig.getCategory().getConfigurationSection("category");
        this.displayName = ColorFormatter.colorize(category.getString("category-items." + categoryName + ".displayname"));
        // A value of -1 means no bound was configured, and the static helpers skip categories that
        // report -1.
        this.minPrice = category.getDouble("category-items." + categoryName + ".min-price", -1);
        this.maxPrice = category.getDouble("category-items." + categoryName + ".max-price", -1);
        String bidOnly = "category-items." + categoryName + ".includes-bidding-only";
        // The raw value is checked first so that a missing key gives null (no filter) instead of
        // getBoolean's default of false.
        this.includesBiddingOnly = category.get(bidOnly) == null ? null : category.getBoolean(bidOnly);
        // a category without configured items holds every auction
        this.all = category.getStringList("category-items." + categoryName + ".items").isEmpty();
    }

    @Override
    public String getName() {
        return this.categoryName;
    }

    @Override
    public String getDisplayName() {
        // Falls back to the internal name when no colorized display name was produced.
        return this.displayName == null ? this.categoryName : this.displayName;
    }

    @Override
    public List<Auction> getAuctions(CommandSender player) {
        // removeIf below edits the list returned by getPlayerAuctions directly, so the caller
        // receives that same list.
        List<Auction> auctionList = this.plugin.getPlayerAuctions(player);
        if (this.all) {
            // The predicate returns true to remove an auction. For example, with
            // includesBiddingOnly true, an auction that is not bidding is dropped; with null,
            // nothing is dropped.
            auctionList.removeIf(auction -> this.includesBiddingOnly != null && (this.includesBiddingOnly && !auction.isBidding() || !this.includesBiddingOnly && auction.isBidding()));
            return auctionList;
        }
        // An auction is kept only if one of its categories has this name and it passes the bidding
        // filter; the first category with a matching name decides.
        auctionList.removeIf(auction -> {
            for (ACategory auctionCategory : auction.getAuctionCategories()) {
                if (auctionCategory.getName() != null && auctionCategory.getName().equals(this.categoryName))
                    return this.includesBiddingOnly != null && (this.includesBiddingOnly && !auction.isBidding() || !this.includesBiddingOnly && auction.isBidding());
            }
            // No category of the auction carries this name, so it is removed.
            return true;
        });
        return auctionList;
    }

    @Override
    public double getMinPrice() {
        return this.minPrice;
    }

    @Override
    public double getMaxPrice() {
        return this.maxPrice;
    }

    @Override
    public ItemStack getIcon() {
        // The icon is built from this category's own config section each time it is requested.
        return ItemStackUtils.createItem(null, LangConfig.getCategory().getConfigurationSection("category.category-items." + this.categoryName), true);
    }

    @Override
    public boolean isAll() {
        return all;
    }

    /**
     * Takes the lowest configured minimum. For example, minimums of -1, 5 and 2 give 2; an empty
     * list or all -1 gives the currency's minimum sell amount.
     */
    public static double getMinPrice(List<ACategory> categoryList, ACurrency currency) {
        return categoryList.stream()
                .filter(category -> category.getMinPrice() != -1)
                .min(Comparator.comparingDouble(ACategory::getMinPrice))
                .map(ACategory::getMinPrice).orElse(currency.getMinPriceSellAmount());
    }

    /**
     * Takes the highest configured maximum, again ignoring -1, and falls back to the currency's
     * maximum sell amount.
     */
    public static double getMaxPrice(List<ACategory> categoryList, ACurrency currency) {
        return categoryList.stream()
                .filter(category -> category.getMaxPrice() != -1)
                .max(Comparator.comparingDouble(ACategory::getMaxPrice))
                .map(ACategory::getMaxPrice).orElse(currency.getMaxPriceSellAmount());
    }
}
