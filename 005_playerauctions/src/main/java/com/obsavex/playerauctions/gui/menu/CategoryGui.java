/*
 * Builds the category-selection menu from the category config and routes its clicks. A clicked
 * slot's configured commands run, and if the slot maps to an auction category, the player is sent
 * to page 0 of that category through the page handler. The menu is built only when
 * category.enabled is true. open works inside an asynchronous task: it goes straight to the prompt
 * category when keepLastPage is set, falls back to the first category when the menu was not built,
 * and otherwise renders and shows a fresh holder.
 */
package com.obsavex.playerauctions.gui.menu;

import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.AuctionPlugin;
import com.obsavex.playerauctions.menu.AuctionMenu;
import com.obsavex.playerauctions.gui.core.inventory.AuctionGuiHolder;
import com.obsavex.playerauctions.gui.core.inventory.MenuBuilder;
import com.obsavex.playerauctions.manager.AuctionManager;
import com.obsavex.playerauctions.manager.CommandToggles;
import com.obsavex.playerauctions.placeholder.CommandBuilder;
import com.obsavex.playerauctions.player.AuctionGuiPlayer;
import com.obsavex.playerauctions.utils.ChatUtils;
import com.obsavex.playerauctions.utils.ConfigManager;
import com.obsavex.playerauctions.utils.text.ColorFormatter;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class CategoryGui extends AuctionMenu {

    public CategoryGui(AuctionPlugin plugin, AuctionManager manager, CommandToggles menus) {
        super(plugin, manager, menus);
        if (!this.isActive()) return;
        // The size defaults to 27 slots when category.size is missing.
        this.inventory = new MenuBuilder(ConfigManager.getCategoryConfig().getInt("category.size", 27), this.getMenuName()).onClick((event, holder) -> {
            Player player = (Player) event.getWhoClicked();
            // The path is searched under both category-items and plain items; the second command
            // list is keyed by click type, e.g. a LEFT click reads <path>.left-commands and a
            // SHIFT_LEFT click reads <path>.shift_left-commands.
            String configPath = this.findSlotPath(event.getSlot(), "category", new String[]{"category-items", "items"});
            if (configPath != null) {
                ConfigManager.getCategoryConfig().getStringList(configPath + ".commands").forEach(x -> ChatUtils.executeAction(player, x));
                ConfigManager.getCategoryConfig().getStringList(configPath + "." + event.getClick().name().toLowerCase() + "-commands").forEach(x -> ChatUtils.executeAction(player, x));
            }
            ACategory category = manager.getAuctionCategory(this.findSlotKey(event.getSlot(), "category", true, "slot", new String[]{"category-items"}));
            // Slots without a category still return true after their commands have run.
            if (category == null) return true;
            APlayer auctionPlayer = manager.getAuctionPlayer(player.getUniqueId());
            AuctionGuiPlayer guiPlayer = (AuctionGuiPlayer) auctionPlayer.getGUIPlayer();

            // The chosen category always opens at page 0.
            menus.getPageHandler().openCategory(this.resolveAuctionPlayer(guiPlayer), category, 0, true);
            return true;
        });
        this.cacheItems("category", "items", "category-items");
    }

    @Override
    public boolean isActive() {
        return ConfigManager.getCategoryConfig().getBoolean("category.enabled");
    }

    @Override
    public String getMenuName() {
        return ColorFormatter.colorize(ConfigManager.getCategoryConfig().getString("category.title"));
    }

    public void open(Player player, boolean keepLastPage) {
        this.wakeSleepingPlayer(player);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            ACategory category = this.manager.getAuctionCategory(ConfigManager.getCategoryConfig().getString("category.prompt-category"));
            APlayer auctionPlayer = this.manager.getAuctionPlayer(player.getUniqueId());
            // With keepLastPage and a configured prompt-category, this menu is bypassed entirely.
            if (keepLastPage && category != null) {
                this.menus.getPageHandler().openCategory(auctionPlayer, category, 0, true);
                return;
            }
            // inventory stays null when the constructor returned early because the menu is
            // disabled, so the player lands in the first category from the manager's list.
            if (this.inventory == null) {
                this.menus.getPageHandler().openCategory(auctionPlayer, (ACategory) this.manager.getCategories().get(0), 0, true);
                return;
            }
            // Each open creates a new holder whose text is parsed by CommandBuilder for this
            // player, so placeholders resolve per viewer.
            AuctionGuiHolder holder = this.manager.getMenuManager().create(this.inventory, s -> new CommandBuilder().parse((OfflinePlayer) player, (String) s));
            this.renderPage(holder, this.manager.getAuctionPlayer(player.getUniqueId()).getGUIPlayer());
            holder.show(player);

            // open-actions run only after the holder is shown.
            ConfigManager.getCategoryConfig().getStringList("category.open-actions").forEach(x -> ChatUtils.executeAction(player, x));
        });
    }
}
