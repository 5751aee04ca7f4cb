package com.obsavex.playerauctions.gui.menu;

import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.events.AuctionEvent;
import com.obsavex.playerauctions.api.events.menu.PlayerAuctionMenuEvent;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.gui.AbstractMenu;
import com.obsavex.playerauctions.gui.inventory.custom.GuiInventory;
import com.obsavex.playerauctions.player.GuiPlayer;
import com.obsavex.playerauctions.utils.MessageUtils;

import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * Lists the configured categories; clicking one stores it on the player's GUI state and opens the
 * auctions menu filtered by it.
 */
public class CategoryMenu extends AbstractMenu {
    public CategoryMenu(final ConfigurationSection fileSection) {
        super(fileSection);
    }

    @Override
    public String getName() {
        return this.section.getString("name", "category");
    }

    @Override
    public GuiInventory open(Player player, final Consumer<Inventory> inventoryConsumer, final Function<String, String> titleFunction) {
        if (!this.hasPermission(player)) return null;
        // A disabled category menu is not an error: the player goes straight to the auctions menu.
        if (!this.isEnabled()) return this.menuManager.getMenu(AuctionsMenu.class).openMenu(player);
        final ACategory category = this.api.getAuctionCategory(this.section.getString("prompt-category"));
        final APlayer auctionPlayer = this.api.getAuctionPlayer(player.getUniqueId());
        final GuiPlayer guiPlayer = (GuiPlayer) auctionPlayer.getGUIPlayer();

        // A configured prompt category skips this menu on first open.
        if (guiPlayer.getCurrentMenu() == null && category != null) {
            guiPlayer.setCategory(category);
            return this.menuManager.getMenu(AuctionsMenu.class).openMenu(player);
        }

        // Everything from here runs asynchronously, so this method always returns null past this
        // point and callers only see the inventory through inventoryConsumer.
        this.api.getPlugin().getPluginScheduler().runTaskAsync(task -> {
            final PlayerAuctionMenuEvent event = new PlayerAuctionMenuEvent(
                    auctionPlayer, this.formatTitle(titleFunction == null ? this.menuTitle :
                    titleFunction.apply(this.menuTitle), auctionPlayer.getGUIPlayer()), PlayerAuctionMenuEvent.MenuType.CATEGORY);
            AuctionEvent.callEvent(event, event1 -> {
                // Open actions run only when the event was not cancelled and the player is not
                // already on this menu, so reopening or refreshing it does not repeat them.
                if (!event1.isCancelled() && !this.equals(guiPlayer.getCurrentMenu())) {
                    this.section.getStringList("open-actions").forEach(command -> MessageUtils.runAction(player, command));
                }

                // The title comes from the event so listeners can change it; postEvent runs only
                // after the caller's consumer has seen the inventory.
                final GuiInventory inv = event1.isCancelled() ? null : super.open(player, inventory -> {
                    if (inventoryConsumer != null) inventoryConsumer.accept(inventory);
                    event1.postEvent();
                }, title -> event1.getTitle());
                if (inv == null) return;

                this.fillItems(player, guiPlayer, inv, "items", "category-items");
                if (!player.isOnline()) return;
            }, true);
        });

        return null;
    }

    @Override
    public boolean onClick(InventoryClickEvent event, GuiInventory gui) {
        Player player = (Player) event.getWhoClicked();
        GuiPlayer guiPlayer = (GuiPlayer) this.api.getAuctionPlayer(player.getUniqueId()).getGUIPlayer();
        this.handleItemClick(guiPlayer, event, this, "category-items", "items");
        // A slot with no category key, or a key naming an unknown category, leaves the menu as it
        // is; the click is still consumed.
        ACategory category = this.api.getAuctionCategory(this.findSlotKey(guiPlayer, event.getSlot(), true, "slot", "category-items"));
        if (category == null) return true;
        guiPlayer.setCategory(category);
        this.openCategory(this.menuManager.getMenu(AuctionsMenu.class), guiPlayer, category);
        return true;
    }
}
