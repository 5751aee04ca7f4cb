/*
 * Copies the listings that zAuctionHouse keeps in storage into PlayerAuctions auctions. Conversion
 * runs only when that plugin is loaded and the converters.zauctionhouse.enabled config flag is
 * set. In that case onLoad works inside the API callback: it finds the item product provider,
 * fetches the storage manager from Bukkit's service registry and passes each stored item to
 * convertItem, which creates the auctions and carries over each listing's remaining lifetime.
 */
package com.obsavex.playerauctions.zauctionhouse;

import com.obsavex.playerauctions.api.PlayerAuctionsAPI;
import com.obsavex.playerauctions.api.expansion.AConverter;
import com.obsavex.playerauctions.api.expansion.AProductProvider;

import fr.maxlego08.zauctionhouse.api.AuctionItem;
import fr.maxlego08.zauctionhouse.api.AuctionPlugin;
import fr.maxlego08.zauctionhouse.api.enums.StorageType;
import fr.maxlego08.zauctionhouse.api.storage.StorageManager;

import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.RegisteredServiceProvider;

public class zAuctionHouseConverter extends AConverter {

	@Override
	public boolean isEnabled() {
		return Bukkit.getPluginManager().getPlugin("zAuctionHouseV3") != null
				&& expansionConfig.getBoolean("converters.zauctionhouse.enabled");
	}

	@Override
	public String getName() {
		return "zAuctionHouse Converter";
	}

	@Override
	public void onLoad() {
		PlayerAuctionsAPI.getInstance((api) -> {
			AProductProvider<ItemStack> productProvider = api.getExpansionRegistry().getExpansions(AProductProvider.class)
					.stream().filter((expansion) -> expansion.getName().equals("Item Product")).findFirst().orElse(null);
			// Without the item product provider no stack can be wrapped as a product, so nothing
			// is converted.
			if (productProvider == null) return;

			AuctionPlugin plugin = (AuctionPlugin) Bukkit.getPluginManager().getPlugin("zAuctionHouseV3");
			StorageManager storageManager = this.getProvider(StorageManager.class);
			// getProvider returns null when no StorageManager service is registered, and
			// conversion is then skipped.
			if (storageManager == null) return;
			// Items with no stack list carry a single stack
			for (AuctionItem auctionItem : storageManager.getIStorage().getItems(plugin, StorageType.STORAGE)) {
				this.convertItem(productProvider, api, auctionItem,
						auctionItem.getItemStacks() == null ? Collections.singletonList(auctionItem.getItemStack())
								: auctionItem.getItemStacks());
			}

		});
	}

	private void convertItem(final AProductProvider<ItemStack> productProvider, final PlayerAuctionsAPI api,
							 final AuctionItem auctionItem, final List<ItemStack> itemStacks) {
		// Each stack becomes its own auction at its share of the listing price, so a multi-stack
		// listing yields several auctions that together cost the listing price.
		itemStacks.forEach((item) -> api.createPlayerAuction(auctionItem.getPrice() / itemStacks.size(),
				api.getAuctionPlayer(auctionItem.getSellerUniqueId()), productProvider.setupProduct(null, item), false,
				(auction) -> {
					// Expired listings keep whatever expiry the new auction was created with.
					if (auctionItem.isExpired()) return;

					// Passes the remaining lifetime, not an absolute time, so an item expiring
					// 60000 ms from now gets 60000.
					auction.setExpireTime((auctionItem.getExpireAt() - System.currentTimeMillis()), null, null);
				}));
	}

	/**
	 * Looks up a Bukkit service registration and returns null instead of throwing when none
	 * exists.
	 */
	private <T> T getProvider(Class<T> serviceClass) {
		RegisteredServiceProvider<T> provider = Bukkit.getServer().getServicesManager().getRegistration(serviceClass);

		if (provider == null) {
			return null;
		}
		return provider.getProvider();
	}
}
