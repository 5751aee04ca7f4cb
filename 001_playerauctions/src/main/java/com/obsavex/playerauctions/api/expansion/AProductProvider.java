package com.obsavex.playerauctions.api.expansion;

import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.product.AProduct;
import com.obsavex.playerauctions.api.auction.product.ASerializableProduct;

import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Base class for expansions that add new kinds of auction products.
 *
 * @param <T> The product data type (e.g. air value is Integer)
 */
@SuppressWarnings("unused")
public abstract class AProductProvider<T> extends Expansion {

    /**
     * Give a product a player
     *
     * For instance: <br>
     * <blockquote><pre>
     *   if (product.get() instanceof Integer) {
     *      target.setRemainingAir((Integer) product.get());
     *   }
     * </pre></blockquote>
     *
     * @param product   The product to give to the player (e.g. air value is Integer)
     * @param target    The player that is receiving the product
     */
    public abstract void giveProduct(final AProduct<T> product, final Player target);

    /**
     * Checks if a product is invalid. If there is
     * no way the product is invalid, just return false.
     *
     * @param product the product to check
     * @param doer who is doing this
     *
     * @return is the product invalid
     */
    public abstract boolean isInvalidProduct(AProduct<T> product, Player doer);

    /**
     * Check if the product is damaged.
     *
     * @param product the product to check
     * @param doer who is doing this
     *
     * @return is the product damaged
     */
    public abstract boolean isDamagedProduct(AProduct<T> product, Player doer);

    /**
     * If the product stored in the product
     * is the same as the one its supplier gives now.
     *
     * @param product product to check
     * @param doer who is doing this
     * @return if it is the correct product
     */
    public abstract boolean isCorrect(AProduct<T> product, Player doer);

    /**
     * If the serializable product stored in the bytes
     * are same. This method will be useful for if the
     * product only allows 1 similar item at a time.
     *
     * @param serializableProduct1 product to check
     * @param serializableProduct2 product to check with
     * @return if both items are similar
     */
    public abstract boolean isSimilarProduct(ASerializableProduct<?> serializableProduct1, ASerializableProduct<?> serializableProduct2);

    /**
     * Take a product from a player
     *
     * @param product The product to take from the player (e.g. air value is Integer)
     * @param target The player that is taking the product
     */
    public abstract void takeProduct(final AProduct<T> product, final Player target);

    /**
     * Set up a product from a player
     *
     * @param amount amount of the product
     * @param target the player to set up the product from
     * @return the product
     */
    public abstract AProduct<T> setupProduct(Long amount, Player target);

    /**
     * Set up a product from the given product data
     *
     * @param amount amount of the product
     * @param product product to add
     * @return the product
     */
    public abstract AProduct<T> setupProduct(Long amount, T product);

    /**
     * Gets the serializable product. We need to make sure
     * the serializable product is correctly used and deserialized
     * for future purposes
     *
     * @param bytes the product to serialize and deserialize
     * @return the now serialized product
     */
    public abstract ASerializableProduct<T> getSerializableProduct(byte[] bytes);

    /**
     * Get the icon of the product
     *
     * @param product the product to get the icon of
     * @return the icon of the product
     */
    public abstract ItemStack getIcon(AProduct<T> product);

    /**
     * Get the categories of the product.
     *
     * @param product the product to get the categories of
     * @return the categories of the product
     */
    public abstract List<ACategory> getCategories(AProduct<T> product);

    /**
     * Check the categories of the product
     *
     * @param product the product to check the categories of
     * @return the categories of the product
     */
    public abstract List<ACategory> getCategories(T product);

    /**
     * Get the product of the name.
     *
     * @param product the product to get the name of
     * @param config the settings config of the server
     * @param nameConfig the config with the names of the products
     * @param loosePass whether a custom name of the product may be used
     * @return the name of the product
     */
    public abstract String getProductName(AProduct<T> product, FileConfiguration config, FileConfiguration nameConfig, boolean loosePass);

    /**
     * Get the lore of the product
     *
     * @param auction auction to get
     * @param section section of the auction
     *
     * @return the lore of the product
     */
    public abstract List<String> getItemLore(Auction auction, ConfigurationSection section);

}
