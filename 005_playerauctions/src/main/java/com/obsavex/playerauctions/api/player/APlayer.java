package com.obsavex.playerauctions.api.player;

import com.obsavex.playerauctions.api.auction.AItem;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.recent.ARecent;
import com.obsavex.playerauctions.api.auction.recent.RecentAuctionType;
import com.obsavex.playerauctions.api.expansion.ACurrency;

import java.util.List;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * This class allows you to manage the auctions, the messages and recent auctions of a player.<br>
 */
public abstract class APlayer {

    /**
     * Return the UUID of the player.<br>
     *
     * @return the player's UUID.<br>
     */
    public abstract UUID getUUID();

    /**
     * Return the name of the player.<br>
     *
     * @return the name of the player.<br>
     */
    public abstract String getName();

    /**
     * Return the bukkit {@link Player} of this player.<br>
     *
     * @return the {@link Player} of the player.<br>
     */
    public abstract Player getPlayer();

    /**
     * Return the {@link OfflinePlayer} of this player.<br>
     *
     * @return the {@link OfflinePlayer} of the player.<br>
     */
    public abstract OfflinePlayer getOfflinePlayer();

    /**
     * Return all the auctions the player currently has.<br>
     *
     * @return the auctions the player has.<br>
     */
    public abstract List<Auction> getPlayerAuctions();

    /**
     * Return how many auctions this player has used up.<br>
     *
     * @return how many auctions this player has used up.<br>
     */
    public abstract long getUsedAuctions();

    /**
     * Return all the recent auctions the player currently has.<br>
     *
     * @return the recent auctions the player has.<br>
     */
    public abstract List<ARecent> getRecentAuctions();

    /**
     * Add an additional recent auction that the player now has.<br>
     *
     * @param uniqueId the unique id of the auction.<br>
     * @param sellerId the seller id of the auction.<br>
     * @param price the price of the auction.<br>
     * @param aCurrency the currency of the auction.<br>
     * @param aItem the item of the auction.<br>
     * @param recentAuctionType the type of the auction.<br>
     * @param callback the callback to be executed once the recent auction has been stored.<br>
     */
    public abstract void addRecentAuction(long uniqueId, UUID sellerId, double price, ACurrency aCurrency, AItem aItem, RecentAuctionType recentAuctionType, Runnable callback);

    /**
     * Return the maximum amount of auctions this player can currently have.<br>
     *
     * @return the maximum auctions the player can have.<br>
     */
    public abstract long getMaximumAuctions();

    /**
     * Return the maximum amount of auctions this player can currently have, formatted for display.<br>
     *
     * @return the maximum auctions the player can have.<br>
     */
    public abstract String getPrettyMaximumAuctions();

    /**
     * Returns the total number of static auctions the player has.<br>
     *
     * @return the total static auctions of the player.<br>
     */
    public abstract long getStaticAuctions();

    /**
     * This returns the {@link AGUIPlayer AGUIPlayer} of the player.<br>
     *
     * @return the {@link AGUIPlayer AGUIPlayer} of the player.<br>
     */
    public abstract AGUIPlayer getGUIPlayer();

    /**
     * This refreshes the cached name of the player.<br>
     */
    public abstract void refreshName();

    /**
     * This sets the amount of static auctions that the player has.<br>
     *
     * @param staticAuctions the amount of static auctions the player now has.<br>
     */
    public abstract void setStaticAuctions(long staticAuctions);

    /**
     * Return the sell price of the player.<br>
     *
     * @return the sell price of the player.<br>
     */
    public abstract double getSellPrice();

    /**
     * Return the expire time of the auctions associated with this type of player.<br>
     *
     * @param player the type of player to get the expire time for.<br>
     * @return the expire time using the type of player.<br>
     */
    public abstract int getExpireTime(boolean player);

    /**
     * Return all the messages that will be sent to the player.<br>
     *
     * @return the messages that will be sent to the player.<br>
     */
    public abstract List<String> getMessages();

    /**
     * Manage a message that will be sent to the player.<br>
     *
     * @param anyMessage the message to be added/removed.<br>
     * @param add if the message should be added or not.<br>
     */
    public abstract void manageMessage(String anyMessage, boolean add);

    /**
     * Return the logs that the player currently has.<br>
     *
     * @return the logs the player has.<br>
     */
    public abstract List<String> getLogs();

    /**
     * Set the logs that the player has.<br>
     */
    public abstract void setLogs(List<String> logs);

    /**
     * Return the currency and money that this player made while offline.<br>
     *
     * @return the currencies and amount of money the player has made when offline.<br>
     */
    public abstract List<ACurrencyContainer> getMadeOffline();

    /**
     * Add an additional currency container to the madeOffline list.<br>
     *
     * @param paServer the server of the currency container.<br>
     * @param aCurrency the currency to add a specific amount to.<br>
     * @param amount the amount for the specific currency.<br>
     */
    public abstract void addMadeOffline(String paServer, ACurrency aCurrency, double amount);

    /**
     * Handles the join of the player.<br>
     *
     * @param firstGo if it is a brand new user.<br>
     */
    public abstract void handleJoin(boolean firstGo);

    /**
     * One currency amount tied to a server name, as listed by getMadeOffline. addMadeOffline takes
     * the same three parts: server, currency and amount.
     */
    public abstract static class ACurrencyContainer {

        /**
         * Shared server label; compare getServer() against this constant rather than a copied
         * literal so both sides stay the same.
         */
        public static final String DEFAULT_SERVER = "PA_SERVER";

        /**
         * Returns the currency of the container.<br>
         *
         * @return the currency.
         */
        public abstract ACurrency getCurrency();

        /**
         * Returns the server of the container.<br>
         *
         * @return the server.
         */
        public abstract String getServer();
        /**
         * Returns the amount of the container.<br>
         *
         * @return the amount.<br>
         */
        public abstract double getAmount();

    }

}
