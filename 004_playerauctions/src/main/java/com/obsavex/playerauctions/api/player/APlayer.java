package com.obsavex.playerauctions.api.player;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.product.ASerializableProduct;
import com.obsavex.playerauctions.api.auction.recent.ARecent;
import com.obsavex.playerauctions.api.auction.recent.RecentAuctionType;
import com.obsavex.playerauctions.api.expansion.ACurrency;

import java.util.List;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Per-player state the auction plugin exposes: identity, listed and recent auctions, auction
 * limits, queued messages, blacklist, backpack, logs, language and currency earned while offline.
 * Every member is abstract, so the implementing class decides null handling, persistence and
 * whether returned lists are live views or copies. Callers should rely on none of these. Limit
 * values are longs, and getPrettyMaximumAuctions() is documented as the display form of
 * getMaximumAuctions(), so the two should stay consistent. The overloads that take a CommandSender
 * let the result vary with the sender passed in. addRecentAuction() returns nothing, so its
 * Runnable is the only signal that the recent entry has been added. Work that needs that entry
 * belongs in the callback, not after the call.
 */
public abstract class APlayer {

	/**
	 * Get the UUID of the player.
	 *
	 * @return The UUID of the player.
	 */
	public abstract UUID getUUID();

	/**
	 * Get the name of the player.
	 *
	 * @return The name of the player.
	 */
	public abstract String getName();

	/**
	 * Get the Player object of the player.
	 *
	 * @return The Player object of the player.
	 */
	public abstract Player getPlayer();

	/**
	 * Get the OfflinePlayer object of the player.
	 *
	 * @return The OfflinePlayer object of the player.
	 */
	public abstract OfflinePlayer getOfflinePlayer();

	/**
	 * Get the player's auctions.
	 *
	 * @return A list of the player's auctions.
	 */
	public abstract List<Auction> getPlayerAuctions();

	/**
	 * Get the player's auctions.
	 *
	 * @param sender The command sender.
	 * @return A list of the player's auctions.
	 */
	public abstract List<Auction> getPlayerAuctions(CommandSender sender);

	/**
	 * Get the number of used auction slots.
	 *
	 * @param sender The command sender.
	 * @return The number of used auction slots.
	 */
	public abstract long getUsedAuctions(CommandSender sender);

	/**
	 * Get the player's recent auctions.
	 *
	 * @param sender The command sender.
	 * @return A list of the player's recent auctions.
	 */
	public abstract List<ARecent> getRecentAuctions(CommandSender sender);

	/**
	 * Add a recent auction.
	 *
	 * @param auction The auction to add.
	 * @param buyer The UUID of the buyer.
	 * @param price The price of the auction.
	 * @param currency The currency of the auction.
	 * @param internalCurrency The internal currency of the auction.
	 * @param product The serialized product of the auction.
	 * @param type The type of the auction.
	 * @param callback Method to run when the recent auction is added.
	 */
	public abstract void addRecentAuction(Auction auction,
	                                      UUID buyer,
	                                      double price,
	                                      ACurrency currency,
	                                      String internalCurrency,
	                                      ASerializableProduct<?> product,
	                                      RecentAuctionType type,
	                                      Runnable callback);
	
	/**
	 * Get the maximum number of auctions.
	 *
	 * @return The maximum number of auctions.
	 */
	public abstract long getMaximumAuctions();

	/**
	 * Get the maximum number of auctions.
	 * Formatted in a pretty way.
	 *
	 * @return The maximum number of auctions.
	 */
	public abstract String getPrettyMaximumAuctions();

	/**
	 * Set the static amount of auctions.
	 *
	 * @param value The value to set.
	 */
	public abstract void setStaticAuctions(long value);

	/**
	 * Set the last known limit.
	 *
	 * @param limit The limit to set.
	 */
	public abstract void setLastKnownLimit(long limit);

	/**
	 * Get the static amount of auctions.
	 *
	 * @return The static amount of auctions.
	 */
	public abstract long getStaticAuctions();

	/**
	 * Get the limit permission.
	 *
	 * @return The limit permission.
	 */
	public abstract long getLimitPermission();

