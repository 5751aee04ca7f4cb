/*
 * Holds a past auction, loaded from one row of playerauctions_recents and kept in step with that
 * row. The constructor reads the row once into fields, and the getters answer from those fields.
 * setItem, setPrice and deleteAuction write back to the same row, keyed by the recent id, through
 * the AuctionManager's connection. getID returns the row's auctionID column, not the recent id
 * used for those writes.
 */
package com.obsavex.playerauctions.auction;

import com.obsavex.playerauctions.api.auction.recent.ARecent;
import com.obsavex.playerauctions.api.auction.recent.RecentAuctionType;
import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.manager.AuctionManager;
import com.obsavex.playerauctions.utils.ConfigManager;
import com.obsavex.playerauctions.utils.ItemSerializer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public class RecentAuction extends ARecent {

	/**
	 * Shared by every instance. Because setRandomSort stores nothing, each getRandomSort call
	 * draws a fresh value.
	 */
	private static Random random = new Random();
	/**
	 * Row key for every update and delete, distinct from auctionId.
	 */
	private final long recentId;
	private long auctionId;
	private double price;
	private ACurrency currency;
	private UUID playerUuid, targetUuid;
	private int itemAmount;
	private ItemStack item;
	private RecentAuctionType type;
	private long createdTime;
	private final AuctionManager manager;

	public RecentAuction(long id, List<ACurrency> currencies) {
		this.recentId = id;
		this.manager = AuctionManager.getInstance();
		// If no row matches, the loop runs zero times and the fields keep their defaults, such as
		// a null item and a zero price. Any exception is printed, and the object keeps whatever
		// fields were set before it.
		try (PreparedStatement recentStatement = this.manager.getConnection().prepareStatement("SELECT * FROM playerauctions_recents WHERE id = ?")) {
			recentStatement.setLong(1, id);
			try (ResultSet recentSet = recentStatement.executeQuery()) {
			while (recentSet.next()) {
				this.auctionId = recentSet.getLong("auctionID");
				this.price = recentSet.getDouble("price");
				String currency = recentSet.getString("currency");
				// A currency name that matches nothing in the list falls back to the default that
				// CurrencyHelper picks from that same list.
				this.currency = currencies.stream().filter(c -> c.getName().equals(currency)).findFirst().orElse(CurrencyHelper.getDefaultCurrency(currencies));
				this.playerUuid = UUID.fromString(recentSet.getString("uuid"));
				String target = recentSet.getString("target");
				this.targetUuid = target == null ? null : UUID.fromString(target);
				// stored as "<serialized item>" or "<serialized item>:<amount>"
				String[] items = recentSet.getString("item").split(":");
				this.item = ItemSerializer.deserialize(items[0])[0];
				// With no ":amount" part, the stack's own count is used, or 0 if the stack
				// deserialized to null. A value ending in ":96" gives 96 whatever the stack's
				// count is.
				this.itemAmount = items.length == 1 ? this.item == null ? 0 : this.item.getAmount() : Integer.parseInt(items[1]);
				this.type = RecentAuctionType.valueOf(recentSet.getString("recent"));
				this.createdTime = recentSet.getLong("date");
			}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public long getID() {
		return this.auctionId;
	}

	@Override
	public double getPrice() {
		return this.price;
	}

	@Override
	public ACurrency getCurrency() {
		return this.currency;
	}

	@Override
	public APlayer getAuctionPlayer() {
		// Looks up the target player, not the owner held in playerUuid; gives null when the row
		// had no target.
		return this.targetUuid == null ? null : this.manager.getAuctionPlayer(this.targetUuid);
	}

	@Override
	public ItemStack getItem() {
		// Hands out a clone, so changes a caller makes do not reach the stored stack.
		return this.item == null ? null : this.item.clone();
	}

	@Override
	public double getBuyPrice(int amount) {
		// Unit price times the requested amount: a price of 100 for 4 items gives 100/4*2 = 50
		// when buying 2.
		double price = getPrice()/this.itemAmount*amount;
		// Decimals are kept only if both the config flag and the currency allow them. Otherwise
		// the "#" pattern rounds to a whole number with DecimalFormat's default half-even mode, so
		// 12.5 becomes 12.
		return ConfigManager.getConfig().getBoolean("settings.auction.allow-decimals") && this.currency.hasDecimalSupport() ? price : Double.parseDouble(new DecimalFormat("#").format(price));
	}

	@Override
	public int getItemAmount() {
		return this.itemAmount;
	}

	@Override
	public String getPrettyItemName(boolean forceSingular) {
		return buildPrettyItemName(ConfigManager.getConfig(), ConfigManager.getLanguageConfig(), forceSingular);
	}

	@Override
	public long getCreatedTime() {
		return this.createdTime;
	}

	@Override
	public RecentAuctionType getType() {
		return this.type;
	}

	@Override
	public ItemStack[] getPreviewItems(boolean singular) {
		return super.buildPreviewItems(singular);
	}

	@Override
	public long getRandomSort() {
		return RecentAuction.random.nextLong();
	}

	@Override
	public void setRandomSort(long sort) {
		// doesn't do anything
	}

	@Override
	public void setItem(ItemStack item, int amount) {
		this.item = item;
		this.itemAmount = amount;
		// itemAmount and the row keep the full amount, but the ItemStack's own count is capped at
		// its max stack size. Amount 100 with a max of 64 leaves the stack at 64.
		if (amount <= item.getMaxStackSize()) item.setAmount(amount);
		if (amount >= item.getMaxStackSize()) item.setAmount(item.getMaxStackSize());
		try (PreparedStatement itemStatement = this.manager.getConnection().prepareStatement("UPDATE playerauctions_recents SET item = ? WHERE id = ?")) {
			// Uses the "item:amount" form the constructor parses, so an amount above the stack cap
			// survives a reload.
			itemStatement.setString(1, ItemSerializer.serialize(new ItemStack[]{this.item}) + ":" + amount);
			itemStatement.setLong(2, this.recentId);
			itemStatement.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setPrice(double price) {
		this.price = price;
		try (PreparedStatement priceStatement = this.manager.getConnection().prepareStatement("UPDATE playerauctions_recents SET price = ? WHERE id = ?")) {
			priceStatement.setDouble(1, this.price);
			priceStatement.setLong(2, this.recentId);
			priceStatement.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void deleteAuction() {
		// Drops this record from the owner's cached recent list first, then deletes its row.
		this.manager.getAuctionPlayer(this.playerUuid).getRecentAuctions().remove(this);
		try (PreparedStatement auctionStatement = this.manager.getConnection().prepareStatement("DELETE FROM playerauctions_recents WHERE id = ?")) {
			auctionStatement.setLong(1, this.recentId);
			auctionStatement.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
