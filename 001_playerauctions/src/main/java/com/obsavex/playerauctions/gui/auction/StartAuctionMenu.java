/*
 * Drives the start-auction screen: it shows the item in the player's hand, lets them set a price,
 * toggle between selling and bidding, cycle currencies and confirm, then hands the result to
 * AuctionCreator. Price, mode and currency live on the player's GuiPlayer, so they carry across
 * reopens. Each button click changes that state and redraws the price-bearing items through
 * updateItems. Price limits come from AuctionPrices for the categories of the held item and the
 * selected currency. The menu is opened on an async task, and the ready flag on GuiPlayer gates
 * clicks while an auction is being created.
 */
package com.obsavex.playerauctions.gui.auction;

import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.events.PlayerAuctionMenuEvent;
import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.auction.AuctionCreator;
import com.obsavex.playerauctions.auction.AuctionPrices;
import com.obsavex.playerauctions.expansion.CurrencyRegistry;
import com.obsavex.playerauctions.gui.AuctionMenu;
import com.obsavex.playerauctions.gui.common.inventory.InventoryMenu;
import com.obsavex.playerauctions.player.GuiPlayer;
import com.obsavex.playerauctions.utils.AuctionUtils;
import com.obsavex.playerauctions.utils.ConfigUtils;
import com.obsavex.playerauctions.utils.ItemConfigUtils;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class StartAuctionMenu extends AuctionMenu {

	public StartAuctionMenu(ConfigurationSection section) {
		super(section);
		// Only the "items" list is loaded here; the price, mode and confirm buttons come from
		// "clickable-items" and "enter" and are drawn by updateItems.
		loadItems("items", (String) null);
	}

	@Override
	public String getName() {
		return this.section.getString("name", "startauction");
	}

	@Override
	public InventoryMenu open(Player player, Consumer<Inventory> consumer, Function<String, String> titleFunction) {
		if (!isEnabled() || !hasAccess(player)) return null;
		APlayer aPlayer = auctionApi.getAuctionPlayer(player.getUniqueId());
		GuiPlayer guiPlayer = (GuiPlayer) aPlayer.getGUIPlayer();
		Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
			ItemStack item = player.getItemInHand();
			// An empty or zero-sized hand sends the invalid-item message and opens nothing, and no
			// menu event is fired.
			if (item == null || item.getType() == Material.AIR || item.getAmount() < 1) {
				AuctionUtils.sendMessage(player, ConfigUtils.getString(ConfigUtils.getLang(player), "lang.errors.invalid-item"));
				return;
			}
			PlayerAuctionMenuEvent event = new PlayerAuctionMenuEvent(aPlayer, buildTitle(titleFunction == null ? this.title : titleFunction.apply(this.title), aPlayer.getGUIPlayer()), PlayerAuctionMenuEvent.MenuType.START_AUCTION);
			Bukkit.getPluginManager().callEvent(event);
			InventoryMenu menu = event.isCancelled() ? null : super.open(player, inventory -> {
				if (consumer != null) consumer.accept(inventory);
				event.postEvent();
			}, s -> event.getTitle());
			if (menu == null) return;
			List<ACategory> categories = AuctionCreator.getInstance().getCategories(item);
			ACurrency defaultCurrency = AuctionCreator.selectCurrency(((CurrencyRegistry) auctionApi.getExpansionRegistry()).getCurrencies());
			double minPrice = AuctionPrices.getMinPrice(categories, defaultCurrency);
			// Any "default-type" other than "bid" (case ignored) starts the player in selling
			// mode.
			boolean bid = ConfigUtils.getString(this.section, "default-type").equalsIgnoreCase("bid");
			// A null amount marks a first open: mode, price and currency are seeded here, and
			// reopens that find an amount already set skip this block.
			if (guiPlayer.getAmount() == null) {
				guiPlayer.setBid(bid);
				guiPlayer.setAmount(minPrice);
				guiPlayer.setCurrency(defaultCurrency);
				if (consumer != null) {
					// The consumer is called once with null before it later gets the real
					// inventory, so it can change GuiPlayer state first; the reopen callbacks in
					// onClick return on this null. The amount is then clamped, e.g. with limits
					// 10..500 a value of 700 becomes 500.
					consumer.accept(null);
					if (guiPlayer.getAmount() < minPrice) {
						guiPlayer.setAmount(minPrice);
					}
					double maxPrice = AuctionPrices.getMaxPrice(categories, defaultCurrency);
					if (guiPlayer.getAmount() > maxPrice) {
						guiPlayer.setAmount(maxPrice);
					}
				}
			}
			attach(menu, aPlayer.getGUIPlayer());
			// Price and mode items are drawn after attach, then the held item is copied into each
			// "slot-auctioning" slot, skipping -1 entries.
			updateItems(guiPlayer.getAmount(), guiPlayer.isBid(), guiPlayer.getCurrency(), menu.getInventory(), player);
			ItemConfigUtils.getIntList(this.section, "slot-auctioning").stream().filter(slot -> slot != -1).forEach(slot -> menu.setItem(slot, item));
			this.section.getStringList("open-actions").forEach(s -> AuctionUtils.executeAction(player, s));
		});
		return null;
	}

	@Override
	public boolean onClick(final InventoryClickEvent event, final InventoryMenu menu) {
		Player player = (Player) event.getWhoClicked();
		APlayer aPlayer = auctionApi.getAuctionPlayer(player.getUniqueId());
		GuiPlayer guiPlayer = (GuiPlayer) aPlayer.getGUIPlayer();
		handleCommonClick(player, event);
		ConfigurationSection clickableItems = this.section.getConfigurationSection("clickable-items");
		// handleCommonClick runs on every click, but the price, mode, confirm and input buttons do
		// nothing unless "clickable-items" exists and the player is ready.
		if (clickableItems == null || guiPlayer.notReady()) return true;
		if (ItemConfigUtils.getSlots(clickableItems, "accept.slot", player).contains(event.getSlot())) {
			// The quantity passed on is the stack size in the first filled "slot-auctioning" slot,
			// or null when none holds an item, so it reflects an amount chosen through the enter-2
			// prompt.
			AuctionCreator  creator = new AuctionCreator(
				guiPlayer.getAmount(),
				ItemConfigUtils.getIntList(this.section, "slot-auctioning").stream().filter(integer -> integer != -1).map(slot -> menu.getInventory().getItem(slot)).filter(Objects::nonNull).map(ItemStack::getAmount).findFirst().orElse(null),
				null,
				guiPlayer.getCurrency(), AuctionCreator.getInstance(), aPlayer
			);
			guiPlayer.setReady(false);
			Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
				// Ready is restored once create returns, so the flag guards the window between
				// the click and the end of the create call.
				creator.create(player, guiPlayer.isBid(), auction -> {
					// create's callback runs on the async task, so closing the inventory is handed
					// to the main thread through runTask.
					Bukkit.getScheduler().runTask(plugin, player::closeInventory);
				});
				aPlayer.getGUIPlayer().setReady(true);
			});
			return true;
		} else if (ItemConfigUtils.getSlots(clickableItems, "sell.slot", player).contains(event.getSlot()) || ItemConfigUtils.getSlots(clickableItems, "bid.slot", player).contains(event.getSlot())) {
			// The sell and bid buttons both flip the mode; updateSection then swaps which of the
			// two is shown.
			guiPlayer.setBid(!guiPlayer.isBid());
			updateItems(guiPlayer.getAmount(), guiPlayer.isBid(), guiPlayer.getCurrency(), event.getClickedInventory(), player);
			return true;
		} else if (ItemConfigUtils.getSlots(clickableItems, "deny.slot", player).contains(event.getSlot())) {
			player.closeInventory();
			return true;
		}
		else if (ItemConfigUtils.getSlots(clickableItems, "currency.slot", player).contains(event.getSlot())) {
			// Moves to the next registered currency; the amount is kept as it is, not converted.
			guiPlayer.setCurrency(nextCurrency(guiPlayer.getCurrency()));
			updateItems(guiPlayer.getAmount(), guiPlayer.isBid(), guiPlayer.getCurrency(), event.getClickedInventory(), player);
			return true;
		}
		ConfigurationSection enterSection = this.section.getConfigurationSection("enter");
		// The typed price is clamped to the current currency's limits, maximum first and then
		// minimum: with limits 10..1000, 5 becomes 10 and 2000 becomes 1000, and if the minimum
		// exceeds the maximum the minimum wins.
		if (enterSection != null && ItemConfigUtils.getSlots(enterSection, "item.slot", player).contains(event.getSlot()) && enterSection.getBoolean("enabled")) {
			List<ACategory> categories = AuctionCreator.getInstance().getCategories(player.getItemInHand());
			double minPrice = AuctionPrices.getMinPrice(categories, guiPlayer.getCurrency());
			double maxPrice = AuctionPrices.getMaxPrice(categories, guiPlayer.getCurrency());
			guiPlayer.openInput(enterSection, value -> {
				if (value.get() > maxPrice) value.set(maxPrice);
				if (value.get() < minPrice) value.set(minPrice);
				return true;
			}, () -> {
				// After input the menu reopens and is redrawn from GuiPlayer; the null check skips
				// the extra call open makes on a first open.
				open(player, inventory -> {
					if (inventory == null) return;
					updateItems(guiPlayer.getAmount(), guiPlayer.isBid(), guiPlayer.getCurrency(), inventory, player);
				});
			});
			return true;
		}
		ConfigurationSection enterSection2 = this.section.getConfigurationSection("enter-2");
		if (enterSection2 != null && ItemConfigUtils.getSlots(enterSection2, "item.slot", player).contains(event.getSlot()) && enterSection2.getBoolean("enabled")) {
			// A clone of the held stack is resized, so the player's hand is not changed. The input
			// is clamped to 1..stack size, e.g. 40 on a stack of 16 gives 16 and 0 gives 1.
			ItemStack itemStack = player.getItemInHand().clone();
			int itemMax = itemStack.getAmount();
			guiPlayer.openInput(enterSection2, value -> {
				int amount = (int) value.get();
				itemStack.setAmount(amount > itemMax ? itemMax : Math.max(amount, 1));
				return false;
			}, () -> {
				open(player, inventory -> {
					if (inventory == null) return;
					ItemConfigUtils.getIntList(this.section, "slot-auctioning").stream().filter(integer -> integer != -1).forEach(slot -> inventory.setItem(slot, itemStack));
				});
			});
			return true;
		}
		// Limits are recomputed from the hand item on each click, using the currently selected
		// currency.
		List<ACategory> categories = AuctionCreator.getInstance().getCategories(player.getItemInHand());
		double minPrice = AuctionPrices.getMinPrice(categories, guiPlayer.getCurrency());
		double maxPrice = AuctionPrices.getMaxPrice(categories, guiPlayer.getCurrency());
		// Keys like "add-0-5" / "remove-10" encode the price step, with '-' standing for the decimal point
		for (String key : clickableItems.getKeys(false)) {
			if (key.startsWith("add-")) {
				double value = Double.parseDouble(key.split("add-")[1].replace("-", "."));
				if (!ItemConfigUtils.getSlots(clickableItems, key + ".slot", player).contains(event.getSlot())) continue;
				double amount = guiPlayer.getAmount() + value;
				// Adding caps only at the maximum and removing floors only at the minimum; e.g.
				// with minimum 10 and amount 15, "remove-10" gives 5, which is raised to 10.
				if (amount > maxPrice) {
					amount = maxPrice;
				}
				guiPlayer.setAmount(amount);
				updateItems(guiPlayer.getAmount(), guiPlayer.isBid(), guiPlayer.getCurrency(), event.getClickedInventory(), player);
				player.updateInventory();
			} else if (key.startsWith("remove-")) {
				double value = Double.parseDouble(key.split("remove-")[1].replace("-", "."));
				if (!ItemConfigUtils.getSlots(clickableItems, key + ".slot", player).contains(event.getSlot())) continue;
				double amount = guiPlayer.getAmount() - value;
				if (amount < minPrice) {
					amount = minPrice;
				}
				guiPlayer.setAmount(amount);
				updateItems(guiPlayer.getAmount(), guiPlayer.isBid(), guiPlayer.getCurrency(), event.getClickedInventory(), player);
				player.updateInventory();
			}
		}
		return true;
	}

	private void updateItems(final double amount, final boolean bid, final ACurrency currency, final Inventory inventory, final Player player) {
		// clickable-items are always redrawn; the enter section's items are drawn over them only
		// when that section is enabled.
		updateSection(amount, bid, currency, inventory, this.section.getConfigurationSection("clickable-items"), player);
		ConfigurationSection enterSection = this.section.getConfigurationSection("enter");
		if (enterSection != null && enterSection.getBoolean("enabled")) {
			updateSection(amount, bid, currency, inventory, enterSection, player);
			return;
		}
	}

	private void updateSection(final double amount, final boolean bid, final ACurrency currency, final Inventory inventory, final ConfigurationSection section, final Player player) {
		if (section == null) return;
		section.getKeys(false).forEach(key -> {
			// Only the button for the mode that can be switched to is shown
			if ((key.equals("sell") && bid) || (key.equals("bid") && !bid)) return;
			// [price] becomes the formatted amount passed through the currency's prefix method,
			// and [currency] becomes the currency name. buildItem gets this mapping both for
			// single strings and, element by element, for string lists.
			Function<String, String> priceFunction = s -> s.replace("[price]", currency.getCurrencyPrefix(AuctionUtils.format(amount))).replace("[currency]", currency.getCurrencyName());
			ItemStack item = ItemConfigUtils.buildItem(section.getConfigurationSection(key), priceFunction, list -> list.stream().map(priceFunction).collect(Collectors.toList()), true);
			// Slots of -1, and keys whose item could not be built, are skipped.
			ItemConfigUtils.getSlots(section, key + ".slot", player).stream().filter(slot -> item != null && slot != -1).forEach(slot -> inventory.setItem(slot, item));
		});
	}

	/**
	 * Walks the registry list in order and wraps from the last currency to the first; a currency
	 * not in the list has index -1, so the first one is returned.
	 */
	public ACurrency nextCurrency(final ACurrency currency) {
		List<ACurrency> currencies = ((CurrencyRegistry) auctionApi.getExpansionRegistry()).getCurrencies();
		if (currencies.indexOf(currency) + 1 == currencies.size()) {
			return currencies.get(0);
		}
		return currencies.get(currencies.indexOf(currency) + 1);
	}
}
