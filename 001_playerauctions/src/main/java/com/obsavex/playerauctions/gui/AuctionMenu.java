/*
 * Base for config-driven auction menus. Its constructor refreshes static references to the plugin
 * instance and its menu handler, which all subclass instances share, and close and click events
 * become config-defined actions.
 */
package com.obsavex.playerauctions.gui;

import com.obsavex.playerauctions.core.AuctionManager;
import com.obsavex.playerauctions.core.EntryRegistry;
import com.obsavex.playerauctions.gui.base.menu.GuiInventory;
import com.obsavex.playerauctions.gui.base.menu.InventoryMenu;
import com.obsavex.playerauctions.utils.AuctionUtils;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;

public abstract class AuctionMenu extends ConfiguredMenu implements MenuRenderer {

    protected static AuctionManager plugin;
    protected static EntryRegistry settings;
    public AuctionMenu(ConfigurationSection menu) {
        super(menu);
        plugin = AuctionManager.getInstance2();
        settings = plugin.getMenuHandler();
    }

    @Override
    public boolean onClose(InventoryCloseEvent event, InventoryMenu menu) {
        Player player = (Player) event.getPlayer();
        this.config.getStringList("close-actions").forEach(action -> AuctionUtils.runAction(player, action));
        if (!this.config.getBoolean("open-previous")) return false;
        if (!this.getOpenPlayers().contains(player.getUniqueId()))
            this.refreshGui(player);
        return false;

    }

    @Override
    public void onRegister() { }

    @Override
    public GuiInventory getGuiInventory() {
        return this.guiInventory;
    }

    /**
     * Runs the actions configured for the clicked slot and click type under clickable-items and
     * items.
     */
    public void handleClick(Player player, InventoryClickEvent event) {
        this.runClickCommands(player, event.getSlot(), event.getClick(), action -> AuctionUtils.runAction(player, action), "clickable-items", "items");
    }
}
