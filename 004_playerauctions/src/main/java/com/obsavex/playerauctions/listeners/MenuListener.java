/*
 * Routes Bukkit inventory, quit and plugin-disable events to the GuiMenuView menus held by the
 * InventoryTracker. On close, it fires a generic CLOSE callback, then either reopens the menu a
 * tick later through its close handler or runs the menu's close actions five ticks later, unless
 * the player is looking at that inventory again by then. On click, it finds the menu from the top
 * inventory's holder and enforces a per-player click delay through the shared delayedPlayers list.
 * It then passes the click, or a synthetic outside click, to the menu's click handler and cancels
 * it. findMenu serves both handlers and can register an untracked GuiMenuView holder with the
 * tracker.
 */
package com.obsavex.playerauctions.listeners;

import com.obsavex.playerauctions.menu.core.task.DelayedTask;
import com.obsavex.playerauctions.menu.core.task.TaskScheduler;
import com.obsavex.playerauctions.internal.menu.event.GuiEventType;
import com.obsavex.playerauctions.menu.gui.builder.GuiMenuView;
import com.obsavex.playerauctions.menu.InventoryTracker;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;

public class MenuListener implements Listener {

    /**
     * Players still in their click cooldown. A player is added on an accepted click when
     * CLICK_DELAY is not -1 and removed by a task that many ticks later. Clicks return early while
     * the player is listed, so each player appears at most once.
     */
    private final List<Player> delayedPlayers;
    private final InventoryTracker tracker;

