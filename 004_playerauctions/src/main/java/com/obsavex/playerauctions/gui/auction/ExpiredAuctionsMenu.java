/*
 * Builds the menu that lists a player's expired auctions and handles clicks in it, with per-player
 * view state kept in the ClickState taken from the auction player. The constructor installs a
 * search source that keeps only expired auctions. `open` either starts that search and stops, or
 * builds the buttons on an async task once a menu event is fired and not cancelled. A button click
 * either collects the auction back, giving the product to the player if it was not purchased, or
 * opens `ExpiredGui` for that auction. `handleClick` handles the sort and menu slots before
 * passing other clicks to the superclass.
 */
package com.obsavex.playerauctions.gui.auction;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.AuctionSortType;
import com.obsavex.playerauctions.api.auction.product.ASerializableProduct;
import com.obsavex.playerauctions.api.events.AuctionEvent;
import com.obsavex.playerauctions.api.events.auction.PlayerAuctionRemoveEvent;
import com.obsavex.playerauctions.api.events.menu.PlayerAuctionMenuEvent;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.auction.AuctionImpl;
import com.obsavex.playerauctions.framework.command.core.message.CommandType;
import com.obsavex.playerauctions.lib.command.api.CommandContext;
import com.obsavex.playerauctions.menu.AuctionMenu;
import com.obsavex.playerauctions.gui.AuctionIcons;
import com.obsavex.playerauctions.menu.gui.builder.GUIBuilder;
import com.obsavex.playerauctions.menu.gui.builder.GuiMenuView;
import com.obsavex.playerauctions.gui.search.ExpiredAuctionSearch;
import com.obsavex.playerauctions.gui.ClickState;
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

public class ExpiredAuctionsMenu extends AuctionMenu {

	public ExpiredAuctionsMenu(ConfigurationSection section) {
		super(section);
		// The search source uses the same expired-only filter that `open` applies when there are
		// no search results, so both lists hold the same kind of entries.
		auctionSearch = new ExpiredAuctionSearch(this, state -> {
			List<Auction> list = new ArrayList<>();
			List<Auction> auctions = getViewer(state).getPlayerAuctions(state.getAuctionPlayer().getPlayer());
			for (Auction auction : auctions) {
				if (!auction.hasExpired()) continue;
				list.add(auction);
			}
			return list;
		});
	}

	@Override
	public String getMenuName() {
		return section.getString("name", "expiredauctions");
	}

