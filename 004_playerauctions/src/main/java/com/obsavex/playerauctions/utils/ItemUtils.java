/*
 * Item helpers for auctions: delivering items to a player, ordering auctions, and reading the
 * contents of container items. giveItems can split an oversized stack into max-size stacks and
 * adds them to an online player's inventory in a task scheduled at the player's location. Anything
 * that does not fit goes to the backpack or the ground, or is reported to the caller's callback.
 * compareAuctions wraps a per-type comparator in a PlayerAuctionSortEvent so listeners can swap or
 * cancel it.
 */
package com.obsavex.playerauctions.utils;

import com.obsavex.playerauctions.BasePlugin;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.AuctionSortType;
import com.obsavex.playerauctions.api.events.menu.PlayerAuctionSortEvent;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.core.AuctionPlugin;
import com.obsavex.playerauctions.gui.auction.BackpackMenu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemUtils extends MessageUtils {

	public static String getServerName(AuctionPlugin plugin) {
		// The database server name is used only when MySQL is enabled; otherwise callers get the
		// fixed name PA_SERVER.
		return AuctionPlugin.mysqlEnabled.get() ? plugin.getDatabase().serverName : "PA_SERVER";
	}

	/**
	 * A non-null backPacking turns off backpack storage and dropping, and is called with true when
	 * any items did not fit.
	 */
	public static void giveItems(APlayer player, ItemStack stack, Consumer<Boolean> backPacking) {
		List<ItemStack> sub_stacks = new ArrayList<>();
		Player bukkitPlayer = player.getPlayer();
		// Splits a stack into max-size stacks plus a remainder and returns how many stacks were produced.
		BiFunction<ItemStack, Consumer<ItemStack>, Integer> partitionItem = (itemStack, stackConsumer) -> {
			int finalAmount = itemStack.getAmount();
			int maxSize = itemStack.getMaxStackSize();
			// Example: 150 items with max 64 gives bulk 2 and two stacks of 64, a remainder of 150
			// - 128 = 22 in a third stack, and a return of 3.
			final int bulk = finalAmount / maxSize;
			int splitStack;
			for (splitStack = 0; splitStack < bulk; splitStack++) {
				ItemStack cloneStack = itemStack.clone();
				cloneStack.setAmount(maxSize);
				stackConsumer.accept(cloneStack);
			}

			finalAmount -= splitStack * maxSize;

			if (finalAmount == 0) return bulk;
			ItemStack finalLeftStack = itemStack.clone();
			finalLeftStack.setAmount(finalAmount);
			stackConsumer.accept(finalLeftStack);
			return bulk + 1;
		};

		// When the setting is off, sub_stacks stays empty and the original stack goes to the
		// inventory whole.
		if (LangConfig.getConfig().getBoolean("settings.auction.respect-max-stack-size")) {
			if (stack.getAmount() > stack.getMaxStackSize()) {
				partitionItem.apply(stack, sub_stacks::add);
			} else sub_stacks.add(stack);
		}

		BackpackMenu extension_backpack = AuctionPlugin.getImplementation().getGuiHandler().getMenu(BackpackMenu.class);
		Consumer<Integer> backpackedMessage = (amount) -> {
			player.setBackpack(player.getBackpack());
			player.manageMessage(LangConfig.getMessage(LangConfig.getLang(bukkitPlayer), "lang.items-added-to-backpack")
			                                .replace("%total%", formatNumber(player.getBackpack().size()))
			                                .replace("%amount%", formatNumber(amount)), true);
		};

		if (bukkitPlayer == null || !bukkitPlayer.isOnline()) {
			// Offline players receive items only through the backpack, and nothing is stored when
			// the backpack menu is absent or disabled or a callback was given.
			if (extension_backpack == null || !extension_backpack.isEnabled() || backPacking != null) return;
			int amount = partitionItem.apply(stack, itemStack -> player.getBackpack().add(itemStack.clone()));
			backpackedMessage.accept(amount);
			return;
		}

		// Inventory changes run on the scheduler at the player's location, so the callback and
		// message may come after giveItems returns.
		BasePlugin.getInstance().getPluginScheduler().runTaskAtLocation(bukkitPlayer.getLocation(), task -> {
			// addItem returns the stacks that did not fit, and each of them is partitioned again
			// before it is stored or dropped.
			Map<Integer,ItemStack> excess = bukkitPlayer.getInventory().addItem((!sub_stacks.isEmpty()) ? sub_stacks.toArray(new ItemStack[0]) : new ItemStack[]{stack});
			AtomicBoolean backPacked = new AtomicBoolean(false);
			int backPackedStacks = 0;
			for (ItemStack excess_stack : excess.values()) {
				backPackedStacks += partitionItem.apply(excess_stack, (left_over) -> {
					if (backPacking != null) return;
					if (extension_backpack != null && extension_backpack.isEnabled()) {
						backPacked.set(true);
						player.getBackpack().add(left_over.clone());
						return;
					}
					// Without a callback or usable backpack, the leftover drops one block above
					// the player.
					bukkitPlayer.getWorld().dropItemNaturally(bukkitPlayer.getLocation().add(0, 1, 0), left_over);
				});
			}
			// The reported amount is the number of partitioned stacks, as on the offline path.
			if (backPacked.get()) backpackedMessage.accept(backPackedStacks);
			if (backPacking != null) backPacking.accept(!excess.isEmpty());
		});
	}

	private static Comparator<Auction> getSortComparator(AuctionSortType sortType) {
		// HIGHEST_PRICE, AMOUNT and NEWEST_DATE sort descending by swapping arguments, the date
		// modes compare auction IDs, and RANDOM compares each auction's stored random key.
		return (a1, a2) -> {
			switch (sortType) {
				case HIGHEST_PRICE:
					return Double.compare(a2.getPrice(), a1.getPrice());
				case LOWEST_PRICE:
					return Double.compare(a1.getPrice(), a2.getPrice());
				case AMOUNT:
					return Long.compare(a2.getItemAmount(), a1.getItemAmount());
				case OLDEST_DATE:
					return Long.compare(a1.getID(), a2.getID());
				case NEWEST_DATE:
					return Long.compare(a2.getID(), a1.getID());
				case ALPHABETICAL:
					return a1.getPrettyItemName(true).compareToIgnoreCase(a2.getPrettyItemName(true));
				case RANDOM:
					return Long.compare(a1.getRandomSort(), a2.getRandomSort());
				default:
					return -1;
			}
		};
	}

	public static int compareAuctions(APlayer player, Auction auction1, Auction auction2, AuctionSortType sortType) {
		// With sorting disabled every pair compares equal and no event is fired.
		if (!LangConfig.isSortingEnabled()) return 0;
		if (sortType == null) sortType = AuctionPlugin.getImplementation().getAuctionSortType();
		// A new event is fired for every comparison, and cancelling it makes that pair compare
		// equal.
		PlayerAuctionSortEvent event = new PlayerAuctionSortEvent(player, getSortComparator(sortType), sortType);
		Bukkit.getPluginManager().callEvent(event);
		if (event.isCancelled()) return 0;
		return event.getComparator().compare(auction1, auction2);
	}

	public static ItemStack[] getContainerPreview(boolean removeNull, ItemStack item, long id) {
		try {
			ItemMeta meta = item.getItemMeta();
			// Items without block-state meta, non-container blocks and any exception all give an
			// empty array.
			if (!(meta instanceof BlockStateMeta)) return new ItemStack[0];
			BlockState state = ((BlockStateMeta) meta).getBlockState();
			if (!(state instanceof Container)) return new ItemStack[0];

			logMinor("Previewing items in container " + item.getType() + " with auction id: " + id);
			// With removeNull false, empty slots stay as nulls in slot order; the id is used only
			// in the log line.
			return java.util.Arrays.stream(((Container) state).getInventory().getContents()).filter(stack -> !removeNull || stack != null).toArray(ItemStack[]::new);
		} catch (Throwable ignored) {}
		return new ItemStack[0];
	}
}
