/*
 * Shows a purchase confirmation screen where the player picks how many units of an auction's item
 * to buy, then buys or cancels. `open` sets up the auction and starting quantity on the player's
 * GUI state. The click handler then changes that quantity through step buttons or typed input,
 * opens a preview on right click, or runs the purchase on an asynchronous task.
 * `updateAmountSlots` works out the price for the chosen quantity and redraws the shown item stack
 * and buttons. Both the redraw and the purchase read the shared quantity, which is stored as a
 * double and used as an int.
 */
package com.obsavex.playerauctions.gui.menu2;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.LibraryLoaderPlugin;
import com.obsavex.playerauctions.gui.AbstractMenu;
import com.obsavex.playerauctions.utils.ConfigManager;
import com.obsavex.playerauctions.auction.AuctionImpl;
import com.obsavex.playerauctions.player.GuiPlayer;
import com.obsavex.playerauctions.manager.AuctionManager;
import com.obsavex.playerauctions.manager.GuiConfig;
import com.obsavex.playerauctions.gui.menu.MenuContents;
import com.obsavex.playerauctions.gui.framework.menu.MenuInventory;
import com.obsavex.playerauctions.utils.color.ColorUtils;
import com.obsavex.playerauctions.utils.ItemUtils;
import com.obsavex.playerauctions.utils.MessageUtils;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class ConfirmMenu extends AbstractMenu {

	public ConfirmMenu(LibraryLoaderPlugin plugin, AuctionManager auctionManager, GuiConfig guiConfig) {
		super(plugin, auctionManager, guiConfig);
		if (!isEnabled()) return;

		this.menuContents = new MenuContents(
				ConfigManager.getConfirmConfig().getInt("confirm.size"),
				getTitle()
		).onClick((event, holder) -> {
			final Player player = (Player) event.getWhoClicked();
			final APlayer aPlayer = auctionManager.getAuctionPlayer(player.getUniqueId());
			final GuiPlayer guiPlayer = (GuiPlayer) aPlayer.getGUIPlayer();
			String key = findItemKey(event.getSlot(), "confirm", new String[]{"clickable-items", "items"});
			// Config item commands run before the purchase logic. Per-click lists are named from
			// the lowercased click type, for example `right-commands`.
			if (key != null) {
				// commands for the items that get special commands (user configurable.)
				ConfigManager.getConfirmConfig().getStringList(key + ".commands").forEach(cmd -> MessageUtils.executeAction(player, cmd));
				ConfigManager.getConfirmConfig().getStringList(key + "." + event.getClick().name().toLowerCase() + "-commands").forEach(cmd -> MessageUtils.executeAction(player, cmd));
			}

			final ConfigurationSection section = ConfigManager.getConfirmConfig().getConfigurationSection("confirm.clickable-items");
			// `notReady` blocks further clicks while a purchase is still running.
			if (section == null || guiPlayer.notReady()) return true;
			final Auction auction = guiPlayer.getPlayerAuction();
			if (ItemUtils.getSlots(section, "deny.slot").contains(event.getSlot())) {
				guiConfig.getAuctionMenu().open(
						aPlayer,
						guiPlayer.getCategory(),
						0,
						false
				);
				return true;
			}

			if (ItemUtils.getSlots(section, "accept.slot").contains(event.getSlot())) {
				if (((AuctionImpl) auction).processing) return true;

				// The buy price for the chosen quantity is checked against the currency minimum. A
				// minimum of -1 turns this check off.
				final double price = auction.getBuyPrice(guiPlayer.getAmount().intValue());
				final double minPrice = auction.getCurrency().getMinPriceAmount();
				if (minPrice != -1 && price < minPrice) {
					MessageUtils.sendMessage(
							player,
							ConfigManager.getMessage(ConfigManager.getLang(), "lang.errors.min-price")
									.replace("%min%", auction.getCurrency().getCurrencyPrefix(MessageUtils.formatNumber(minPrice)))
					);
					return true;
				}

				// The ready flag is cleared before the purchase is sent to an asynchronous task.
				// It is set back only in the purchase callback, after the auction menu reopens
				// with its cache cleared.
				guiPlayer.setReady(false);
				Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
					auction.buy(aPlayer, guiPlayer.getAmount().intValue(), () -> {
						guiPlayer.setCachedItems((Map) null);
						guiConfig.getAuctionMenu().open(
								aPlayer,
								guiPlayer.getCategory(),
								0,
								false
						);
						guiPlayer.setReady(true);
					});
				});
				return true;
			}

			final ConfigurationSection configuration = ConfigManager.getConfirmConfig().getConfigurationSection("confirm");
			// Only a right click on the shown item opens the preview, and only if the preview menu
			// is enabled. The previous inventory is set to `confirm` first so the preview can lead
			// back here.
			if (ItemUtils.getSlots(configuration, "slot-buying").contains(event.getSlot()) && guiConfig.getPreviewMenu().isEnabled()
					&& event.getClick() == ClickType.RIGHT) {
				aPlayer.getGUIPlayer().setPreviousInventory("confirm");
				guiConfig.getPreviewMenu().open(player, auction);
				return true;
			}

			final ConfigurationSection buyAmountItem = ConfigManager.getConfirmConfig().getConfigurationSection("confirm.enter");
			if (buyAmountItem != null
					&& ItemUtils.getSlots(buyAmountItem, "item.slot").contains(event.getSlot())
					&& buyAmountItem.getBoolean("enabled")) {
				final ConfigurationSection itemSection = buyAmountItem;
				guiPlayer.requestAmount(
						itemSection,
						(amount) -> {
							// Typed quantities are clamped between 1 and the auction's item
							// amount, so input is never rejected here. For example, 0 becomes 1.
							if (amount.get() > auction.getItemAmount()) amount.set((double) auction.getItemAmount());
							if (amount.get() <= 0) amount.set(1D);
							return true;
						},
						() -> {
							// The menu reopens without resetting the quantity, and the consumer
							// redraws the slots using the newly stored amount.
							this.open(aPlayer, false, auction, (inventory) -> {
								this.updateAmountSlots(auction, guiPlayer.getAmount().intValue(), inventory);
							});
						}
				);
				return true;
			}

			// Step sizes are parsed as integers from the key suffix, such as `add-10`. Every
			// `add-`/`remove-` key is parsed before its slot is checked, so any such key with a
			// non-integer suffix throws when the click reaches this loop.
			for (String keys : section.getKeys(false)) {
				if (keys.startsWith("add-")) {
					int amount = Integer.parseInt(keys.split("add-")[1]);
					if (!ItemUtils.getSlots(section, keys + ".slot").contains(event.getSlot()))
						continue;
					long amountToAdd = guiPlayer.getAmount().intValue() + amount;
					// Adding is capped at the item amount. Removing is floored at 1; for example,
					// 3 with `remove-5` gives -2, which becomes 1.
					if (amountToAdd > auction.getItemAmount()) amountToAdd = auction.getItemAmount();
					guiPlayer.setAmount((double) amountToAdd);
					this.updateAmountSlots(auction, amountToAdd, event.getClickedInventory());
					player.updateInventory();
				} else if (keys.startsWith("remove-")) {
					int amount = Integer.parseInt(keys.split("remove-")[1]);
					if (!ItemUtils.getSlots(section, keys + ".slot").contains(event.getSlot()))
						continue;
					int amountToRemove = guiPlayer.getAmount().intValue() - amount;
					if (amountToRemove <= 0) amountToRemove = 1;
					guiPlayer.setAmount((double) amountToRemove);
					this.updateAmountSlots(auction, amountToRemove, event.getClickedInventory());
					player.updateInventory();
				}
			}
			return true;
		}).onClose((event, holder) -> {
			final Player player1 = (Player) event.getPlayer();
			if (!ConfigManager.getConfirmConfig().getBoolean("confirm.open-previous")) return false;
			this.openPrevious(player1);
			return false;
		});
		this.registerItems("confirm", "items", null);
	}

	@Override
	public boolean isEnabled() {
		return ConfigManager.getConfirmConfig().getBoolean("confirm.enabled");
	}

	@Override
	public String getTitle() {
		return ColorUtils.colorize(ConfigManager.getConfirmConfig().getString("confirm.title"));
	}

	public void open(APlayer inventoryHolder, boolean startAmount, Auction auction, Consumer<Inventory> consumer) {
		final Player player = inventoryHolder.getPlayer();
		this.closeExisting(player);
		if (this.menuContents == null) {
			MessageUtils.sendMessage(player, "&cThere was an error while loading the inventory.");
			return;
		}

		// A new session starts at the configured default amount, capped at the auction's item
		// amount. The auction is only stored on the player in this case, so calls with
		// `startAmount` false rely on an auction set earlier.
		long amount = ConfigManager.getConfirmConfig().getLong("confirm.default-amount");
		if (startAmount) {
			inventoryHolder.getGUIPlayer().setPlayerAuction(auction);
			if (amount > auction.getItemAmount()) amount = auction.getItemAmount();
			inventoryHolder.getGUIPlayer().setAmount((double) amount);
		}

		long currentAmount = inventoryHolder.getGUIPlayer().getAmount().intValue();
		// The previous inventory is set to `pauction` on every open, which replaces `confirm`
		// after a return from the preview.
		inventoryHolder.getGUIPlayer().setPreviousInventory("pauction");

		final MenuInventory contents = this.plugin.getMenuFactory().create(this.menuContents, (cont) -> this.createMenu(cont, inventoryHolder.getGUIPlayer()));
		final List<Integer> slots = ItemUtils.getSlots(
				ConfigManager.getConfirmConfig().getConfigurationSection("confirm"),
				"slot-buying"
		);
		slots.stream().filter(i -> i != -1).forEach(i -> contents.setItem(i, auction.getItem()));

		this.initMenu(contents, inventoryHolder.getGUIPlayer());
		this.updateAmountSlots(auction, currentAmount, contents.getInventory());
		contents.open(player, consumer);
		ConfigManager.getConfirmConfig().getStringList("confirm.open-actions").forEach(command -> {
			MessageUtils.executeAction(player, command);
		});
	}

	private void updateAmountSlots(Auction auction, long amount, Inventory inventory) {
		// The price is the auction price divided per unit and multiplied by the quantity. For
		// example, price 100 for 10 items with 3 chosen gives 30.
		final double price = (auction.getPrice() / auction.getItemAmount()) * amount;
		for (int slot : ItemUtils.getSlots(ConfigManager.getConfirmConfig().getConfigurationSection("confirm"), "slot-buying")) {
			if (slot == -1) continue;
			ItemStack item = inventory.getItem(slot);
			// The displayed stack size follows the quantity but is capped at the item's max stack
			// size. For example, 70 chosen with a max of 64 shows 64.
			if (item != null) item.setAmount((int) Math.min(amount, item.getMaxStackSize()));
		}

		this.fillSectionItems(
				amount,
				auction.getItemAmount(),
				price,
				auction.getCurrency(),
				inventory,
				ConfigManager.getConfirmConfig().getConfigurationSection("confirm.clickable-items")
		);

		ConfigurationSection enterItem = ConfigManager.getConfirmConfig().getConfigurationSection("confirm.enter");
		if (enterItem != null && enterItem.getBoolean("enabled"))
			this.fillSectionItems(
					amount,
					auction.getItemAmount(),
					price,
					auction.getCurrency(),
					inventory,
					enterItem
			);
	}

	private void fillSectionItems(
			long amount,
			long auctionAmount,
			double price,
			ACurrency currency,
			Inventory inventory,
			ConfigurationSection section
	) {
		if (section == null) return;
		final boolean showNeededAmountItems = ConfigManager.getConfirmConfig().getBoolean("confirm.show-needed-amount-items");
		section.getKeys(false).forEach(key -> {
			final List<Integer> slotList = ItemUtils.getSlots(section, key + ".slot");
			// When `show-needed-amount-items` is on, step buttons that cannot apply are replaced
			// by the menu's default item at that slot. `remove-` buttons are replaced at a
			// quantity of 1 or less, and `add-` buttons when the step exceeds the auction amount
			// or the quantity is already at it.
			if (showNeededAmountItems && (key.contains("remove-") || key.contains("add-"))) {
				// The key is split on dashes, so `add-10` gives action `add` and step 10.
				String first = key.split("-")[0];
				int secondAmount = Integer.parseInt(key.split("-")[1]);
				if ((first.equals("remove") && amount <= 1) || (
						first.equals("add") && (secondAmount > auctionAmount || amount >= auctionAmount)
				)) {
					slotList.stream().filter(i -> i != -1).forEach(
							i -> inventory.setItem(i, this.menuContents.getItem(i))
					); // set to default item in the menu
					return;
				}
			}
			// Only `[price]`, for the chosen quantity, and `[amount]` are filled; other keys are
			// built with the same placeholders.
			final Function<String, String> replace = (line) -> line
					.replace("[price]", currency.getCurrencyPrefix(MessageUtils.formatNumber(price)))
					.replace("[amount]", MessageUtils.formatNumber(amount));

			final ItemStack itemStack = ItemUtils.buildItem(
					section.getConfigurationSection(key),
					replace,
					(lore) -> lore.stream().map(replace).collect(Collectors.toList()),
					true
			);

			slotList.stream().filter(i -> itemStack != null && i != -1).forEach(i -> inventory.setItem(i, itemStack));
		});
	}
}
