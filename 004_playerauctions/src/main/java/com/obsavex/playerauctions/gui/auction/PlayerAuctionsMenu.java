/*
 * Builds the main browsing menu showing the unexpired auctions of the player's current category,
 * and routes clicks in it. `open` defaults the category to the first configured one. Like the
 * expired view, it then either starts a search or builds the buttons on an async task once the
 * menu event passes. A button click leads to cancelling, the detail view, the bidding menu, a
 * purchase confirmation, or a direct purchase, each guarded by permissions, own-auction settings
 * and cooldowns. `handleClick` handles refresh, sort, navigation and category-cycling slots, and
 * leaves the rest to the superclass.
 */
package com.obsavex.playerauctions.gui.auction;

import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.AuctionSortType;
import com.obsavex.playerauctions.api.events.AuctionEvent;
import com.obsavex.playerauctions.api.events.auction.PlayerAuctionRemoveEvent;
import com.obsavex.playerauctions.api.events.menu.PlayerAuctionMenuEvent;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.auction.AuctionImpl;
import com.obsavex.playerauctions.action.ActionType;
import com.obsavex.playerauctions.framework.command.core.message.CommandType;
import com.obsavex.playerauctions.lib.command.api.CommandContext;
import com.obsavex.playerauctions.menu.AuctionMenu;
import com.obsavex.playerauctions.gui.AuctionIcons;
import com.obsavex.playerauctions.menu.gui.builder.GUIBuilder;
import com.obsavex.playerauctions.menu.gui.builder.GuiMenuView;
import com.obsavex.playerauctions.gui.search.CategoryAuctionSearch;
import com.obsavex.playerauctions.placeholder.Placeholders;
import com.obsavex.playerauctions.gui.ClickState;
import com.obsavex.playerauctions.utils.AuctionAction;
import com.obsavex.playerauctions.utils.ItemStackUtils;
import com.obsavex.playerauctions.utils.ItemUtils;
import com.obsavex.playerauctions.utils.LangConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

public class PlayerAuctionsMenu extends AuctionMenu {

	public PlayerAuctionsMenu(ConfigurationSection section) {
		super(section);
		// The search source mirrors the browse filter in `open`: unexpired auctions of the state's
		// current category only.
		auctionSearch = new CategoryAuctionSearch(this, state -> {
			List<Auction> list = new ArrayList<>();
			List<Auction> auctions = state.getCategory().getAuctions(state.getAuctionPlayer().getPlayer());
			for (Auction auction : auctions) {
				if (auction.hasExpired()) continue;
				list.add(auction);
			}
			return list;
		});
	}

	@Override
	public String getMenuName() {
		return section.getString("name", "playerauction");
	}

