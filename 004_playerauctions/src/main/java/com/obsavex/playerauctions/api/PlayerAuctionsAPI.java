/*
 * Static access point for the auction API. An implementation fills instance and initialized;
 * callers either read getInstance directly or pass a callback that runs at once when initialized
 * and is otherwise queued in apis. The abstract methods cover creating, fetching and refreshing
 * auctions, auction players and categories, plus the command registry, the default product
 * provider and the sort type.
 */
package com.obsavex.playerauctions.api;

import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.AuctionSortType;
import com.obsavex.playerauctions.api.auction.command.CommandRegistry;
import com.obsavex.playerauctions.api.auction.product.AProduct;
import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.expansion.AProductProvider;
import com.obsavex.playerauctions.api.player.APlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;

public abstract class PlayerAuctionsAPI implements PluginAPI {

    /**
     * Holds null until a subclass assigns it.
     */
    protected static PlayerAuctionsAPI instance;
    protected static boolean initialized;
    /**
     * Callbacks queued by getInstance(Consumer) before initialization; this class only adds to the
     * list.
     */
    protected static final List<Consumer<PlayerAuctionsAPI>> apis = new ArrayList<>();

    public static PlayerAuctionsAPI getInstance() {
        return instance;
    }

    /**
     * When initialized, the consumer runs synchronously on the caller's thread with the current
     * instance; otherwise it is only stored in apis.
     */
    public static void getInstance(Consumer<PlayerAuctionsAPI> consumer) {
        if (initialized) {
            consumer.accept(instance);
        } else {
            apis.add(consumer);
        }
    }

    public abstract Auction getPlayerAuction(long auctionId, CommandSender sender);

    public abstract void createPlayerAuction(double price, APlayer player, AProduct<?> product, boolean bidding, Consumer<Auction> callback);

    public abstract void createPlayerAuction(double price, ACurrency currency, String internalCurrency, APlayer player, AProduct<?> product, boolean bidding, Consumer<Auction> callback);

    /**
     * expireDate is a boxed Long, so callers can pass null; this variant takes a product provider
     * instead of a built product.
     */
    public abstract void createSafePlayerAuction(double price, Long expireDate, APlayer player, AProductProvider<?> productProvider, boolean bidding, Consumer<Auction> callback);

    public abstract void createSafePlayerAuction(double price, Long expireDate, ACurrency currency, String internalCurrency, APlayer player, AProductProvider<?> productProvider, boolean bidding, Consumer<Auction> callback);

    public abstract AProductProvider<?> getDefaultProductProvider();

    public abstract List<Auction> getPlayerAuctions();

    public abstract List<Auction> getPlayerAuctions(CommandSender sender);

    /**
     * The second argument is a UUID passed through to the implementation alongside the auction id.
     */
    public abstract Auction updateAuction(long auctionId, UUID ignoreAuction);

    public abstract APlayer updateAuctionPlayer(UUID playerUUID);

    public abstract ACategory getAuctionCategory(String categoryName);

    public abstract List<ACategory> getAuctionCategories();

    public abstract APlayer getAuctionPlayer(UUID uuid);

    public abstract List<APlayer> getAuctionPlayers();

    public abstract CommandRegistry getCommandRegistry();

    public abstract AuctionSortType getAuctionSortType();
}
