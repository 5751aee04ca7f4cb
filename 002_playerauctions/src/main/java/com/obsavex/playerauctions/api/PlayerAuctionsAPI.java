package com.obsavex.playerauctions.api;

import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.Auction;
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

public abstract class PlayerAuctionsAPI {

    protected static PlayerAuctionsAPI instance;
    protected static boolean initialized;
    protected static final List<Consumer<PlayerAuctionsAPI>> apis = new ArrayList<>();

    /**
     * Get the instance of the Auctions API.
     * @return PlayerAuctionsAPI.
     */
    public static PlayerAuctionsAPI getInstance() {
        return instance;
    }

    /**
     * Get the instance of the Auctions API,
     * being called as a consumer, if already initialized,
     * the consumer gets called instantly.
     *
     * @param consumer called with the API instance.
     */
    public static void getInstance(Consumer<PlayerAuctionsAPI> consumer) {
        if (initialized) {
            consumer.accept(instance);
            return;
        }
        apis.add(consumer);
    }

    /**
     * Get an auction by Auction ID
     * @return Auction.
     */
    public abstract Auction getPlayerAuction(long auctionId);

    /**
     * Create an auction
     * @param price the price of the item you listing.
     * @param expirationHours when should the item be removed from auction's.
     * @param seller the auction player, that created the auction.
     * @param product the product being auctioned.
     * @param useMainTax, If the config tax should be added onto the price. (ignoring a tax through currency in config)
     * @param consumer what the function should do after creating the auction.
     */
    public abstract void createPlayerAuction(double price, Integer expirationHours, APlayer seller, AProduct<?> product, boolean useMainTax, Consumer<Auction> consumer);
    /**
     * Create an auction
     * @param price the price of the item you listing.
     * @param expirationHours when should the item be removed from auction's
     * @param currency the currency being used for the price.
     * @param seller the auction player, that created the auction.
     * @param product your custom product.
     * @param useMainTax, If the config tax should be added onto the price. (ignoring a tax through currency in config)
     * @param consumer what the function should do after creating the auction.
     */
    public abstract void createPlayerAuction(double price, Integer expirationHours, ACurrency currency, APlayer seller, AProduct<?> product, boolean useMainTax, Consumer<Auction> consumer);
    /**
     * Create an auction
     * @param price the price of the item you listing.
     * @param expirationHours when should the item be removed from auction's
     * @param seller the auction player, that created the auction.
     * @param product your custom product provider.
     * @param useMainTax, If the config tax should be added onto the price. (ignoring a tax through currency in config)
     * @param consumer what the function should do after creating the auction.
     */
    public abstract void createSafePlayerAuction(double price, Integer expirationHours, APlayer seller, AProductProvider<?> product, boolean useMainTax, Consumer<Auction> consumer);

    /**
     * Create an auction
     * @param price the price of the item you listing.
     * @param expirationHours when should the item be removed from auction's
     * @param currency the currency being used for the price.
     * @param seller the auction player, that created the auction.
     * @param product your custom product provider.
     * @param useMainTax, If the config tax should be added onto the price. (ignoring a tax through currency in config)
     * @param consumer what the function should do after creating the auction.
     */
    public abstract void createSafePlayerAuction(double price, Integer expirationHours, ACurrency currency, APlayer seller, AProductProvider<?> product, boolean useMainTax, Consumer<Auction> consumer);

    /**
     * Get a list of every auction in Auctions
     * @return List<Auction>
     */
    public abstract List<Auction> getPlayerAuctions();

    /**
     * Update an auction
     * @return Auction
     */
    public abstract Auction updateAuction(long auctionId, UUID playerUuid);

    /**
     * Update an player
     * @return APlayer the auction player.
     */
    public abstract APlayer updateAuctionPlayer(UUID playerUuid);

    /**
     * Get an auction category by name
     * @return ACategory
     */
    public abstract ACategory getAuctionCategory(String categoryName);

    /**
     * Get an auction player by UUID
     * @return APlayer
     */
    public abstract APlayer getAuctionPlayer(UUID playerUuid);

    /**
     * Get all auction players
     * @return List<APlayer>
     */
    public abstract List<APlayer> getAuctionPlayers();

    /**
     * Get Auction's Expansion Registry
     * @return ExpansionRegistry
     */
    public abstract ExpansionRegistry getExpansionRegistry();

    /**
     * Get Auction's Command Registry
     * @return CommandRegistry
     */
    public abstract CommandRegistry getCommandRegistry();

    /**
     * Sends command sender msg using auction's message section.
     * @param player The receiver of the message.
     * @param message string being send to player in auction's message format.
     */
    public abstract void sendMessage(CommandSender player, String message);

    /**
     * Create an ItemStack from Auction's ConfigurationSection.
     *
     * @param section ConfigurationSection with GUI items format.
     * @param skull If the item is a skull item.
     *
     * @return ItemStack configured.
     */
    public abstract ItemStack createConfigItem(ConfigurationSection section, boolean skull);

}