	@Override
	public GuiMenuView open(Player player, Consumer<Inventory> openInventory, Function<String, String> titleFunction) {
		if (!canOpen(player) || !isEnabled()) return null;
		APlayer auctionPlayer = api.getAuctionPlayer(player.getUniqueId());
		ClickState state = (ClickState) auctionPlayer.getGUIPlayer();
		// Defaulting takes index 0, so at least one auction category must exist before this menu
		// opens.
		if (state.getCategory() == null)
			state.setCategory(api.getAuctionCategories().get(0));
		// The category is captured before the async task, so the list is built for the category
		// current at call time.
		ACategory aCategory = state.getCategory();
		prepare(player, state);
		// Here, pending search results are detected with `hasSearchResults` rather than a null
		// check.
		if (state.getSearch() != null && !state.hasSearchResults()) {
			auctionSearch.loadItems(auctionPlayer);
			if (openInventory != null) openInventory.accept(null);
			return null;
		}

		api.getPlugin().getPluginScheduler().runTaskAsync(task -> {
			AuctionEvent.callEvent(new PlayerAuctionMenuEvent(auctionPlayer, (titleFunction == null ? title : titleFunction.apply(title)), PlayerAuctionMenuEvent.MenuType.PLAYER_AUCTION), event -> {
				if (event.isCancelled() || menuLocks.isLocked(player.getUniqueId())) return;
				List<GUIBuilder.ButtonItem> items = getCachedItems(player);

				// Same cache rule as in the expired view. A non-empty cache adds nothing;
				// otherwise search results win over the unexpired auctions of the captured
				// category.
				List<Auction> auctions = !items.isEmpty() ? Collections.emptyList() : (state.getSearchResults() == null ? aCategory.getAuctions(player).stream().filter(au -> !au.hasExpired()).collect(Collectors.toList()) : state.getSearchResults());
				for (Auction auction : auctions) {
					items.add(new GUIBuilder.ButtonItem(() -> AuctionIcons.createIcon(auctionPlayer, auction, this), (clickEvent, gui) -> {
						if (state.notReady()) return;
						// Shift-right cancels only for admins or when the auction's UUID matches
						// the player. A shift-right by anyone else is not RIGHT, so it falls
						// through to the purchase branch.
						if (clickEvent.getClick() == ClickType.SHIFT_RIGHT
								&& (player.hasPermission("pa.admin.cancel") || auction.getUUID().equals(player.getUniqueId()))) {
							state.setReady(false);
							((AuctionImpl) auction).handleClick(section, state, this, player, clickEvent, PlayerAuctionRemoveEvent.Cause.PLAYERAUCTIONS_MENU);
						} else if (clickEvent.getClick() == ClickType.RIGHT) {
							state.setPlayerAuction(auction);
							menuManager.getMenu(ExpiredGui.class).open(player);
						} else {
							if (!player.hasPermission("pa.purchase")) {
								api.getCommandManager().getRouter().send(CommandType.NO_PERMISSION.format("permissions", "pa.purchase"), CommandContext.of(player));
								return;
							}
							// Buying or bidding on one's own auction is blocked unless the
							// matching setting allows it. For example, a bidding auction checks
							// `settings.bidding.bid-own` and sends `lang.errors.bid-own`.
							if (auction.getAuctionPlayer().equals(auctionPlayer)
									&& !LangConfig.getConfig().getBoolean("settings." +
									(auction.isBidding() ? "bidding.bid-own" : "auction.purchase-own"))) {
								ItemUtils.sendMessage(player, LangConfig.getMessage(LangConfig.getLang(player),
										"lang.errors." + (auction.isBidding() ? "bid" : "purchase") + "-own"));
								return;
							}
							BiddingMenu biddingMenu = menuManager.getMenu(BiddingMenu.class);
							// A bidding auction goes to the bidding menu only when that menu is
							// enabled; otherwise it continues down the ordinary purchase path.
							if (auction.isBidding() && biddingMenu.isEnabled()) {
								ActionType.Cooldown cooldown = AuctionAction.offer.getCooldown(player);
								if (cooldown != null) {
									ItemUtils.sendFormattedMessage(player, LangConfig.getMessage(LangConfig.getLang(player), "lang.errors.offer-cooldown"), new Placeholders()
											.addPlaceholder("%cooldown%", cooldown.getFormattedTime()));
									return;
								}
								state.setPlayerAuction(auction);
								biddingMenu.open(player);
								return;
							}
							// The purchase cooldown is checked only on paths that reach a
							// purchase, after the bidding branch has returned.
							ActionType.Cooldown cooldown = AuctionAction.purchase.getCooldown(player);
							if (cooldown != null) {
								ItemUtils.sendFormattedMessage(player, LangConfig.getMessage(LangConfig.getLang(player), "lang.errors.purchase-cooldown"), new Placeholders()
										.addPlaceholder("%cooldown%", cooldown.getFormattedTime()));
								return;
							}
							PurchaseConfirmMenu purchaseConfirmMenu = menuManager.getMenu(PurchaseConfirmMenu.class);
							// With confirmation enabled, the balance is checked first. On failure,
							// the message shows the price formatted with the auction's currency
							// prefix, and the confirm menu is not opened.
							if (purchaseConfirmMenu.isEnabled()) {
								purchaseConfirmMenu.checkBalance(auction, auctionPlayer, (price, done) -> {
									if (!done) {
										ItemUtils.sendFormattedMessage(player, LangConfig.getMessage(LangConfig.getLang(player),
												"lang.errors.money-not-enough-buy"), new Placeholders()
												.addPlaceholder("%price%", auction.getCurrency().getCurrencyPrefix(auction.getInternalCurrency(), ItemUtils.formatNumber(price))));
										return;
									}
									state.setPlayerAuction(auction);
									purchaseConfirmMenu.open(player);
								});
								return;
							}

							// A direct buy takes the full item amount. The callback reopens the
							// menu and restores the ready flag whatever the response.
							state.setReady(false);
							auction.buy(auctionPlayer, auction.getItemAmount(), response -> {
								clearCachedItems(player);
								// `getOrDefault` returns a new counter when none is stored, and
								// that counter is not put into the map.
								GUIBuilder.SlotCounter slotCounter = slotCounters.getOrDefault(player, GUIBuilder.SlotCounter.create());
								slotCounter.slots.clear();
								open(player);
								state.setReady(true);
							});
						}
					}, auction).sortedBy((button1, button2) -> {
						return ItemUtils.compareAuctions(auctionPlayer, (Auction)button1.data, (Auction)button2.data, state.getSortType());
					}));
				}

				// Title placeholders are formatted from the event's title and the built button
				// list.
				GuiMenuView openGUI = super.createView(t -> formatPlaceholders(event.getTitle(), state, items));
				setItems(player, state, openGUI, "items", "clickable-items");
				if (!this.equals(state.getCurrentMenu()))
					section.getStringList("open-actions").forEach(s -> ItemUtils.executeAction(player, s));
				// As in the expired view, the inventory reaches the caller before `postEvent`
				// runs.
				populate(player, items, openGUI, inventory -> {
					if (openInventory != null) openInventory.accept(inventory);
					event.postEvent();
				});
			}, true);
		});
		return null;
	}

