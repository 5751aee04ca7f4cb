/*
 * Shows a menu of categories and sends the player on to the auction list with the one clicked.
 * open either goes straight to PlayerAuctionsMenu (menu disabled, or a prompt category found while
 * no menu is open yet) or fires a PlayerAuctionMenuEvent on an async task and builds the view in
 * its callback, using the event's title. handleClick reads the category key behind the clicked
 * slot of "category-items", stores that category in the player's ClickState and applies it to
 * PlayerAuctionsMenu.
 */
package com.obsavex.playerauctions.gui.auction;

import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.events.AuctionEvent;
import com.obsavex.playerauctions.api.events.menu.PlayerAuctionMenuEvent;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.menu.BaseMenu;
import com.obsavex.playerauctions.menu.gui.builder.GuiMenuView;
import com.obsavex.playerauctions.gui.ClickState;
import com.obsavex.playerauctions.utils.MessageUtils;

import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

public class CategoryModule extends BaseMenu {
    public CategoryModule(final ConfigurationSection fileSection) {
        super(fileSection);
    }

    @Override
    public String getMenuName() {
        return this.section.getString("name", "category");
    }

    @Override
    public GuiMenuView open(Player player, final Consumer<Inventory> inventoryConsumer, final Function<String, String> titleFunction) {
        if (!this.canOpen(player)) return null;
        // A disabled menu is skipped rather than refused, so the player still reaches the auction
        // list.
        if (!this.isEnabled()) return this.menuManager.getMenu(PlayerAuctionsMenu.class).open(player);
        // When this lookup yields no category, the first open shows this menu instead of skipping
        // it.
        final ACategory category = this.api.getAuctionCategory(this.section.getString("prompt-category"));
        final APlayer auctionPlayer = this.api.getAuctionPlayer(player.getUniqueId());
        final ClickState guiPlayer = (ClickState) auctionPlayer.getGUIPlayer();

        // A configured prompt category skips this menu on first open.
        if (guiPlayer.getCurrentMenu() == null && category != null) {
            guiPlayer.setCategory(category);
            return this.menuManager.getMenu(PlayerAuctionsMenu.class).open(player);
        }

        this.api.getPlugin().getPluginScheduler().runTaskAsync(task -> {
            final PlayerAuctionMenuEvent event = new PlayerAuctionMenuEvent(
                    auctionPlayer, this.formatPlaceholders(titleFunction == null ? this.title :
                    titleFunction.apply(this.title), auctionPlayer.getGUIPlayer()), PlayerAuctionMenuEvent.MenuType.CATEGORY);
            AuctionEvent.callEvent(event, event1 -> {
                // Checking the current menu keeps open-actions from running again when this menu
                // is reopened while already shown.
                if (!event1.isCancelled() && !this.equals(guiPlayer.getCurrentMenu())) {
                    this.section.getStringList("open-actions").forEach(command -> MessageUtils.executeAction(player, command));
                }

                // The event is posted only after the inventory exists and the caller's consumer
                // has received it.
                final GuiMenuView inv = event1.isCancelled() ? null : super.open(player, inventory -> {
                    if (inventoryConsumer != null) inventoryConsumer.accept(inventory);
                    event1.postEvent();
                }, title -> event1.getTitle());
                if (inv == null) return;

                this.setItems(player, guiPlayer, inv, "items", "category-items");
                if (!player.isOnline()) return;
            }, true);
        });

        // The view is built later on the async task, so callers get the inventory through
        // inventoryConsumer rather than through this return value.
        return null;
    }

    @Override
    public boolean handleClick(InventoryClickEvent event, GuiMenuView gui) {
        Player player = (Player) event.getWhoClicked();
        ClickState guiPlayer = (ClickState) this.api.getAuctionPlayer(player.getUniqueId()).getGUIPlayer();
        this.onClick(guiPlayer, event, this, "category-items", "items");
        // A slot with no category key, or a key that finds no category, gives null and the click
        // does nothing more.
        ACategory category = this.api.getAuctionCategory(this.getItemKey(guiPlayer, event.getSlot(), true, "slot", "category-items"));
        if (category == null) return true;
        guiPlayer.setCategory(category);
        this.applyCategory(this.menuManager.getMenu(PlayerAuctionsMenu.class), guiPlayer, category);
        return true;
    }
}
