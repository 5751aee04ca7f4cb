/*
 * Shows a configurable category-picker inventory and sends the player on to the main auction menu.
 * Opening checks access and enablement first. With a configured prompt category it may skip
 * straight to the main menu. Otherwise it builds the menu on an async task after firing a
 * cancellable menu event whose title listeners may rewrite. Clicking runs the slot's configured
 * actions, then, if the slot maps to a category, stores it on the player's GuiPlayer and opens the
 * main menu with it.
 */
package com.obsavex.playerauctions.gui.auction;

import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.events.PlayerAuctionMenuEvent;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.gui.AuctionMenu;
import com.obsavex.playerauctions.gui.common.inventory.InventoryMenu;
import com.obsavex.playerauctions.player.GuiPlayer;
import com.obsavex.playerauctions.utils.AuctionUtils;

import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

public class CategoryMenu extends AuctionMenu {
	public CategoryMenu(ConfigurationSection section) {
		super(section);
		// onClick runs actions from both lists but looks up a category only in "category-items".
		loadItems("items", "category-items");
	}

	@Override
	public String getName() {
		return this.section.getString("name", "category");
	}

	@Override
	public InventoryMenu open(Player player, Consumer<Inventory> consumer, Function<String, String> titleFunction) {
		if (!hasAccess(player)) return null;
		if (!isEnabled()) {
			return menus.getMenu(MainMenu.class).open(player);
		}
		ACategory promptCategory = auctionApi.getAuctionCategory(this.section.getString("prompt-category"));
		APlayer aPlayer = auctionApi.getAuctionPlayer(player.getUniqueId());
		GuiPlayer guiPlayer = (GuiPlayer) aPlayer.getGUIPlayer();
		// The prompt category applies only while the player has no category yet, so it sends them
		// past this menu once; after a category is set this menu opens normally.
		if (guiPlayer.getCategory() == null && promptCategory != null) {
			guiPlayer.setCategory(promptCategory);
			return menus.getMenu(MainMenu.class).open(player);
		}
		Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
			PlayerAuctionMenuEvent event = new PlayerAuctionMenuEvent(aPlayer, buildTitle(titleFunction == null ? this.title : titleFunction.apply(this.title), aPlayer.getGUIPlayer()), PlayerAuctionMenuEvent.MenuType.CATEGORY);
			Bukkit.getPluginManager().callEvent(event);
			// The event's title, which listeners may have changed, replaces the built title, and
			// postEvent runs only after the inventory exists and the caller's consumer has seen
			// it.
			InventoryMenu menu = event.isCancelled() ? null : super.open(player, inventory -> {
				if (consumer != null) consumer.accept(inventory);
				event.postEvent();
			}, s -> event.getTitle());
			if (menu == null) return;
			attach(menu, aPlayer.getGUIPlayer());
			// open-actions are skipped if the player left while the menu was being built on the
			// async task.
			if (!player.isOnline()) return;
			this.section.getStringList("open-actions").forEach(s -> AuctionUtils.executeAction(player, s));
		});
		// Always null, because the menu is opened later on the async task.
		return null;
	}

	@Override
	public boolean onClick(final InventoryClickEvent event, final InventoryMenu menu) {
		Player player = (Player) event.getWhoClicked();
		clickItems(player, event.getSlot(), event.getClick(), s -> AuctionUtils.executeAction(player, s), new String[]{"category-items", "items"});
		GuiPlayer guiPlayer = (GuiPlayer) auctionApi.getAuctionPlayer(player.getUniqueId()).getGUIPlayer();
		// A slot with no value, or a value naming no category, gives null; the click then ends
		// with only its configured actions run.
		ACategory category = this.auctionApi.getAuctionCategory(getSlotValue(player, event.getSlot(), true, "slot", new String[]{"category-items"}));
		if (category == null) return true;
		guiPlayer.setCategory(category);
		openMenu(menus.getMenu(MainMenu.class), guiPlayer, category);
		return true;
	}
}