	@Override
	public GuiMenuView open(Player player, Consumer<Inventory> openInventory, Function<String, String> titleFunction) {
		// Every path returns null; the built inventory only reaches the caller through
		// `openInventory`, after the async task finishes.
		if (!canOpen(player) || !isEnabled()) return null;
		APlayer auctionPlayer = api.getAuctionPlayer(player.getUniqueId());
		ClickState state = (ClickState) auctionPlayer.getGUIPlayer();
		prepare(player, state);
		// When a search term is set but no results are loaded yet, this call only starts the
		// search and passes null to the callback, without building any view.
		if (state.getSearch() != null && state.getSearchResults() == null) {
			auctionSearch.loadItems(auctionPlayer);
			if (openInventory != null) openInventory.accept(null);
			return null;
		}

		api.getPlugin().getPluginScheduler().runTaskAsync(task -> {
			AuctionEvent.callEvent(new PlayerAuctionMenuEvent(auctionPlayer, (titleFunction == null ? title : titleFunction.apply(title)), PlayerAuctionMenuEvent.MenuType.EXPIRED_AUCTIONS), event -> {
				// A cancelled event or a locked menu for this player drops the whole build, so
				// `openInventory` is never called.
				if (event.isCancelled() || menuLocks.isLocked(player.getUniqueId())) return;
				List<GUIBuilder.ButtonItem> items = getCachedItems(player);

				// A non-empty cache means the buttons were already built, so no auctions are added
				// and duplicates are avoided. Otherwise, loaded search results win over the
				// freshly filtered full list.
				List<Auction> auctions = !items.isEmpty() ? Collections.emptyList() : (state.getSearchResults() == null ? getViewer(state).getPlayerAuctions(player).stream().filter(Auction::hasExpired).collect(Collectors.toList()) : state.getSearchResults());
				for (Auction auction : auctions) {
					items.add(new GUIBuilder.ButtonItem(() -> AuctionIcons.createIcon(auctionPlayer, auction, this), (clickEvent, gui) -> {
						// The ready flag is cleared while a removal is pending, so a second click
						// on any button is ignored until the callback sets it back.
						if (state.notReady()) return;
						AuctionImpl au = (AuctionImpl) auction;
						if (au.purchasing == null) return;
						// Every click type except RIGHT and SHIFT_RIGHT collects the auction;
						// those two open the detail view instead.
						if (clickEvent.getClick() != ClickType.RIGHT && clickEvent.getClick() != ClickType.SHIFT_RIGHT) {
							if (!player.hasPermission("pa.collect")) {
								api.getCommandManager().getRouter().send(CommandType.NO_PERMISSION.format("permissions", "pa.collect"), CommandContext.of(player));
								return;
							}
							// The flag is restored on both outcomes of the removal callback: early
							// on failure, and at the end on success.
							state.setReady(false);
							auction.removeAuction(PlayerAuctionRemoveEvent.Cause.EXPIRED_AUCTIONS_MENU, response -> {
								if (!response.isSuccessful()) {
									state.setReady(true);
									return;
								}
								// After a successful removal the clicked slot is emptied, the
								// cached buttons are dropped and the page is reset, so reopening
								// rebuilds from the now shorter list.
								clickEvent.setCurrentItem(null);
								player.updateInventory();
								clearCachedItems(player);
								resetPage(player);
								open(player);
								ASerializableProduct aSerializableProduct = auction.getSerializableProduct();
								// the product is only handed back when the auction was not purchased
								Boolean purchased = au.purchasing;
								// The purchase flag is read only after removal succeeds. A null
								// value skips the give just as true does.
								if (purchased != null && !purchased) {
									aSerializableProduct.getProductProvider(api).giveProduct(aSerializableProduct.getAProduct(), player);
								}
								state.setReady(true);
							}, player);
						} else {
							state.setPlayerAuction(auction);
							menuManager.getMenu(ExpiredGui.class).open(player);
						}
					}, auction).sortedBy((button1, button2) -> {
						return ItemUtils.compareAuctions(auctionPlayer, (Auction)button1.data, (Auction)button2.data, state.getSortType());
					}));
				}

				// The title comes from the event, so any title a listener set on it is the one
				// formatted here.
				GuiMenuView openGUI = super.createView(t -> formatPlaceholders(event.getTitle(), state, items));
				setItems(player, state, openGUI, "items", "clickable-items");
				// Open actions run only when arriving from another menu, not when this menu
				// reopens itself after a click.
				if (!this.equals(state.getCurrentMenu()))
					section.getStringList("open-actions").forEach(s -> ItemUtils.executeAction(player, s));
				// `postEvent` runs only after the inventory has been handed to the caller's
				// callback.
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
		// The cooldown comes from the clickable item configured at the clicked slot. A refused
		// sort change consumes the click without reopening.
		if (ItemStackUtils.getSlotsForPlayer(items, "sort.slot", player).contains(event.getSlot())) {
			String itemKey = getItemKey(event.getSlot(), true, "slot", new String[]{"clickable-items"});
			int cooldown = items.getInt(itemKey + ".cooldown");
			AuctionSortType sortType = AuctionSortType.handleSwitch(clickState.getSortType(), LangConfig.getConfig(), event.isLeftClick());
			if (!clickState.trySetSortType(sortType, cooldown)) {
				return true;
			}
			clickEvent.run();
			// Clearing the search results means that, if a search term is still set, the next
			// `open` reruns the search rather than reusing stale results.
			clickState.setSearchResults(null);
			clearCachedItems(player);
			open(player);
			return true;
		}
		// `onClick` runs for every remaining click before the slot checks below, and only after
		// the sort branch above has returned.
		clickEvent.run();

		// The menu slot returns to the main auction menu; any other slot is left to the
		// superclass.
		if (ItemStackUtils.getSlotsForPlayer(items, "menu.slot", player).contains(event.getSlot())) {
			menuManager.getMenu(PlayerAuctionsMenu.class).open(player);
			return true;
		}
		return super.handleClick(event, gui);
	}
}
