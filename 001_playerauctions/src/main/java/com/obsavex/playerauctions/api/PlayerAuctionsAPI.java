package com.obsavex.playerauctions.api;

import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.AuctionSortType;
import com.obsavex.playerauctions.api.auction.command.CommandRegistry;
import com.obsavex.playerauctions.api.auction.product.AProduct;
import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.expansion.AProductProvider;
import com.obsavex.playerauctions.api.expansion.ExpansionRegistry;
import com.obsavex.playerauctions.api.player.APlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

/**
 * This class is the main API class which will be used to manage the auctions,
 * and get information of the auctions.
 *
 * @see ExpansionRegistry
 *
 */
public abstract class PlayerAuctionsAPI {

    /**
     * Stays null until an implementation assigns it. The no-argument getInstance hands this value
     * back as it stands.
     */
    protected static PlayerAuctionsAPI instance;
    /**
     * Decides whether getInstance(Consumer) runs the consumer at once or queues it. Only true
     * makes consumers run immediately.
     */
    protected static boolean initialized = false;
    /**
     * Holds consumers registered before initialization, in the order they arrived. The list is a
     * plain ArrayList with no locking, so registrations are expected on one thread.
     */
    protected static final List<Consumer<PlayerAuctionsAPI>> apis = new ArrayList<>();

    /**
     * Static method to get an instance of the PlayerAuctionsAPI class.
     * <p>
     * Before the instance is set this returns null, in that case use the
     * {@link PlayerAuctionsAPI#getInstance(Consumer)} method instead.
     *
     * @see PlayerAuctionsAPI#getInstance(Consumer)
     * @return the instance of the PlayerAuctionsAPI class
     */
    public static PlayerAuctionsAPI getInstance() {
        // Callers that run early, such as during their own load phase, can receive null here. They
        // should use the queued overload instead.
        return instance;
    }

    /**
     * Static method to get an instance of the PlayerAuctionsAPI class.
     * <p>
     * The consumer is called right away if the API is already initialized,
     * otherwise it is queued until then.
     *
     * @param api the consumer receiving the instance of the PlayerAuctionsAPI class
     */
    public static void getInstance(final Consumer<PlayerAuctionsAPI> api) {
        if (initialized) {
            // Runs synchronously on the calling thread with whatever instance holds now. Nothing
            // is stored, so this consumer is never called a second time.
            api.accept(instance);
        } else {
            // Registrations are not deduplicated. Passing the same consumer twice queues it twice,
            // and each queued entry is kept until whatever drains the list handles it.
            apis.add(api);
        }
    }

    /**
     * This method is used to get a specific auction by its id.
     *
     * @param lot the auction id
     * @return the auction object
     */
    public abstract Auction getPlayerAuction(final long lot);

    /**
     * This method is used to create a new auction for an expansion which does not
     * implement a {@link AProductProvider}.
     *
     * @param price the price of the auction lot
     * @param hours the duration of the auction lot
     * @param seller the seller of the auction
     * @param product the product of the auction
     * @param server the server flag of the auction
     * @param callback the callback to be called once the auction is created
     */
    public abstract void createPlayerAuction(final double price, final Integer hours, final APlayer seller,
                                             final AProduct<?> product, final boolean server, final Consumer<Auction> callback);

    /**
     * This method is used to create a new auction for an expansion which does not
     * implement a {@link AProductProvider}.
     *
     * @see PlayerAuctionsAPI#createPlayerAuction(double, Integer, APlayer, AProduct, boolean, Consumer)
     * @param currency the currency used to buy the product
     */
    public abstract void createPlayerAuction(final double price, final Integer hours, final ACurrency currency,
                                             final APlayer seller, final AProduct<?> product, final boolean server, final Consumer<Auction> callback);

    /**
     * This method is used to create a new auction for an expansion which implements
     * a {@link AProductProvider}.
     *
     * @see PlayerAuctionsAPI#createPlayerAuction(double, Integer, APlayer, AProduct, boolean, Consumer)
     */
    public abstract void createSafePlayerAuction(final double price, final Integer hours, final APlayer seller,
                                                 final AProductProvider<?> provider, final boolean server, final Consumer<Auction> callback);

    /**
     * This method is used to create a new auction for an expansion which implements
     * a {@link AProductProvider}.
     *
     * @see PlayerAuctionsAPI#createPlayerAuction(double, Integer, APlayer, AProduct, boolean, Consumer)
     * @param currency the currency used to buy the product
     */
    public abstract void createSafePlayerAuction(final double price, final Integer hours, final ACurrency currency,
                                                 final APlayer seller, final AProductProvider<?> provider, final boolean server, final Consumer<Auction> callback);

    /**
     * This method is used to get all the auctions.
     *
     * @return the list of auctions
     */
    public abstract List<Auction> getPlayerAuctions();

    /**
     * This method is used to get a specific auction by its id, but also to update it.
     *
     * @return the auction object
     */
    public abstract Auction updateAuction(final long auctionId, final UUID currentBidder);

    /**
     * This method is used to get a specific player's data, updating it.
     *
     * @return the player's data
     */
    public abstract APlayer updateAuctionPlayer(final UUID uuid);

    /**
     * This method is used to get a specific category by its name.
     *
     * @param name the name of the category
     * @return the category object
     */
    public abstract ACategory getAuctionCategory(final String name);

    /**
     * @return the list of categories
     */
    public abstract List<ACategory> getAuctionCategories();

    /**
     * This method is used to get a specific player's data by their UUID.
     * <p>
     * Not to be confused with the {@link #updateAuctionPlayer(UUID)} method.
     *
     * @param uuid the UUID of the player
     * @return the player's data
     */
    public abstract APlayer getAuctionPlayer(final UUID uuid);

    /**
     * This method is used to get all the auction players.
     * @return the list of players
     */
    public abstract List<APlayer> getAuctionPlayers();

    /**
     * This method is used to get the expansion registry, which is used
     * to access the expansions that are also inside the registry.
     *
     * @see ExpansionRegistry
     * @return the expansion registry
     */
    public abstract ExpansionRegistry getExpansionRegistry();

    /**
     * This method is used to get the command registry.
     *
     * @see CommandRegistry
     * @return the command registry
     */
    public abstract CommandRegistry getCommandRegistry();

    /**
     * This method is used to send a message to a command sender.
     *
     * @param player the player to send the message to
     * @param yamlString the string to send
     */
    public abstract void sendMessage(final CommandSender player, final String yamlString);

    /**
     * This method is used to create a new GUI item from a configuration section.
     *
     * @param section the configuration section
     * @return the new GUI item
     */
    public abstract ItemStack createConfigItem(final ConfigurationSection section, final boolean value);

    /**
     * This method is used to get the sort type of the auctions.
     *
     * @return the sort type
     */
    public abstract AuctionSortType getAuctionSortType();
}
