/*
 * Shows a category picker and routes the player into the main auctions menu with a chosen
 * category. When the menu is disabled, or when a configured prompt category exists and the player
 * has none selected, open skips the picker. Otherwise it builds the picker on the plugin executor
 * behind a cancellable menu event. onClick resolves the clicked slot to a category, stores it on
 * the player's GUI state and opens the auctions menu filtered by it.
 */
package com.obsavex.playerauctions.menus;

import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.events.menu.PlayerAuctionMenuEvent;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.gui.MenuItem;
import com.obsavex.playerauctions.gui.base.menu.MenuResult;
import com.obsavex.playerauctions.player.GuiPlayer;
import com.obsavex.playerauctions.utils.Log;

import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

public class CategoryMenu extends MenuItem {

    public CategoryMenu(ConfigurationSection section) {
        super(section);
        this.setItemSections("items", "category-items");
    }

    @Override
    public String getName() {
        return this.config.getString("name", "category");
    }

    @Override
    public MenuResult open(Player player, Consumer<Inventory> consumer, Function<String, String> function) {
        // A player without access gets nothing back, and no menu opens, not even the fallback
        // below.
        if (!this.hasAccess(player)) return null;
        if (!this.isEnabled())
            return this.menuManager.getMenu(PlayerAuctionsMenu.class).openMenu(player);

        ACategory prompt = this.plugin.getAuctionCategory(this.config.getString("prompt-category"));
        APlayer actionPlayer = this.plugin.getAuctionPlayer(player.getUniqueId());
        GuiPlayer guiPlayer = (GuiPlayer) actionPlayer.getGUIPlayer();
        // The picker is shown only when the player already has a category selected or no prompt
        // category resolves from the config. Otherwise the prompt category is applied and the main
        // menu opens directly.
        if (guiPlayer.getSelectedCategory() != null || prompt == null)
            this.plugin.getScheduler().getExecutor().execute(task -> {
                PlayerAuctionMenuEvent auctionMenuEvent = new PlayerAuctionMenuEvent(actionPlayer, this.formatTitle(function == null ? this.title : function.apply(this.title), actionPlayer.getGUIPlayer()), PlayerAuctionMenuEvent.MenuType.CATEGORY);
                Bukkit.getPluginManager().callEvent(auctionMenuEvent);
                // A cancelled event leaves menuResult null and ends the task. Otherwise the
                // event's title replaces the computed one, and postEvent runs after the caller's
                // consumer has seen the inventory.
                MenuResult menuResult = auctionMenuEvent.isCancelled() ? null : super.open(player, inventory -> {
                    if (consumer != null)
                        consumer.accept(inventory);
                    auctionMenuEvent.postEvent();
                }, string -> auctionMenuEvent.getTitle());
                if (menuResult == null) return;

                this.fillItems(menuResult, actionPlayer.getGUIPlayer());
                // Items are filled even if the player has logged off, but open-actions run only
                // for an online player.
                if (!player.isOnline()) return;
                this.config.getStringList("open-actions").forEach(s -> Log.runAction(player, s));
            });
        else {
            guiPlayer.setCategory(prompt);
            return this.menuManager.getMenu(PlayerAuctionsMenu.class).openMenu(player);
        }
        // The picker is built asynchronously, so this path returns null rather than a MenuResult.
        return null;
    }

    @Override
    public boolean onClick(InventoryClickEvent event, MenuResult menuResult) {
        Player player = (Player) event.getWhoClicked();
        // Generic item clicks are handled first, and the category lookup below still runs for the
        // same slot.
        this.handleItemClick(player, event, this, "category-items", "items");
        APlayer actionPlayer = this.plugin.getAuctionPlayer(player.getUniqueId());
        GuiPlayer guiPlayer = (GuiPlayer) actionPlayer.getGUIPlayer();
        ACategory category = this.plugin.getAuctionCategory(this.getClickedValue(player, event.getSlot(), true, "slot", "category-items"));
        // A slot with no configured category value, or a name that matches no category, ends the
        // click with nothing else done.
        if (category == null) return true;

        guiPlayer.setCategory(category);
        this.openCategory(this.menuManager.getMenu(PlayerAuctionsMenu.class), guiPlayer, category);
        return true;
    }
}
