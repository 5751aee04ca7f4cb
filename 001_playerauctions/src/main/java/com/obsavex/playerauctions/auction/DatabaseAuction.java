/*
 * Represents one listing stored as a row of the playerauctions_auctions table, which the
 * constructor reads in full when given an id. Each setter writes its change straight back to that
 * row, and getters serve the in-memory copy. Bidding, buying and cancelling all flow through
 * setExpireTime, addBidder, buy and removeAuctionWithCause. These fire Bukkit events that can
 * cancel an action, move currency between buyer, seller and an optional cut holder, and finally
 * update or delete the row. The listing must be in the plugin's player-auction list for bidding,
 * expiring or removing to act.
 */
package com.obsavex.playerauctions.auction;

import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.AuctionResponse;
import com.obsavex.playerauctions.api.auction.product.ASerializableProduct;
import com.obsavex.playerauctions.api.auction.recent.RecentAuctionType;
import com.obsavex.playerauctions.api.events.PlayerAuctionBidEvent;
import com.obsavex.playerauctions.api.events.PlayerAuctionBuyEvent;
import com.obsavex.playerauctions.api.events.PlayerAuctionRemoveEvent;
import com.obsavex.playerauctions.api.events.update.AuctionExpireUpdateEvent;
import com.obsavex.playerauctions.api.expansion.AConverter;
import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.commands2.AuctionPlaceholders;
import com.obsavex.playerauctions.core.AuctionManager;
import com.obsavex.playerauctions.core.CurrencyRegistry;
import com.obsavex.playerauctions.gui.auction.CategoryMenu;
import com.obsavex.playerauctions.messaging.PlayerPlaceholders;
import com.obsavex.playerauctions.model.AuctionPlayerImpl;
import com.obsavex.playerauctions.model.BidEntry;
import com.obsavex.playerauctions.utils.AuctionUtils;
import com.obsavex.playerauctions.utils.ConfigUtils;
import com.obsavex.playerauctions.utils.cooldown.BidCooldownManager;
import com.obsavex.playerauctions.utils.cooldown.PurchaseCooldownManager;

