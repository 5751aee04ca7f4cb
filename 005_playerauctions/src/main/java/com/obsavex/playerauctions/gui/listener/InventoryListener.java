/*
 * Connects Bukkit inventory events to the menus whose holders are listed in the registry. Both
 * handlers find the holder by equality in plugin.getHolders() and ignore inventories not found
 * there. A close can veto itself through the holder's close handler, which reopens the same
 * inventory a tick later; otherwise a CLOSE action fires after a short delay and the holder's
 * onClose runs. Clicks pass through the holder's click handler, then a CLICK action is scheduled
 * and the event is cancelled.
 */
package com.obsavex.playerauctions.gui.listener;

import com.obsavex.playerauctions.menu.MenuRegistry;
import com.obsavex.playerauctions.gui.core.action.GuiAction;
import com.obsavex.playerauctions.gui.core.inventory.AuctionGuiHolder;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class InventoryListener implements Listener {

    /**
     * Supplies the plugin instance for scheduling, the list of registered holders and the action
     * runner.
     */
    private final MenuRegistry plugin;

    public InventoryListener(MenuRegistry plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        Inventory inventory = event.getInventory();
        InventoryHolder holder = inventory.getHolder();
        // Runs for every close, whether or not the inventory is registered, five ticks later and
        // off the main thread, before the holder lookup happens.
        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin.getPlugin(), () -> plugin.getActions().run(GuiAction.CLOSE.variant("generic", ""), event), 5L);
        AuctionGuiHolder hold = (AuctionGuiHolder) plugin.getHolders().stream().filter(x -> holder != null && holder.equals(x)).findFirst().orElse(null);
        if (hold == null) return;
        // A true result from the close handler keeps the menu open by reopening the same Inventory
        // object one tick later, after the close has completed.
        if (hold.getCloseHandler() != null && (Boolean) hold.getCloseHandler().apply(event, hold)) {
            Bukkit.getScheduler().runTaskLater(plugin.getPlugin(), () -> event.getPlayer().openInventory(inventory), 1L);
            return;
        }
        Bukkit.getScheduler().runTaskLater(plugin.getPlugin(), () -> {
            // Skipped when, three ticks later, the player already has another chest-type view
            // open, as when moving between menus, so CLOSE fires only when no chest view followed.
            if (event.getPlayer().getOpenInventory().getType() == InventoryType.CHEST) return;
            plugin.getActions().run(GuiAction.CLOSE, event);
        }, 3L);
        hold.onClose();
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        Player player = (Player) event.getWhoClicked();
        Inventory inventory = event.getClickedInventory();
        // The holder is taken from the top inventory, so clicks in the player's own inventory
        // below a menu still reach that menu.
        Inventory topy = player.getOpenInventory().getTopInventory();
        InventoryHolder holder = topy.getHolder();
        AuctionGuiHolder hold = (AuctionGuiHolder) plugin.getHolders().stream().filter(x -> holder != null && holder.equals(x)).findFirst().orElse(null);
        if (inventory == null || hold == null) return;
        InventoryClickEvent clickEvent = event;
        // Clicks in the player's own inventory count as outside clicks unless allowed
        if (!inventory.equals(topy) && !plugin.getActions().run(GuiAction.ALLOW_PLAYER_INVENTORY_CLICK, null)) {
            // Slot -999 with an OUTSIDE slot type makes slot-based lookups in the handler match
            // nothing.
            clickEvent = new InventoryClickEvent(event.getView(), InventoryType.SlotType.OUTSIDE, -999, ClickType.CREATIVE, InventoryAction.NOTHING);
        }
        // Clicks on empty slots skip the handler; a false result returns before cancelling, so
        // Bukkit handles that click normally.
        if (event.getCurrentItem() != null && hold.getClickHandler() != null && !(Boolean) hold.getClickHandler().apply(clickEvent, hold)) return;
        Bukkit.getScheduler().runTask(plugin.getPlugin(), () -> {
            plugin.getActions().run(GuiAction.CLICK, event);
        });
        event.setCancelled(true);
    }
}
