// Stand-in for the zAuctionHouse API: fr.maxlego08.zauctionhouse.api.AuctionItem, one listing: what is sold (one
// stack, or several stacks sold together), its price, its seller and when it expires.
package fr.maxlego08.zauctionhouse.api;

import java.util.List;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public class AuctionItem {

    private final List<ItemStack> itemStacks;
    private final double price;
    private final UUID sellerUniqueId;
    private final long expireAt;

    /** itemStacks: one stack, or more sold together. */
    public AuctionItem(List<ItemStack> itemStacks, double price, UUID sellerUniqueId, long expireAt) {
        this.itemStacks = List.copyOf(itemStacks);
        this.price = price;
        this.sellerUniqueId = sellerUniqueId;
        this.expireAt = expireAt;
    }

    /** The stacks of a listing of several stacks; null for a listing of one stack (see getItemStack). */
    public List<ItemStack> getItemStacks() {
        return itemStacks.size() > 1 ? itemStacks : null;
    }

    /** The listing's (first) stack. */
    public ItemStack getItemStack() {
        return itemStacks.get(0);
    }

    public double getPrice() {
        return price;
    }

    public UUID getSellerUniqueId() {
        return sellerUniqueId;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expireAt;
    }

    /** Epoch milliseconds. */
    public long getExpireAt() {
        return expireAt;
    }
}
