package com.obsavex.playerauctions.auction;

import com.obsavex.playerauctions.api.PlayerAuctionsAPI;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.player.APlayer;

import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The cut taken from a sale, read from settings.auction or settings.bidding: percentage-cut (-1
 * turns it off) and percentage-cut-holder, the UUID of the player who receives it.
 */
public class FeeCalculator {

    private final Auction auction;
    private final double price;
    private final ConfigurationSection section;
    private final double sellerAmount;

    private FeeCalculator(Auction auction, double price, ConfigurationSection section) {
        this.auction = auction;
        this.price = price;
        this.section = section;
        double cut = section == null ? -1 : section.getDouble("percentage-cut");
        double amount = cut == -1 ? price : price - (cut * price / 100.0);
        // Rounded before the holder's share is worked out, so the holder gets the remainder.
        this.sellerAmount = this.auction.getCurrency().hasDecimalSupport() ? amount : Math.round(amount);
    }

    public static FeeCalculator create(Auction auction, double price, ConfigurationSection section) {
        return new FeeCalculator(auction, price, section);
    }

    /**
     * What the seller receives: the price less the cut.
     */
    public double getSellerAmount() {
        return this.sellerAmount;
    }

    /**
     * What the buyer pays: the cut comes out of the seller's share, not on top of the price.
     */
    public double getBuyerPrice() {
        return this.price;
    }

    /**
     * Pays the cut to its holder, or keeps it for the holder's next join when the deposit fails.
     * With no holder set, the cut goes to no one.
     */
    public void applyFee() {
        String holder = this.section == null ? "" : this.section.getString("percentage-cut-holder", "");
        double fee = this.price - this.sellerAmount;
        if (holder.isEmpty()) return;
        try {
            APlayer cutPlayer = PlayerAuctionsAPI.getInstance().getAuctionPlayer(UUID.fromString(holder));
            this.auction.getCurrency().deposit(cutPlayer, fee, this.auction.getInternalCurrency(), paid -> {
                if (!paid) cutPlayer.addMadeOffline(this.auction.getAuctionServer(), this.auction.getCurrency(), this.auction.getInternalCurrency(), fee);
            });
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
