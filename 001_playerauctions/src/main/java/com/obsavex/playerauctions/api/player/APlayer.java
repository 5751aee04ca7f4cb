package com.obsavex.playerauctions.api.player;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.product.ASerializableProduct;
import com.obsavex.playerauctions.api.auction.recent.ARecent;
import com.obsavex.playerauctions.api.auction.recent.RecentAuctionType;
import com.obsavex.playerauctions.api.expansion.ACurrency;

import java.util.List;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * The class to get the auction data of a player
 */
@SuppressWarnings("unused")
public abstract class APlayer {

    /**
     * Get the UUID of the APlayer
     *
     * @return UUID of player
     */
    public abstract UUID getUUID();

    /**
     * Get the name of the player
     *
     * @return the name of the player
     */
    public abstract String getName();

    /**
     * Gets the current player if they are online.
     *
     * @return current player if online
     */
    public abstract Player getPlayer();

    /**
     * Gets the offline player.
     *
     * @return the offline player
     */
    public abstract OfflinePlayer getOfflinePlayer();

    /**
     * Get player auctions
     *
     * @return My Auctions
     */
    public abstract List<Auction> getPlayerAuctions();

    /**
     * Gets the used auctions of the player
     *
     * @return used auctions
     */
    public abstract long getUsedAuctions();

    /**
     * Get the recent auctions that the player has.
     *
     * @return the recent auctions of the player
     */
    public abstract List<ARecent> getRecentAuctions();

    /**
     * Add a recent auction to the list.
     *
     * @param auctionId the id of the auction
     * @param serverId the id of the server
     * @param price the price of the auction
     * @param currency the currency of the auction
     * @param product the product of the auction
     * @param recentAuctionType recent auction type
     * @param callback runs directly after adding the auction
     */
    public abstract void addRecentAuction(long auctionId, UUID serverId, double price, ACurrency currency, ASerializableProduct<?> product, RecentAuctionType recentAuctionType, Runnable callback);

    /**
     * Gets the maximum auctions of the player
     *
     * @return The maximum auctions
     */
    public abstract long getMaximumAuctions();

    /**
     * Gets the pretty format of
     * the maximum amount of
     * auctions.
     *
     * @return the pretty format of the maximum auctions
     */
    public abstract String getPrettyMaximumAuctions();

    /**
     * Gets the static auctions of the player
     *
     * @return The static auctions
     */
    public abstract long getStaticAuctions();

    /**
     * Gets the gui player of the player
     * for the gui system.
     *
     * @return the gui player of the player
     */
    public abstract AGUIPlayer getGUIPlayer();

    /**
     * Refresh the name of the player
     */
    public abstract void refreshName();

    /**
     * Sets the static auctions of the player.
     * To understand, check {@link #getStaticAuctions()}
     *
     * @param count the count of static auctions
     */
    public abstract void setStaticAuctions(final long count);

    /**
     * Get the sell price of the player.
     *
     * @return the sell price of the player
     */
    public abstract double getSellPrice();

    /**
     * Get the expire time of the auctions
     * of the player.
     *
     * @param integer if it needs to be an integer
     * @return the expire time of the auctions
     */
    public abstract int getExpireTime(boolean integer);

    /**
     * Get the messages stored for the player
     *
     * @return the messages stored for the player
     */
    public abstract List<String> getMessages();

    /**
     * Manage a message stored for the player
     *
     * @param message the message
     * @param multiserver if it applies for multiserver
     */
    public abstract void manageMessage(String message, boolean multiserver);

    /**
     * Get the logs of the player
     *
     * @return the logs of the player
     */
    public abstract List<String> getLogs();

    /**
     * Set the logs of the player
     *
     * @param logs the logs of the player
     */
    public abstract void setLogs(List<String> logs);

    /**
     * Get the money the player made while offline.
     *
     * @return the money the player made while offline
     */
    public abstract List<ACurrencyContainer> getMadeOffline();

    /**
     * Add offline money to the player
     *
     * @param server server to add the money
     * @param currency currency of money
     * @param amount amount of money
     */
    public abstract void addMadeOffline(String server, ACurrency currency, double amount);

    /**
     * When the player joins the server
     *
     * @param check check for normal
     */
    public abstract void handleJoin(boolean check);

    /**
     * Get the language of the player.
     *
     * @return language of the player
     */
    public abstract String getLanguage();

    /**
     * Set the language of the player.
     *
     * @param language language to set
     */
    public abstract void setLanguage(String language);

    /**
     * Entries of getMadeOffline. Each one pairs a currency and an amount with a server name, which
     * matches the three arguments of addMadeOffline.
     */
    @SuppressWarnings("unused")
    public static abstract class ACurrencyContainer {

        /**
         * A compile-time constant, so code that references it gets the literal inlined. Changing
         * the value means recompiling those callers.
         */
        public static final String DEFAULT_SERVER = "PA_SERVER";

        /**
         * Get the currency of the player.
         *
         * @return the currency of the player
         */
        public abstract ACurrency getCurrency();

        /**
         * Get the server of the player.
         *
         * @return the server of the player
         */
        public abstract String getServer();

        /**
         * The amount the player can take
         *
         * @return the amount the player can take
         */
        public abstract double getAmount();
    }


}