import java.io.InvalidClassException;
import java.io.StreamCorruptedException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class DatabaseAuction extends Auction {

	/**
	 * Loads the row by id. If no row matches, price stays -1 and product stays null, while server
	 * and categories still get their fallbacks below.
	 */
	public DatabaseAuction(final long id, final UUID uuid) {
		this.id = id;
		this.sellerId = uuid;
		this.price = -1;
		try (PreparedStatement statement = plugin.getConnection().prepareStatement("SELECT * FROM playerauctions_auctions WHERE id = ?")) {
			List<ACurrency> currencies = ((CurrencyRegistry) this.plugin.getExpansionRegistry()).getCurrencies();
			statement.setLong(1, this.id);
			ResultSet result = statement.executeQuery();
			while (result.next()) {
				ASerializableProduct<?> product;
				// Kept outside the try so the InvalidClassException branch can hand the raw bytes
				// to the converters.
				byte[] bytes = new byte[0];
				try {
					bytes = result.getBytes("item");
					this.product = ASerializableProduct.deserialize(bytes);
				} catch (StreamCorruptedException e) {
					// A StreamCorruptedException means the column is not a serialized product, so
					// it is read as a string instead. setProduct then rewrites the column in
					// serialized form, so later loads take the normal path.
					product = ItemProductProvider.convert(result.getString("item"));
					this.setProduct(product, product.getAmount());
				} catch (InvalidClassException e) {
					boolean anyMatch = false;
					// Every converter is tried, with no early break. Each one that returns a
					// product replaces the previous one, so the last match wins. The stack trace
					// is printed only when none matched.
					for (AConverter converter : AuctionManager.getInstance2().getExpansionRegistry().getExpansions(AConverter.class)) {
						product = converter.convertProduct(bytes);
						if (product == null) continue;
						this.product = product;
						this.setProduct(this.product, this.product.getAmount());
						anyMatch = true;
					}
					if (!anyMatch) e.printStackTrace();
				}
				// The price column holds "current:original", or only "current". A null column
				// skips the rest of this row's columns, leaving their defaults.
				String split = result.getString("price") == null ? null : result.getString("price").split(":")[0];
				if (split == null) continue;
				this.price = Double.parseDouble(split);
				// With a single part, the original price equals the current one. For example,
				// "750.0:1000.0" gives price 750 and originalPrice 1000, while "500" gives 500 for
				// both.
				this.originalPrice = result.getString("price").split(":").length == 1 ? this.price : Double.parseDouble(result.getString("price").split(":")[1]);
				String tempCurrency = result.getString("currency");
				// Matches the stored currency name against the registered currencies, and falls
				// back to the default currency when none has that name.
				this.currency = currencies.stream()
						.filter(ACurrency -> ACurrency.getName().equals(tempCurrency))
						.findFirst().orElse(AuctionCreator.defaultCurrency(currencies));
				this.expired = result.getBoolean("expired");
				this.expireTime = result.getLong("expire");
				this.auctionDate = result.getLong("date");
				this.bidding = result.getBoolean("bidding");
				// A null expire column on a listing not yet expired is treated as a cancel.
				// Bidders are loaded only after this, so the bid-cancel guard in setExpireTime
				// cannot fire here.
				if (result.getString("expire") == null && !this.expired) {
					this.setExpireTime(null, null, false);
				}
				if (result.getString("bidder") != null) {
					String temp = result.getString("bidder");
					// The current format is "uuid:price,uuid:price". A bare UUID without a colon
					// is taken as a single bid at the listing price.
					if (temp.contains(":")) {
						Arrays.stream(temp.split(","))
								.map(s -> s.split(":"))
								.forEach(s -> bidders.add(new BidEntry(UUID.fromString(s[0]), Double.parseDouble(s[1]))));
					} else {
						bidders.add(new BidEntry(UUID.fromString(temp), this.price));
					}
					// Sorting puts the leading bid at index 0, which getPrice and getBidder read.
					Collections.sort(this.bidders);
				}
				// The server column is read only in multi-server mode. Otherwise it falls through
				// to the local server name below.
				if (AuctionManager.multiServer.get()) {
					this.server = result.getString("server");
				}
				this.randomSort = result.getLong("random_sort");
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		if (this.server == null) {
			this.server = AuctionUtils.getServerName(this.plugin);
		}
		// Categories are computed only when the category menu is enabled and a product was loaded;
		// otherwise the list stays empty.
		if (this.plugin.getMenuManager().getMenu(CategoryMenu.class).isEnabled() && this.product != null) {
			this.categories.addAll(this.product.getProductProvider(this.plugin).getCategories(this.product.getProduct()));
		}
	}

	/**
	 * Primary key of the row; every UPDATE and DELETE in this class targets it.
	 */
	private final long id;
	/**
	 * Changed by setAuctionPlayer, which hands an ended bid listing to its winner.
	 */
	private UUID sellerId;
	private ASerializableProduct<?> product;
	private final List<ACategory> categories = new ArrayList<>();
	/**
	 * price is the amount still asked for the remaining items and shrinks after partial buys.
	 * originalPrice is kept alongside it in the same column.
	 */
	private double price, originalPrice;
	private ACurrency currency;
	/**
	 * expireTime is compared in milliseconds by addBidder. After a cancel it holds the purge delay
	 * instead.
	 */
	private long expireTime, auctionDate;
	private boolean expired;

	private boolean bidding;
	/**
	 * Set while a buy is in progress so that a second buy started before the balance callback
	 * returns aborts.
	 */
	public boolean buying;
	/**
	 * Holds at most one entry per player, because addBidder removes a player's old bid before
	 * adding the new one.
	 */
	private final List<BidEntry> bidders = new ArrayList<>();
	/**
	 * setRandomSort changes only this field; the value is read from the row only in the
	 * constructor.
	 */
	private long randomSort;
	/**
	 * Name of the server that hosts the listing. Sellers are paid directly only when they are
	 * online on this same server.
	 */
	public String server;

	/**
	 * Field initializers run before the constructor body, so plugin and both lists are ready when
	 * the row is read.
	 */
	private final AuctionManager plugin = AuctionManager.getInstance2();

	@Override
	public long getID() {
		return this.id;
	}

	@Override
	public APlayer getAuctionPlayer() {
		return this.plugin.getAuctionPlayer(this.sellerId);
	}

	@Override
	public ItemStack getItem() {
		if (this.product == null) {
			return null;
		}
		return this.product.getProductProvider(this.plugin).getIcon(this.product.getProduct());
	}

	@Override
	public ASerializableProduct<?> getSerializableProduct() {
		return this.product;
	}

	@Override
	public long getItemAmount() {
		return this.product.getAmount();
	}

	/**
	 * Resolves the product's display name in the seller's language, not the viewer's.
	 */
	@Override
	public String getPrettyItemName(boolean color) {
		return this.product.getProductProvider(this.plugin)
				.getProductName(this.product.getProduct(), ConfigUtils.getConfig(), ConfigUtils.getLanguage(this.sellerId), color);
	}

	@Override
	public List<ACategory> getAuctionCategories() {
		return this.categories;
	}

	@Override
	public long getExpireTime() {
		return this.expireTime;
	}

	@Override
	public long getAuctionDate() {
		return this.auctionDate;
	}

	@Override
	public boolean hasExpired() {
		return this.expired;
	}

	/**
	 * A null milli cancels or expires the listing. A non-null value only moves the expiry, and
	 * expired, once true, stays true.
	 */
	@Override
	public void setExpireTime(Long milli, Consumer<AuctionResponse> consumer, boolean ignoreBidding) {
		// Cancelling a listing that has bids is refused unless settings.bid.cancel-bid is true or
		// the caller passes ignoreBidding. Only this branch calls the consumer without a null
		// check.
		if (milli == null && this.bidding && !this.bidders.isEmpty() && !ignoreBidding &&
				!ConfigUtils.getConfig().getBoolean("settings.bid.cancel-bid")) {
			consumer.accept(AuctionResponse.CANCELLED.setMessage(
					ConfigUtils.getString(ConfigUtils.getLanguage(this.sellerId), "lang.errors.cancel-bid")
			));
			return;
		}
		if (!this.plugin.getPlayerAuctions().contains(this)) {
			if (consumer != null) consumer.accept(AuctionResponse.CANCELLED.setMessage(null));
			return;
		}
		// Both values are saved so a cancelled update event can restore them.
		long previousExpireTime = this.expireTime;
		boolean hasExpired = this.expired;
		this.expired = milli == null || this.expired;
		this.expireTime = milli == null ? ConfigUtils.getConfig().getLong("settings.auction.purge-expire", -1) : milli;
		// On a cancel, the purge-expire hours become milliseconds minus one minute. For example,
		// 24 gives 24 * 3600000 - 60000 = 86,340,000; -1 stays -1.
		this.expireTime = milli == null && this.expireTime != -1 ? (this.expireTime * 3600000) - 60000 : this.expireTime;
		if (this.expired && milli == null) {
			AuctionUtils.log("Successfully canceled the auction item from " +
					this.getAuctionPlayer().getName() +
					" with id " + this.id);
		}
		final AuctionExpireUpdateEvent event = new AuctionExpireUpdateEvent(previousExpireTime, this);
		Bukkit.getPluginManager().callEvent(event);
		if (event.isCancelled()) {
			this.expireTime = previousExpireTime;
			this.expired = hasExpired;
			if (consumer != null) {
				consumer.accept(AuctionResponse.CANCELLED.setMessage(null));
			}
			return;
		}
		if (milli == null && consumer != null) {
			consumer.accept(AuctionResponse.SUCCESS);
		}
		if (milli == null) {
			// Settles a finished bid. This path runs only when bids exist, ignoreBidding is set
			// and no consumer is given.
			if (!this.bidders.isEmpty() && ignoreBidding && consumer == null) {
				// Price and bidder are captured before addBidder clears the list, since getPrice
				// returns the top bid only while bids exist.
				final double price = this.getPrice();
				final APlayer player = this.getBidder();
				// The bidder's withdrawal is scheduled as a main-thread task, while the deposits
				// below run directly.
				Bukkit.getScheduler().runTask(this.plugin.getPlugin(), () -> this.currency.withdraw(player, price));

				double percentCut = ConfigUtils.getConfig().getInt("settings.bidding.percentage-cut");
				// With a percentage-cut of 10 and a price of 1000, the seller gets 1000 - 100 =
				// 900. A cut of -1 gives the seller the full price.
				double priceCut = percentCut == -1 ? price : price - ((price * percentCut) / 100);
				if (!this.currency.hasDecimalSupport()) {
					priceCut = Math.round(priceCut);
				}

				// The seller is paid now only if online and on this listing's server; otherwise
				// addMadeOffline records the sum for that server below.
				boolean online = this.getAuctionPlayer().getPlayer() != null && this.server
						.equals(AuctionUtils.getServerName(this.plugin));

				if (online) {
					AuctionUtils.log("Depositing for " + this.getAuctionPlayer().getName() + ": " + priceCut);
					this.currency.deposit(this.getAuctionPlayer(), priceCut);
				}

				String hookedPlayerCut = ConfigUtils
						.getString(ConfigUtils.getConfig(), "settings.bidding.percentage-cut-holder");

				// The cut holder, if configured as a UUID string, receives price minus priceCut. A
				// malformed UUID is caught and printed, and the sale continues.
				if (!hookedPlayerCut.isEmpty()) {
					try {
						this.currency.deposit(this.plugin.getAuctionPlayer(UUID.fromString(hookedPlayerCut)),
								price - priceCut);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				Player bidder = player.getPlayer();
				if (bidder != null) {
					ConfigUtils.getConfig().getStringList("settings.bidding.commands-ended")
							.forEach((s) -> AuctionUtils.runCommand(bidder, new AuctionPlaceholders()
									.apply((OfflinePlayer) bidder, s.replace("%price%", this.currency.getCurrencyPrefix(AuctionUtils.formatNumber(price)))
											.replace("%seller%", this.getAuctionPlayer().getName())
											.replace("%amount%", AuctionUtils.formatNumber(this.getItemAmount()))
											.replace("%item%", this.getPrettyItemName(true)))));
				}
				((AuctionPlayerImpl) this.getAuctionPlayer()).manageMessage(ConfigUtils
						.getString(ConfigUtils.getLanguage(this.sellerId), "lang.bid-success"), new PlayerPlaceholders(player.getOfflinePlayer())
						.add("%item%", this.getPrettyItemName(true))
						.add("%price%", this.currency.getCurrencyPrefix(AuctionUtils.formatNumber(priceCut)))
						.add("%amount%", AuctionUtils.formatNumber(this.getItemAmount())), true);
				if (!online) {
					this.getAuctionPlayer().addMadeOffline(this.server, this.currency, priceCut);
				}

				final double finalPriceCut = priceCut;
				// The buyer's BOUGHT entry is recorded first. Its callback then records the
				// seller's SOLD entry with the reduced amount.
				player.addRecentAuction(this.id, this.sellerId, price, this.currency, this.product, RecentAuctionType.BOUGHT, () -> {
							this.getAuctionPlayer().addRecentAuction(this.id, player.getUUID(), finalPriceCut, this.currency,
									this.product, RecentAuctionType.SOLD, null);
						}
				);
				Player seller = this.getAuctionPlayer().getPlayer();
				if (seller != null) {
					ConfigUtils.getConfig().getStringList("settings.bidding.commands-ended-seller")
							.forEach((s) -> AuctionUtils.runCommand(seller, new AuctionPlaceholders()
									.apply((OfflinePlayer) seller, s.replace("%price%", this.currency.getCurrencyPrefix(AuctionUtils.formatNumber(price)))
											.replace("%buyer%", player.getName())
											.replace("%amount%", AuctionUtils.formatNumber(this.getItemAmount()))
											.replace("%item%", this.getPrettyItemName(true)))));
				}
				player.manageMessage(ConfigUtils
						.getString(ConfigUtils.getLanguage(this.sellerId), "lang.bidder-success")
						.replace("%item%", this.getPrettyItemName(true))
						.replace("%price%",this.currency.getCurrencyPrefix(AuctionUtils.formatNumber(price)))
						.replace("%amount%",AuctionUtils.formatNumber(this.getItemAmount())), true);
				// Clearing bids comes before the owner change, and the seller messages above run
				// while sellerId is still the original seller. The expired listing then belongs to
				// the winning bidder.
				this.addBidder(null, -1);
				this.setAuctionPlayer(player);
			}
		}
		// Expiry and expired flag are written even when no bid was settled, and only after the
		// event was not cancelled.
		try (PreparedStatement statement = this.plugin.getConnection().prepareStatement("UPDATE playerauctions_auctions SET expire = ?, expired = ? WHERE id = ?")) {
			statement.setLong(1, this.expireTime);
			statement.setBoolean(2, this.expired);
			statement.setLong(3, this.id);
			statement.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}
		event.postEvent();
	}

	/**
	 * Sets the amount on the product and stores its serialized bytes in the item column.
	 */
	@Override
	public void setProduct(ASerializableProduct<?> product, long amount) {
		this.product = product;
		this.product.setAmount(amount);
		product.setAmount(amount);
		try {
			PreparedStatement statement = this.plugin.getConnection().prepareStatement("UPDATE playerauctions_auctions SET item = ? WHERE id = ?");
			statement.setBytes(1, this.product.serialize());
			statement.setLong(2, this.id);
			statement.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * While bidding with bids present, the top bid replaces the asking price.
	 */
	@Override
	public double getPrice() {
		if (this.bidding && !this.bidders.isEmpty()) {
			return this.bidders.get(0).getPrice();
		}
		return this.price;
	}

	@Override
	public double getOriginalPrice() {
		return this.originalPrice;
	}

	@Override
	public ACurrency getCurrency() {
		return this.currency;
	}

	@Override
	public String getAuctionServer() {
		return this.server;
	}

	/**
	 * Writes back in the same "current:original" format the constructor parses.
	 */
	@Override
	public void setPrice(double price) {
		this.price = price;
		try {
			PreparedStatement statement = this.plugin.getConnection().prepareStatement("UPDATE playerauctions_auctions SET price = ? WHERE id = ?");
			statement.setString(1, this.price + ":" + this.originalPrice);
			statement.setLong(2, this.id);
			statement.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setAuctionPlayer(APlayer player) {
		this.sellerId = player.getUUID();
		try {
			PreparedStatement statement = this.plugin.getConnection().prepareStatement("UPDATE playerauctions_auctions SET uuid = ? WHERE id = ?");
			statement.setString(1, String.valueOf(player.getUUID()));
			statement.setLong(2, this.id);
			statement.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isBidding() {
		return this.bidding;
	}

	/**
	 * A price of -1 only removes bids: a null player clears every bid, and a given player loses
	 * only their own.
	 */
	@Override
	public void addBidder(APlayer player, double price) {
		if (!this.bidding || !this.plugin.getPlayerAuctions().contains(this)) {
			return;
		}
		// The bid event is fired only when the bidder is an online player.
		PlayerAuctionBidEvent event = new PlayerAuctionBidEvent(this, player == null ? null : player.getPlayer(), price);
		if (event.getBidder() != null) Bukkit.getPluginManager().callEvent(event);
		this.bidders.removeIf(bidEntry -> player == null || bidEntry.getUuid().equals(player.getUUID()));
		if (price != -1) {
			this.bidders.add(new BidEntry(player.getUUID(), price));
			Player sender = player.getPlayer();
			if (!sender.hasPermission("pa.cooldown.offer")) {
				BidCooldownManager.addCooldown(sender, ConfigUtils.getConfig().getInt("settings.bidding.offer-cooldown"));
			}
			// expireTime in seconds is compared with extended-needed-time. For example, with 30, a
			// listing at 30000 ms or less is extended by extended-time seconds, so 60 adds 60000
			// ms.
			if (this.expireTime != -1 && this.expireTime/1000 <= ConfigUtils.getConfig().getInt("settings.bidding.extended-needed-time")) {
				int extended = ConfigUtils.getConfig().getInt("settings.bidding.extended-time");
				if (extended != -1) {
					this.setExpireTime(this.expireTime + (extended * 1000L), null, true);
				}
			}
		}
		Collections.sort(this.bidders);
		// Builds "uuid:price,uuid:price" and trims the trailing comma; an empty list stores NULL.
		StringBuilder sb = new StringBuilder();
		for (BidEntry bidEntry : this.bidders) {
			sb.append(bidEntry.getUuid()).append(":").append(bidEntry.getPrice()).append(",");
		}
		try (PreparedStatement statement = this.plugin.getConnection().prepareStatement("UPDATE playerauctions_auctions SET bidder = ? WHERE id = ?")) {
			statement.setString(1, sb.length() == 0 ? null : sb.substring(0, sb.toString().length() - 1));
			statement.setLong(2, this.id);
			statement.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Clearing all bids posts no event.
		if (player == null) {
			return;
		}
		event.postEvent();
	}

	@Override
	public APlayer getBidder() {
		if (this.bidders.isEmpty()) {
			return null;
		}
		return this.plugin.getAuctionPlayer(this.bidders.get(0).getUuid());
	}

	@Override
	public ItemStack[] getPreviewItems(boolean bidding) {
		return this.createPreviewItems(bidding);
	}

	/**
	 * Charges a per-unit share of the remaining price. For example, 100 for 4 items bought 3 at a
	 * time gives 75.
	 */
	@Override
	public double getBuyPrice(long amount) {
		double temp = this.getPrice() / product.getAmount() * amount;
		// Unless decimals are allowed and the currency supports them, the result is rounded to a
		// whole number with DecimalFormat's default half-even rounding, so 33.33 becomes 33.
		return ConfigUtils.getConfig().getBoolean("settings.auction.allow-decimals") &&
				this.currency.hasDecimalSupport() ? temp : Double.parseDouble(new DecimalFormat("#").format(temp));
	}

	/**
	 * Amounts below 1 are raised to 1, and amounts above the stock are lowered to it once the
	 * balance arrives.
	 */
	@Override
	public void buy(APlayer player, long amount, Runnable nullRunnable) {
		Player sender = player.getPlayer();
		final AtomicLong atomicAmount = new AtomicLong(amount);
		if (atomicAmount.get() < 1) atomicAmount.set(1);
		// The previous flag is read before setting it, so a buy overlapping an unfinished one sees
		// wasBuying and aborts in the callback.
		boolean wasBuying = this.buying;
		this.buying = true;
		this.currency.getBalance(player, (v) -> {
			if (atomicAmount.get() > this.product.getAmount()) {
				atomicAmount.set(this.product.getAmount());
			}
			double price = this.getBuyPrice(atomicAmount.get());
			if (!this.plugin.getPlayerAuctions().contains(this) || wasBuying ||
					this.hasExpired()) {
				if (nullRunnable != null) nullRunnable.run();
				this.buying = false;
				return;
			}
			if (v < price) {
				AuctionUtils.sendMessage(sender, ConfigUtils.getString(
						ConfigUtils.getLanguage(sender), "lang.errors.money-not-enough-buy")
						.replace("%price%", this.currency.getCurrencyPrefix(AuctionUtils.formatNumber(price)))
				);
				if (nullRunnable != null) nullRunnable.run();
				this.buying = false;
				return;
			}
			// Remaining stock and item name are taken before the amount changes, so the seller
			// message names the item as it was listed.
			long productAmount = this.getItemAmount() - atomicAmount.get();
			String productName = this.getPrettyItemName(true);
			final PlayerAuctionBuyEvent playerAuctionBuyEvent = new PlayerAuctionBuyEvent(this, sender, price,
					this.product.getSerializableProduct(productAmount));
			// Lets check if the event has been cancelled
			Bukkit.getPluginManager().callEvent(playerAuctionBuyEvent);
			if (playerAuctionBuyEvent.isCancelled()) {
				this.buying = false;
				return;
			}
			ConfigUtils.getConfig().getStringList("settings.auction.commands-purchase")
					.forEach((s) -> AuctionUtils.runCommand(sender, new AuctionPlaceholders()
							.apply((OfflinePlayer) sender, s.replace("%price%", this.currency.getCurrencyPrefix(AuctionUtils.formatNumber(price)))
									.replace("%seller%", this.getAuctionPlayer().getName())
									.replace("%amount%", AuctionUtils.formatNumber(atomicAmount.get()))
									.replace("%item%", this.getPrettyItemName(true)))));
			AuctionUtils.sendMessage(sender, ConfigUtils.getString(
					ConfigUtils.getLanguage(sender), "lang.bought-item")
					.replace("%price%", this.currency.getCurrencyPrefix(AuctionUtils.formatNumber(price)))
					.replace("%item%", this.getPrettyItemName(true))
					.replace("%amount%", AuctionUtils.formatNumber(atomicAmount.get())));
			// Reducing the price by the paid share keeps the rest proportional: after buying 3 of
			// 4 for 75, the remaining 1 costs 25.
			this.setPrice(this.getPrice() - price);
			// The bought portion is copied before setProduct shrinks the shared product.
			ASerializableProduct changedProduct = this.product.getSerializableProduct(atomicAmount.get());
			this.setProduct(this.product, productAmount);
			this.currency.withdraw(player, price);
			double percentCut = ConfigUtils.getConfig().getInt("settings.auction.percentage-cut");
			double priceCut = percentCut == -1 ? price : price - ((price * percentCut) / 100);
			if (!this.currency.hasDecimalSupport()) {
				priceCut = Math.round(priceCut);
			}
			boolean online = this.getAuctionPlayer().getPlayer() != null && this.server
					.equals(AuctionUtils.getServerName(this.plugin));

			if (online) {
				AuctionUtils.log("Depositing for " + this.getAuctionPlayer().getName() + ": " + priceCut);
				this.currency.deposit(this.getAuctionPlayer(), priceCut);
			}

			String hookedPlayerCut = ConfigUtils
					.getString(ConfigUtils.getConfig(), "settings.auction.percentage-cut-holder");

			if (!hookedPlayerCut.isEmpty()) {
				try {
					this.currency.deposit(this.plugin.getAuctionPlayer(UUID.fromString(hookedPlayerCut)),
							price - priceCut);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			this.product.getProductProvider(this.plugin).giveProduct(changedProduct.getProduct(), sender);
			// Passing the remaining amount deletes the listing only when it reaches 0; otherwise
			// only nullRunnable runs there.
			this.removeAuctionWithCause(PlayerAuctionRemoveEvent.Cause.SOLD, nullRunnable, this.product.getAmount());
			if (!sender.hasPermission("pa.cooldown.purchase")) {
				PurchaseCooldownManager.addCooldown(sender, ConfigUtils.getConfig().getInt("settings.auction.purchase-cooldown"));
			}
			playerAuctionBuyEvent.postEvent();
			if (!online) {
				this.getAuctionPlayer().addMadeOffline(this.server, this.currency, priceCut);
			}

			final double finalPriceCut = priceCut;
			player.addRecentAuction(this.id, this.sellerId, price, this.currency, changedProduct, RecentAuctionType.BOUGHT, () -> {
						this.getAuctionPlayer().addRecentAuction(this.id, player.getUUID(), finalPriceCut, this.currency,
								changedProduct, RecentAuctionType.SOLD, null);
					}
			);

			this.buying = false;
			// A seller buying their own listing gets no sale message or seller commands.
			if (this.sellerId.equals(sender.getUniqueId())) {
				return;
			}
			((AuctionPlayerImpl) this.getAuctionPlayer()).manageMessage(ConfigUtils
					.getString(ConfigUtils.getLanguage(this.sellerId), "lang.someone-purchased"), new PlayerPlaceholders((OfflinePlayer) sender)
					.add("%price%", this.currency.getCurrencyPrefix(AuctionUtils.formatNumber(priceCut)))
					.add("%item%", productName)
					.add("%amount%", AuctionUtils.formatNumber(atomicAmount.get())), true);
			Player target = this.getAuctionPlayer().getPlayer();
			if (target == null) {
				return;
			}
			ConfigUtils.getConfig().getStringList("settings.auction.commands-purchase-seller")
					.forEach((s) -> AuctionUtils.runCommand(target, new AuctionPlaceholders()
							.apply((OfflinePlayer) target, s.replace("%price%", this.currency.getCurrencyPrefix(AuctionUtils.formatNumber(price)))
									.replace("%buyer%", sender.getName())
									.replace("%amount%", AuctionUtils.formatNumber(atomicAmount.get()))
									.replace("%item%", this.getPrettyItemName(true)))));

		});
	}

	@Override
	public long getRandomSort() {
		return this.randomSort;
	}

	@Override
	public void setRandomSort(long random) {
		this.randomSort = random;
	}

	/**
	 * Passing 0 as the remaining amount always takes the full removal path.
	 */
	@Override
	public void removeAuction(com.obsavex.playerauctions.api.events.PlayerAuctionRemoveEvent.Cause cause, Runnable runnable) {
		this.removeAuctionWithCause(cause, runnable, 0);
	}

	/**
	 * The argument i is the stock left after a sale. At 0 the listing leaves the in-memory list
	 * and its row is deleted.
	 */
	private void removeAuctionWithCause(com.obsavex.playerauctions.api.events.PlayerAuctionRemoveEvent.Cause
												cause, Runnable runnable, long i) {
		if (!this.plugin.getPlayerAuctions().contains(this)) return;
		PlayerAuctionRemoveEvent removeEvent = null;
		if (i == 0) {
			// With a null cause no remove event is fired, so nothing can cancel the removal.
			if (cause != null) {
				removeEvent = new PlayerAuctionRemoveEvent(this, cause);
				Bukkit.getPluginManager().callEvent(removeEvent);
				if (removeEvent.isCancelled()) return;
			}
			AuctionUtils.log("Successfully removed a auction item from " +
					this.getAuctionPlayer().getName() +
					" with id " + this.id + " with cause " + cause + " and currency " +
					this.currency.getName());
			this.plugin.auctions.remove(this);
			((AuctionPlayerImpl) this.getAuctionPlayer()).auctionCache = null;
		}
		if (runnable != null) runnable.run();
		// A non-zero remaining amount means the auction stays listed
		if (i != 0) return;
		try {
			PreparedStatement statement = this.plugin.getConnection().prepareStatement("DELETE FROM playerauctions_auctions WHERE id = ?");
			statement.setLong(1, this.id);
			statement.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The event is posted only after the row is gone, and only if one was fired.
		if (removeEvent != null) removeEvent.postEvent();
	}
}