    public MenuListener(InventoryTracker tracker) {
        this.tracker = tracker;
        this.delayedPlayers = new ArrayList<>();
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        Inventory inventory = event.getInventory();
        InventoryHolder holder = inventory.getHolder();

        if (!(event.getPlayer() instanceof Player)) return;
        Player player = (Player) event.getPlayer();

        GuiMenuView menu = findMenu(holder);

        // This generic CLOSE call fires for every close, even when the inventory is not a
        // menu and menu is null.
        tracker.getCallbacks().call(GuiEventType.CLOSE.withArguments("generic", ""), new GuiMenuView.MenuEvent(player, menu, event));

        if (menu == null) {
            return;
        }
        
        tracker.getCallbacks().call(GuiEventType.DEBUG, "Player " + player.getName() + " closed an OlzieMenu.");

        // A close handler returning true asks for the same inventory to be reopened. The reopen is
        // scheduled one tick later instead of running inside the close event, and the normal
        // delayed close actions are skipped.
        if (menu.getCloseHandler() != null && menu.getCloseHandler().apply(event, menu)) {
            TaskScheduler.RUN_TASK_LATER.run(tracker.getPlugin(), new DelayedTask(() -> {
                event.getPlayer().openInventory(inventory);
                menu.handleReopen(player);
            }, 1));
            return;
        }

        // The close actions wait 5 ticks so that a reopen or a switch to another page can happen
        // first. This task runs on the main thread.
        TaskScheduler.RUN_TASK_LATER.run(tracker.getPlugin(), new DelayedTask(() -> {
            tracker.getCallbacks().call(GuiEventType.DEBUG, "Running delayed MENU_CLOSED actions for player " + player.getName() + ".");
            tracker.getCallbacks().call(GuiEventType.DEBUG, "Inventory: " + inventory);
            tracker.getCallbacks().call(GuiEventType.DEBUG, "Player's top inventory: " + tracker.getTopInventory(player));

            // When the player's top inventory equals the closed one after five ticks, the same
            // menu was opened again, for example by a refresh, so close actions are not run.
            if (inventory.equals(tracker.getTopInventory(player))) {
                tracker.getCallbacks().call(GuiEventType.DEBUG, "Player " + player.getName() + "'s top inventory is still an OlzieMenu, not executing MENU_CLOSED actions.");
                return;
            }

            menu.handleClose();

            // handleClose still runs when the player has moved to another menu, but the final
            // CLOSE call only fires when no menu is open.
            if (tracker.isTracked(tracker.getTopInventory(player))) return;

            tracker.getCallbacks().call(GuiEventType.CLOSE, new GuiMenuView.MenuEvent(player, menu, event));
        }, 5));
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        Player whoClicked = (Player) event.getWhoClicked();

        Inventory clickedInventory = event.getClickedInventory();
        // The menu is looked up from the top inventory, not the clicked one, so clicks in the
        // player's own inventory below a menu still reach that menu.
        Inventory inventory = tracker.getTopInventory(whoClicked);

        tracker.getCallbacks().call(GuiEventType.DEBUG, "Player " + whoClicked.getName() + " clicked in inventory.");

        InventoryHolder holder = inventory.getHolder();
        tracker.getCallbacks().call(GuiEventType.DEBUG, "Open inventory holder: " + holder);
        tracker.getCallbacks().call(GuiEventType.DEBUG, "Clicked inventory holder: " + (clickedInventory != null ? clickedInventory.getHolder() : "null"));

        GuiMenuView menu = findMenu(holder);

        // getClickedInventory is null for clicks outside the window. Those clicks, and clicks
        // while no menu is on top, are not handled here.
        if (clickedInventory == null || menu == null) {
            tracker.getCallbacks().call(GuiEventType.DEBUG, "Player " + whoClicked.getName() + " is not clicking in an OlzieMenu, ignoring click.");
            return;
        }

        // Clicks during the cooldown are cancelled before the menu sees them, so quick repeat
        // clicks cannot trigger menu actions twice.
        if (this.delayedPlayers.contains(whoClicked)) {
            tracker.getCallbacks().call(GuiEventType.DEBUG, "Player " + whoClicked.getName() + " is in click delay, cancelling click.");
            event.setCancelled(true);
            return;
        }

        try {
            InventoryClickEvent spareEvent = event;
            tracker.getCallbacks().call(GuiEventType.DEBUG, "Where and how is the player clicking? Slot: " + event.getSlot() + ", Raw slot: " + event.getRawSlot() + ", Type: " + event.getClick());

            // Clicks outside the menu inventory are handed to the menu as an outside click unless passing them on is enabled.
            if (!(clickedInventory.equals(inventory)) && !tracker.getCallbacks().<Boolean>call(GuiEventType.PASS_OTHER_INVENTORY_CLICKS, null)) {
                // The menu receives a stand-alone event with slot type OUTSIDE, slot
                // InventoryView.OUTSIDE, click CREATIVE and action NOTHING instead of the real
                // click. The real event is still the one cancelled further down.
                spareEvent = new InventoryClickEvent(event.getView(), InventoryType.SlotType.OUTSIDE, InventoryView.OUTSIDE, ClickType.CREATIVE, InventoryAction.NOTHING);
                tracker.getCallbacks().call(GuiEventType.DEBUG, "Player clicked outside inventory, setting spare event.");
            }

            // The CLICK_DELAY callback supplies the cooldown in ticks, and -1 means no cooldown.
            int intValue = tracker.getCallbacks().call(GuiEventType.CLICK_DELAY, null);
            if (intValue != -1) {
                tracker.getCallbacks().call(GuiEventType.DEBUG, "Player " + whoClicked.getName() + " clicked, found delay of " + intValue + " ticks, adding to delay list.");
                this.delayedPlayers.add(whoClicked);

                TaskScheduler.RUN_TASK_LATER.run(tracker.getPlugin(), new DelayedTask(() -> {
                    this.delayedPlayers.remove(whoClicked);
                }, intValue));
            }

            // The click handler runs only for non-empty slots, or for any slot when
            // HANDLE_EMPTY_CLICKS is true. A handler returning false leaves the click uncancelled
            // and skips MENU_CLICKED. An empty slot with HANDLE_EMPTY_CLICKS false skips the
            // handler and falls through to cancellation.
            if ((tracker.getCallbacks().<Boolean>call(GuiEventType.HANDLE_EMPTY_CLICKS, null) || event.getCurrentItem() != null)
                    && menu.getClickHandler() != null && !menu.getClickHandler().apply(spareEvent, menu)) {
                tracker.getCallbacks().call(GuiEventType.DEBUG, "Player " + whoClicked.getName() + " clicked, but the menu did not cancel the click.");
                return;
            }

            tracker.getCallbacks().call(GuiEventType.DEBUG, "Player " + whoClicked.getName() + " clicked, the code was executed in the underlying plugin and is now being cancelled.");
            // MENU_CLICKED is posted as a scheduled task instead of being called inline within the
            // click event.
            TaskScheduler.RUN_TASK.run(tracker.getPlugin(), new DelayedTask(() ->
                    tracker.getCallbacks().call(GuiEventType.MENU_CLICKED, event)
            ));

            event.setCancelled(true);
        } catch (Throwable e) {
            e.printStackTrace();
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPluginDisable(PluginDisableEvent event) {
        // Only the disable of this tracker's own plugin closes menus; other plugins shutting down
        // are ignored.
        if (!event.getPlugin().equals(tracker.getPlugin())) return;

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!tracker.isTracked(tracker.getTopInventory(player))) continue;
            player.closeInventory();
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Drops whatever the tracker keeps for the leaving player.
        tracker.clearPlayer(event.getPlayer());
    }

    /**
     * Returns the tracked menu equal to the holder, or null for a null holder. If no tracked menu
     * matches but the holder is itself a GuiMenuView, it is added to the tracker's menus and
     * returned, so later lookups find it in the first search.
     */
    public GuiMenuView findMenu(InventoryHolder holder) {
        GuiMenuView menu = tracker.getMenus().stream().filter(
                m -> holder != null && holder.equals(m)
        ).findFirst().orElse(null);

        if (menu != null) {
            return menu;
        }

        if (holder instanceof GuiMenuView) {
            // Emergency menu recovery
            tracker.getCallbacks().call(GuiEventType.DEBUG, "Emergency menu recovery for holder: " + holder);
            menu = (GuiMenuView) holder;
            tracker.getMenus().add(menu);
        }

        return menu;
    }

}
