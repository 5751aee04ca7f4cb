/*
 * Paged, config-driven menu with a search button. A click on a configured search slot starts a
 * sign-input search through searchMenu; other clicks fall through to page navigation and the base
 * menu. Closing runs configured actions. The static plugin and handler references are shared by
 * all instances and reset by each constructor.
 */
package com.obsavex.playerauctions.gui;

import com.obsavex.playerauctions.core.AuctionManager;
import com.obsavex.playerauctions.core.EntryRegistry;
import com.obsavex.playerauctions.gui.base.menu.GuiInventory;
import com.obsavex.playerauctions.gui.base.menu.InventoryMenu;
import com.obsavex.playerauctions.model.GuiPlayer;
import com.obsavex.playerauctions.utils.AuctionUtils;
import com.obsavex.playerauctions.utils.ConfigUtils2;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;

public abstract class ConfiguredSearchMenu extends PagedMenu implements MenuRenderer {

    protected static AuctionManager plugin;
    protected static EntryRegistry settings;
    /**
     * Not assigned in this class; it must be set before a search click, because handleSearchClick
     * calls it directly.
     */
    protected SearchableMenuBase<?> searchMenu;

    public ConfiguredSearchMenu(ConfigurationSection section) {
        super(section);
        plugin = AuctionManager.getInstance2();
        settings = plugin.getMenuHandler();
    }

    @Override
    public boolean onClose(InventoryCloseEvent event, InventoryMenu menu) {
        Player player = (Player) event.getPlayer();
        this.config.getStringList("close-actions").forEach(action -> AuctionUtils.runAction(player, action));
        if (config.getBoolean("open-previous") && !this.getOpenPlayers().contains(player.getUniqueId())) {
            this.refreshGui(player);
        }

        return super.onClose(event, menu);
    }

    @Override
    public boolean onClick(InventoryClickEvent event, InventoryMenu menu) {
        // A search slot takes priority over page buttons; the parent onClick runs only when the
        // click was not a search.
        return handleSearchClick((Player) event.getWhoClicked(), event.getSlot()) || super.onClick(event, menu);
    }

    /**
     * Needs a search section, the slot listed in its item.slot list for this player, and
     * search.enabled set to true. A matching slot while search is disabled is passed on to normal
     * click handling.
     */
    public boolean handleSearchClick(Player player, int slot) {
        ConfigurationSection searchConfig = this.config.getConfigurationSection("search");
        if (searchConfig != null
                && ConfigUtils2.getPlayerSlotList(searchConfig, "item.slot", player).contains(slot)
                && searchConfig.getBoolean("enabled")) {

            this.searchMenu.startSearch(player);
            return true;
        }
        return false;
    }

    /**
     * Clears the stored search only when the player no longer has this menu open, so the filter
     * stays in place while they are still viewing it.
     */
    public void resetSearch(Player player, GuiPlayer guiPlayer) {
        if (!this.getOpenPlayers().contains(player.getUniqueId())) {
            guiPlayer.setSearch(null);
        }
    }

    @Override
    public void onRegister() { }

    @Override
    public GuiInventory getGuiInventory() {
        return this.guiInventory;
    }

    public void handleClick(Player player, InventoryClickEvent event) {
        this.runClickCommands(player, event.getSlot(), event.getClick(), action -> AuctionUtils.runAction(player, action), "clickable-items", "items");
    }
}
