/*
 * Shows a bidding screen for one auction, where the player raises or lowers an offer and then
 * confirms or cancels it. The constructor builds the menu layout from the bidding config and wires
 * a click handler and a close handler. `open` stores the chosen auction on the player's GUI state
 * and fills in the amount-dependent items. The click handler then reads and changes that state:
 * the auction, the offered amount and the ready flag. Most click paths wait on an asynchronous
 * balance lookup and do their work in its callback. `updateAmountSlots` redraws the buttons
 * whenever the offered amount changes.
 */
package com.obsavex.playerauctions.gui.menu2;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.LibraryLoaderPlugin;
import com.obsavex.playerauctions.gui.AbstractMenu;
import com.obsavex.playerauctions.utils.ConfigManager;
import com.obsavex.playerauctions.auction.AuctionImpl;
import com.obsavex.playerauctions.placeholder.CommandPlaceholders;
import com.obsavex.playerauctions.player.GuiPlayer;
import com.obsavex.playerauctions.player.AuctionPlayerGui;
import com.obsavex.playerauctions.manager.AuctionManager;
import com.obsavex.playerauctions.manager.GuiConfig;
import com.obsavex.playerauctions.gui.menu.MenuContents;
import com.obsavex.playerauctions.gui.framework.menu.MenuInventory;
import com.obsavex.playerauctions.utils.color.ColorUtils;
import com.obsavex.playerauctions.utils.ItemUtils;
import com.obsavex.playerauctions.utils.MessageUtils;
import com.obsavex.playerauctions.utils.PlaceholderReplacer;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class BiddingMenu extends AbstractMenu {

	public BiddingMenu(LibraryLoaderPlugin plugin, AuctionManager auctionManager, GuiConfig guiConfig) {
		super(plugin, auctionManager, guiConfig);
		// When the menu is disabled, `menuContents` is never assigned, and `open` reports a
		// loading error instead of showing the menu.
		if (!isEnabled()) return;

		this.menuContents = new MenuContents(
				ConfigManager.getBiddingConfig().getInt("bidding.size"),
				getTitle()
		).onClick((event, holder) -> {
			final Player player = (Player) event.getWhoClicked();
			final APlayer aPlayer = auctionManager.getAuctionPlayer(player.getUniqueId());
			final GuiPlayer guiPlayer = (GuiPlayer) aPlayer.getGUIPlayer();
			// Config item commands run for any configured item under `clickable-items` or `items`.
			// This happens before the bidding logic below and whether or not the player is ready.
			String key = findItemKey(event.getSlot(), "bidding", new String[]{"clickable-items", "items"});
			if (key != null) {
				// commands for the items that get special commands (user configurable.)
				ConfigManager.getBiddingConfig().getStringList(key + ".commands").forEach(cmd -> MessageUtils.executeAction(player, cmd));
				// The click type name is lowercased to choose a per-click list, so a left click
				// reads `<key>.left-commands`.
				ConfigManager.getBiddingConfig().getStringList(key + "." + event.getClick().name().toLowerCase() + "-commands").forEach(cmd -> MessageUtils.executeAction(player, cmd));
			}

			final ConfigurationSection section = ConfigManager.getBiddingConfig().getConfigurationSection("bidding.clickable-items");
			// `notReady` blocks all bidding logic while an earlier accept is still waiting on its
			// balance callback.
			if (section == null || guiPlayer.notReady()) return true;
			final Auction auction = guiPlayer.getPlayerAuction();
			final ACurrency currency = auction.getCurrency();
			if (ItemUtils.getSlots(section, "accept.slot").contains(event.getSlot())) {
				// Accepting is ignored if the auction is no longer among the manager's player
				// auctions, or if the offered amount is below the current price.
				if (!auctionManager.getPlayerAuctions().contains(auction)
						|| auction.getPrice() > guiPlayer.getAmount()) return true;

                if (((AuctionImpl) auction).processing) return true;

                // The ready flag is cleared before the asynchronous balance lookup so that
                // repeated accept clicks are ignored until the callback finishes. Each rejection
                // path below sets it back to true.
                guiPlayer.setReady(false);
                auction.getCurrency().getBalance(aPlayer, balance -> {
					// When the offer equals the current price, no bid is placed; the callback
					// skips to reopening the auction menu.
					if (guiPlayer.getAmount() != auction.getPrice()) {
                        // The raise over the current price must reach the configured minimum. For
                        // example, price 100, offer 104 and min-bid 5 give a raise of 4, which is
                        // rejected.
                        if (guiPlayer.getAmount() - auction.getPrice() < ConfigManager.getConfig().getDouble("settings.bidding.min-bid")) {
                            MessageUtils.sendMessage(player, ConfigManager.getMessage(ConfigManager.getLang(), "lang.errors.min-bid"));
                            guiPlayer.setReady(true);
                            return;
                        }
                        // The whole offered amount is compared with the balance, not just the
                        // raise.
                        if (balance < guiPlayer.getAmount()) {
                            MessageUtils.sendMessage(player, ConfigManager.getMessage(ConfigManager.getLang(), "lang.errors.money-not-enough-bid")
                            .replace("%price%", currency.getCurrencyPrefix(MessageUtils.formatNumber(guiPlayer.getAmount().doubleValue()))));
                            guiPlayer.setReady(true);
                            return;
                        }

                        // The bid is recorded first, then the seller and the bidder are told, and
                        // last the configured offer commands run with the price, item amount and
                        // item name substituted.
                        auction.addBidder(aPlayer, guiPlayer.getAmount());
                        ((AuctionPlayerGui) auction.getAuctionPlayer()).sendMessage(
                                ConfigManager.getMessage(ConfigManager.getLang(), "lang.bidder"),
                                new PlaceholderReplacer((OfflinePlayer) player)
                                        .replace("%item%", auction.getPrettyItemName(true))
                                        .replace("%price%", currency.getCurrencyPrefix(MessageUtils.formatNumber(auction.getPrice()))),
                                true
                        );
                        MessageUtils.sendMessage(player, ConfigManager.getMessage(ConfigManager.getLang(), "lang.bidded")
                                .replace("%item%", auction.getPrettyItemName(true))
                                .replace("%price%", currency.getCurrencyPrefix(MessageUtils.formatNumber(auction.getPrice())))
                        );

                        ConfigManager.getConfig().getStringList("settings.bidding.commands-offer").forEach(cmd -> {
                            MessageUtils.executeAction(
                                    player,
                                    new CommandPlaceholders().apply((OfflinePlayer) player,
                                            cmd.replace("%price%", currency.getCurrencyPrefix(MessageUtils.formatNumber(guiPlayer.getAmount().doubleValue())))
                                                    .replace("%amount%", MessageUtils.formatNumber(auction.getItemAmount()))
                                                    .replace("%item%", auction.getPrettyItemName(true))
                                    )
                            );
                        });

                    }
                    // The cached item list is cleared so that the reopened auction menu starts at
                    // page 0 and is rebuilt.
                    guiPlayer.setCachedItems((Map) null);
					guiConfig.getAuctionMenu().open(
							aPlayer,
							guiPlayer.getCategory(),
							0,
							false
					);
                });
				return true;
			} else if (ItemUtils.getSlots(section, "deny.slot").contains(event.getSlot())) {
				// Cancelling leaves the cached items in place and just returns to the auction
				// menu.
				guiConfig.getAuctionMenu().open(
						aPlayer,
						guiPlayer.getCategory(),
						0,
						false
				);
				return true;
			}

			final ConfigurationSection bidAmountItem = ConfigManager.getBiddingConfig().getConfigurationSection("bidding.enter");
			// Every click other than accept or deny needs the current balance, so each of the
			// remaining branches runs inside this callback.
			auction.getCurrency().getBalance(aPlayer, balance -> {
				if (bidAmountItem != null
						&& ItemUtils.getSlots(bidAmountItem, "item.slot").contains(event.getSlot())
						&& bidAmountItem.getBoolean("enabled")) {
                    final ConfigurationSection itemSection = bidAmountItem;
                    guiPlayer.requestAmount(
                            itemSection,
                            (amount) -> {
                                // The entered number is added to the current offer, raised to at
                                // least the auction price, and rejected if it exceeds the balance.
                                // For example, offer 110, price 100, input 20 and balance 120 give
                                // 130, which is rejected. On success the input is replaced by the
                                // new total.
                                double toAdd = guiPlayer.getAmount() + amount.get();
                                if (toAdd < auction.getPrice()) toAdd = auction.getPrice();
                                if (toAdd > balance) {
                                    MessageUtils.sendMessage(player, ConfigManager.getMessage(ConfigManager.getLang(), "lang.errors.not-enough-add-bid")
                                            .replace("%amount%", MessageUtils.formatNumber(amount.get()))
                                            .replace("%bid%", MessageUtils.formatNumber(auction.getPrice())));
                                    return false;
                                }
                                amount.set(toAdd);
                                return true;
                            },
                            () -> {
                                // After input the menu is rebuilt without resetting the amount.
                                // The consumer then redraws the slots with the real raise, because
                                // `open` itself draws them using the min-bid.
                                this.open(aPlayer, auction, false, (inventory) -> {
                                    this.updateAmountSlots(guiPlayer.getAmount() - auction.getPrice(), auction.getPrice(), auction.getCurrency(), inventory);
                                });
                            }
                    );
                    return;
                }

                // Step buttons are read from their key names. Dashes after the prefix become
                // decimal points, so `add-2-5` adds 2.5. Every `add-`/`remove-` key is parsed
                // before its slot is checked, so a suffix that is not a number throws on any click
                // that reaches this loop.
                for (String keys : section.getKeys(false)) {
                    if (keys.startsWith("add-")) {
                        double amount = Double.parseDouble(keys.split("add-")[1].replace("-", "."));
                        if (!ItemUtils.getSlots(section, keys + ".slot").contains(event.getSlot()))
                            continue;
                        double amountToAdd = guiPlayer.getAmount() + amount;

                        // An add that would push the offer above the balance sends an error and
                        // ends the callback without changing the amount.
                        if (amountToAdd > balance) {

                            MessageUtils.sendMessage(player, ConfigManager.getMessage(ConfigManager.getLang(), "lang.errors.not-enough-add-bid")
                                    .replace("%amount%", MessageUtils.formatNumber(amount))
                                    .replace("%bid%", MessageUtils.formatNumber(auction.getPrice())));
                            return;
                        }

                        guiPlayer.setAmount(amountToAdd);
                        // Redraws use the raise over the price as `added`, so the `[price]`
                        // placeholder shows the full offer.
                        this.updateAmountSlots(guiPlayer.getAmount() - auction.getPrice(), auction.getPrice(), auction.getCurrency(), event.getClickedInventory());
                        player.updateInventory();
                    } else if (keys.startsWith("remove-")) {
                        double amount = Double.parseDouble(keys.split("remove-")[1].replace("-", "."));
                        if (!ItemUtils.getSlots(section, keys + ".slot").contains(event.getSlot()))
                            continue;
                        double amountToRemove = guiPlayer.getAmount() - amount;

                        // Removal never drops the offer below the current price. For example,
                        // offer 103, price 100 and `remove-5` give 98, which is clamped to 100.
                        if (amountToRemove < auction.getPrice()) amountToRemove = auction.getPrice();

                        guiPlayer.setAmount(amountToRemove);
                        this.updateAmountSlots(guiPlayer.getAmount() - auction.getPrice(), auction.getPrice(), auction.getCurrency(), event.getClickedInventory());
                        player.updateInventory();
                    }
                }
            });
			return true;
		}).onClose((event, holder) -> {
			final Player player1 = (Player) event.getPlayer();
			// Returning to the previous menu on close is controlled by config; both paths return
			// false.
			if (!ConfigManager.getBiddingConfig().getBoolean("bidding.open-previous")) return false;
			this.openPrevious(player1);
			return false;
		});
		this.registerItems("bidding", "items", null);
	}

	@Override
	public boolean isEnabled() {
		return ConfigManager.getBiddingConfig().getBoolean("bidding.enabled");
	}

	@Override
	public String getTitle() {
		return ColorUtils.colorize(ConfigManager.getBiddingConfig().getString("bidding.title"));
	}

	/**
	 * The menu only opens for auctions that accept bids. Any menu the player already has open is
	 * closed before this check, so a non-bidding auction leaves the player with no menu.
	 */
	public void open(APlayer aPlayer, Auction auction, boolean startAmount, Consumer<Inventory> consumer) {
		final Player player = aPlayer.getPlayer();
		this.closeExisting(player);
		if (this.menuContents == null) {
			MessageUtils.sendMessage(player, "&cThere was an error while loading the inventory.");
			return;
		}

		if (!auction.isBidding())
			return;

		aPlayer.getGUIPlayer().setPlayerAuction(auction);

		double amountInc = ConfigManager.getConfig().getDouble("settings.bidding.min-bid");
		// With `startAmount`, the offer starts one minimum step above the price. For example,
		// price 100 and min-bid 5 start it at 105.
		if (startAmount)
			aPlayer.getGUIPlayer().setAmount(auction.getPrice() + amountInc);

		final MenuInventory contents = this.plugin.getMenuFactory().create(this.menuContents, (cont) -> this.createMenu(cont, aPlayer.getGUIPlayer()));

		this.initMenu(contents, aPlayer.getGUIPlayer());
		// The amount slots are first drawn with the min-bid as the raise. Callers that keep an
		// earlier amount redraw them through `consumer`.
		this.updateAmountSlots(amountInc, auction.getPrice(), auction.getCurrency(), contents.getInventory());
		final List<Integer> slots = ItemUtils.getSlots(
				ConfigManager.getBiddingConfig().getConfigurationSection("bidding"),
				"slot-buying"
		);
		// A slot of -1 means no slot, so it is skipped here and in the fill methods.
		slots.stream().filter(i -> i != -1).forEach(i -> contents.setItem(i, auction.getItem()));
		contents.open(player, consumer);
		ConfigManager.getBiddingConfig().getStringList("bidding.open-actions").forEach(command -> {
			MessageUtils.executeAction(player, command);
		});
	}

	private void updateAmountSlots(double added, double original, ACurrency currency, Inventory inventory) {
		this.fillSectionItems(
				added,
				original,
				currency,
				inventory,
				ConfigManager.getBiddingConfig().getConfigurationSection("bidding.clickable-items")
		);

		ConfigurationSection enterItem = ConfigManager.getBiddingConfig().getConfigurationSection("bidding.enter");
		if (enterItem != null && enterItem.getBoolean("enabled"))
			this.fillSectionItems(
					added,
					original,
					currency,
					inventory,
					enterItem
			);
	}

	private void fillSectionItems(
			double added,
			double original,
			ACurrency currency,
			Inventory inventory,
			ConfigurationSection section
	) {
		if (section == null) return;

		// Three placeholders are filled from the same pair of numbers: `[added]` is the raise,
		// `[original]` is the auction price, and `[price]` is their sum. For example, added 5 and
		// original 100 give `[price]` 105.
		final Function<String, String> replace = line -> line
				.replace("[added]", currency.getCurrencyPrefix(MessageUtils.formatNumber(added)))
				.replace("[original]", currency.getCurrencyPrefix(MessageUtils.formatNumber(original)))
				.replace("[price]", currency.getCurrencyPrefix(MessageUtils.formatNumber(original + added)));

		// Every child key of the section is rebuilt into an item with the placeholders applied to
		// its name and lore. Items that fail to build (null) are not placed.
		section.getKeys(false).forEach(key -> {
			final ItemStack itemStack = ItemUtils.buildItem(
					section.getConfigurationSection(key),
					replace,
					(lore) -> lore.stream().map(replace).collect(Collectors.toList()),
					true
			);
			final List<Integer> slots = ItemUtils.getSlots(section, key + ".slot");
			slots.stream().filter(i -> itemStack != null && i != -1).forEach(i -> inventory.setItem(i, itemStack));
		});
	}
}