	/**
	 * Get the last known limit.
	 *
	 * @return The last known limit.
	 */
	public abstract long getLastKnownLimit();

	/**
	 * Get the sell price.
	 *
	 * @param currentPrice The current price.
	 * @return The sell price.
	 */
	public abstract double getSellPrice(double currentPrice);

	/**
	 * Get the auction expire time.
	 *
	 * @param bidding If it's for a bid rather than an auction.
	 *
	 * @return The auction expire time.
	 */
	public abstract int getExpireTime(boolean bidding);

	/**
	 * Get the player's GUI.
	 *
	 * @return The player's GUI.
	 */
	public abstract AGUIPlayer getGUIPlayer();

	/**
	 * Get the messages for the player.
	 *
	 * @return The messages for the player.
	 */
	public abstract List<String> getMessages();

	/**
	 * Refresh the player's name.
	 */
	public abstract void refreshName();

	/**
	 * Manage a message.
	 *
	 * @param message The message add/remove from the queue.
	 * @param add If the message should be added; false removes it.
	 */
	public abstract void manageMessage(String message, boolean add);

	/**
	 * Get the blacklisted players.
	 *
	 * @return The blacklisted players.
	 */
	public abstract List<UUID> getBlacklistedPlayers();

	/**
	 * Set the blacklisted players.
	 *
	 * @param players The players to set.
	 */
	public abstract void setBlacklistedPlayers(List<UUID> players);

	/**
	 * Get the backpack.
	 *
	 * @return The backpack.
	 */
	public abstract List<ItemStack> getBackpack();

	/**
	 * Set the backpack.
	 *
	 * @param backpack The backpack.
	 */
	public abstract void setBackpack(List<ItemStack> backpack);

	/**
	 * Get the logs.
	 *
	 * @return The logs.
	 */
	public abstract List<String> getLogs();

	/**
	 * Set the logs.
	 *
	 * @param logs The logs.
	 */
	public abstract void setLogs(List<String> logs);

	/**
	 * Get the made offline currencies.
	 *
	 * @return The made offline currencies.
	 */
	public abstract List<ACurrencyContainer> getMadeOffline();

	/**
	 * Add a made offline currency.
	 *
	 * @param server The server the amount was made on.
	 * @param currency The currency to add.
	 * @param internalCurrency The internal currency.
	 * @param amount The amount to add.
	 */
	public abstract void addMadeOffline(String server, ACurrency currency, String internalCurrency, double amount);

	/**
	 * Handle the player joining.
	 *
	 * @param first If it is the first time the player is joining.
	 */
	public abstract void handleJoin(boolean first);

	/**
	 * Get the player's language.
	 *
	 * @return The player's language.
	 */
	public abstract String getLanguage();

	/**
	 * Set the player's language.
	 *
	 * @param language The language to set.
	 */
	public abstract void setLanguage(String language);

	/**
	 * Give an item to the player.
	 *
	 * @param item The item to give.
	 */
	public abstract void giveItem(ItemStack item);

	/**
	 * Check if the player has reached the maximum purchase limit.
	 *
	 * @return If the player has reached the maximum purchase limit.
	 */
	public abstract boolean hasReachedPurchaseLimit();

	/**
	 * A currency amount held for the player while offline, as listed by getMadeOffline(). It pairs
	 * an ACurrency with an internal currency name, an amount and a server. addMadeOffline() takes
	 * no server argument, so the implementation fills in getServer(). DEFAULT_SERVER is the public
	 * constant for that value.
	 */
	public abstract static class ACurrencyContainer {

		/**
		 * The default server value.
		 */
		public static final String DEFAULT_SERVER = "PA_SERVER";

		/**
		 * Get the currency.
		 *
		 * @return The currency.
		 */
		public abstract ACurrency getCurrency();

		/**
		 * Get the internal currency.
		 *
		 * @return The internal currency.
		 */
		public abstract String getInternalCurrency();

		/**
		 * Get the server.
		 *
		 * @return The server.
		 */
		public abstract String getServer();

		/**
		 * Get the amount.
		 *
		 * @return The amount.
		 */
		public abstract double getAmount();

	}

}
