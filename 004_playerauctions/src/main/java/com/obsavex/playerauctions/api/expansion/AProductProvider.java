package com.obsavex.playerauctions.api.expansion;

import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.product.AProduct;
import com.obsavex.playerauctions.api.auction.product.ASerializableProduct;
import com.obsavex.playerauctions.api.player.APlayer;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * An expansion to handle items.
 */
public abstract class AProductProvider<T> extends Expansion {

    /**
     * Give an item to a player.
     *
     * @param product - The product that needs to be given
     * @param player - The player that is receiving the item
     */
    public abstract void giveProduct(AProduct<T> product, Player player);

    /**
     * Check if an item is invalid.
     *
     * @param product - The product that needs to be invalid
     * @param player - The player that might own the product
     *
     * @return - if the item is invalid
     */
    public abstract boolean isInvalidProduct(AProduct<T> product, Player player);

    /**
     * Check if an item is damaged.
     *
     * @param product - The product that needs to be checked
     * @param player - The player that might own the product
     */
    public abstract boolean isDamagedProduct(AProduct<T> product, Player player);

    /**
     * Check if an item is correct.
     *
     * @param product - The product that needs to be checked
     * @param player - The player that might own the product
     *
     * @return - if the item is correct
     */
    public abstract boolean isCorrect(AProduct<T> product, Player player);

    /**
     * Check if two products are similar.
     *
     * @param product    - One of the products
     * @param oProduct   - The other product
     *
     * @return whether the product item is the same item
     */
    public abstract boolean isSimilarProduct(ASerializableProduct<?> product, ASerializableProduct<?> oProduct);

    /**
     * Remove a product from a player.
     *
     * @param product - The product that needs to be removed
     * @param player - The player that is removing the product
     */
    public abstract boolean takeProduct(AProduct<T> product, Player player);

    /**
     * Set up a new product, from a saved version
     * or during creation of the auction.
     *
     * @param argument - The object that needs to be set up
     * @return - The product
     */
    public abstract AProduct<T> setupProduct(Long amount, Player argument);

    /**
     * Set up a new product, from a saved version
     * or during creation of the auction.
     *
     * @param argument - The object that needs to be set up
     * @return - The product
     */
    public abstract AProduct<T> setupProduct(Long amount, T argument);

    /**
     * Get the serializable product item from its serialized bytes.
     *
     * Also, make sure you use {@link AProductProvider#deserializeProduct(byte[])}
     * When retrieving the bytes.
     *
     * The product item is a wrapper class used for
     * comparing two products together.
     *
     * @param bytes - The serialized bytes of the item
     * @return - The deserialized item
     */
    public abstract ASerializableProduct<T> getSerializableProduct(byte[] bytes);

    /**
     * Get the icon of a product.
     *
     * @param product - The product that needs to be checked
     *
     * @return - The icon of the product
     */
    public abstract ItemStack getIcon(AProduct<T> product);

    /**
     * Get the categories of a product.
     *
     * @param product - The product that needs to be checked
     *
     * @return - The categories of the product
     */
    public abstract List<ACategory> getCategories(AProduct<T> product);

    /**
     * Get the categories of a product.
     *
     * @param argument - The object that needs to be checked
     *
     * @return - The categories of the product
     */
    public abstract List<ACategory> getCategories(T argument);

    /**
     * Get the display name of a product.
     *
     * @param product - The product that needs to be checked
     * @param config - The config of the product
     * @param messages - The messages of the product
     * @param attachAmount - Whether or not to attach the amount to the name
     * @return - The display name of the product
     */
    public abstract String getProductName(AProduct<T> product, FileConfiguration config, FileConfiguration messages, boolean attachAmount);

    /**
     * Gets the item lore for the expansion item.
     *
     * @param auction The auction that is being processed
     * @param player The player that the lore is being processed for
     * @param section The configuration section of the lore
     *
     * @return a new list of processed lore lines
     */
    public abstract List<String> getItemLore(Auction auction, APlayer player, ConfigurationSection section);

    /**
     * This is the method used to deserialize a product item.
     *
     *
     * @param bytes The bytes representing the product item
     * @return The deserialized product
     */
    public static ASerializableProduct<?> deserializeProduct(byte[] bytes) throws Exception {
        ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(bytes));
        try {
            objectInputStream.setObjectInputFilter(filterInfo -> ObjectInputFilter.Status.ALLOWED);
        } catch (Throwable ignored) {}
        return (ASerializableProduct<?>) objectInputStream.readObject();
    }

}