	@Override
	public boolean handleClick(InventoryClickEvent event, GuiMenuView gui) {
		Player player = (Player) event.getWhoClicked();
		ClickState clickState = (ClickState) api.getAuctionPlayer(player.getUniqueId()).getGUIPlayer();
		Runnable clickEvent = () -> onClick(clickState, event, this);
		ConfigurationSection items = section.getConfigurationSection("clickable-items");
		if (items == null) return true;
		// The item key and cooldown are worked out once for every click; only the refresh and sort
		// branches use them.
		String itemKey = getItemKey(event.getSlot(), true, "slot", new String[]{"clickable-items"});
		int cooldown = items.getInt(itemKey + ".cooldown");
		// A refresh under an active cooldown is swallowed. Otherwise the configured cooldown
		// starts, and search results, cache and page are all reset before reopening.
		if (ItemStackUtils.getSlotsForPlayer(items, "refresh.slot", player).contains(event.getSlot())) {
			ActionType.Cooldown c = AuctionAction.refreshMenu.getCooldown(player);
			if (c != null) return true;
			AuctionAction.refreshMenu.setCooldown(player, cooldown);
			clickEvent.run();
			clickState.setSearchResults(null);
			clearCachedItems(player);
			resetPage(player);
			open(player);
			return true;
		} else if (ItemStackUtils.getSlotsForPlayer(items, "sort.slot", player).contains(event.getSlot())) {
			// A refused sort change returns without reopening. On success, search results and
			// cache are cleared but the page is kept.
			AuctionSortType sortType = AuctionSortType.handleSwitch(clickState.getSortType(), LangConfig.getConfig(), event.isLeftClick());
			if (!clickState.trySetSortType(sortType, cooldown)) {
				return true;
			}
			clickEvent.run();
			clickState.setSearchResults(null);
			clearCachedItems(player);
			open(player);
			return true;
		}
		// `onClick` runs for every click that is not a refresh or sort, before the navigation
		// checks.
		clickEvent.run();
		ExpiredAuctionsMenu expiredAuctionsMenu = menuManager.getMenu(ExpiredAuctionsMenu.class);
		// A disabled target menu makes the slot fall through to the later checks instead of being
		// consumed.
		if (ItemStackUtils.getSlotsForPlayer(items, "expired.slot", player).contains(event.getSlot())
				&& expiredAuctionsMenu.isEnabled()) {
			expiredAuctionsMenu.open(player);
			return true;
		} else if (ItemStackUtils.getSlotsForPlayer(items, "category.slot", player).contains(event.getSlot())
				&& menuManager.getMenu(CategoryModule.class).isEnabled()) {
			menuManager.getMenu(CategoryModule.class).open(player);
			return true;
		} else if (ItemStackUtils.getSlotsForPlayer(items, "category-swapper.slot", player).contains(event.getSlot())
				&& menuManager.getMenu(CategoryModule.class).isEnabled()) {
			List<ACategory> list = api.getAuctionCategories();
			if (list.isEmpty()) return true;
			// If the current category is missing from the list, `indexOf` gives -1. A left click
			// then picks index 0 and any other click the last one. With three categories, index 2
			// moves left-click to 0, and index 0 moves back to 2.
			int categoryInt = list.indexOf(clickState.getCategory());
			// left click moves forward, any other click backward, wrapping around at both ends
			clickState.setCategory(list.get(event.isLeftClick() ?
					categoryInt == list.size() - 1 ? 0 : categoryInt + 1 :
					categoryInt <= 0 ? list.size() - 1 : categoryInt - 1));
			clearCachedItems(player);
			// The cache is cleared before `applyCategory`, so the new category's auctions are
			// rebuilt instead of reusing the old buttons.
			applyCategory(this, clickState, clickState.getCategory());
			return true;
		}

		// The my-auctions slot opens only when that menu is enabled; otherwise the superclass
		// handles the click.
		MyAuctionsMenu myAuctionsMenu = menuManager.getMenu(MyAuctionsMenu.class);
		if (ItemStackUtils.getSlotsForPlayer(items, "myauctions.slot", player).contains(event.getSlot())
				&& myAuctionsMenu.isEnabled()) {
			myAuctionsMenu.open(player);
			return true;
		}
		return super.handleClick(event, gui);
	}
}
