/*
 * Routes Bukkit inventory close and click events to the GuiManager's event bus and to the hooks of
 * the open menu whose object equals the top inventory's holder. On close, a close hook can reopen
 * the same inventory a tick later. Otherwise a delayed CLOSE event fires, unless the player is by
 * then in another menu, and the menu is disposed. On click, a per-player cooldown list blocks
 * repeat clicks, and the click hook can stop the scheduled CLICK event.
 */
package com.obsavex.playerauctions.gui.listener;

import com.obsavex.playerauctions.gui.GuiManager;
import com.obsavex.playerauctions.gui.framework.event.GuiEvent;
import com.obsavex.playerauctions.gui.framework.menu.MenuResult;
import com.obsavex.playerauctions.gui.framework.scheduler.Task;
import com.obsavex.playerauctions.gui.framework.scheduler.TaskType;

import java.util.ArrayList;
import java.util.List;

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
import org.bukkit.inventory.InventoryView;

public class GuiListener implements Listener {

    private final List<Player> openPlayers;
    private final GuiManager plugin;

    public GuiListener(GuiManager plugin) {
        this.plugin = plugin;
        this.openPlayers = new ArrayList<>();
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        final Inventory gui = event.getInventory();
        InventoryHolder holder = gui.getHolder();

        if (!(event.getPlayer() instanceof Player)) return;
        final Player player = (Player) event.getPlayer();
        final MenuResult menu = this.plugin.getOpenMenus().stream()
                .filter(m -> holder != null && holder.equals(m))
                .findFirst().orElse(null);

        // This fires before the menu check, so it also runs for non-menu inventories, with a null
        // menu in the context.
        this.plugin.getEventBus().call(GuiEvent.CLOSE.replace("generic", ""), new MenuResult.Context<>(player, menu, event));
        if (menu == null) return;

        // the close hook can keep the menu open by reopening it a tick later
        if (menu.getCloseHook() != null && menu.getCloseHook().apply(event, menu)) {
            TaskType.RUN_TASK_LATER.schedule(this.plugin.getPlugin(), new Task(() -> {
                event.getPlayer().openInventory(gui);
                menu.startRefresh(player);
            }, 1L));
            return;
        }
        // The 5-tick wait lets a follow-up menu open first; if the top inventory is then a menu,
        // CLOSE is skipped, so moving between menus is not treated as closing.
        TaskType.RUN_TASK_LATER.schedule(this.plugin.getPlugin(), new Task(() -> {
            final InventoryView view = event.getPlayer().getOpenInventory();
            if (this.plugin.isMenu(view.getTopInventory())) return;

            this.plugin.getEventBus().call(GuiEvent.CLOSE, new MenuResult.Context<>(player, menu, event));
        }, 5L));
        menu.dispose();
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Unlike the close handler, the clicker is cast without an instanceof check.
        final Player player = (Player) event.getWhoClicked();

        final Inventory clicked = event.getClickedInventory();
        final Inventory top = player.getOpenInventory().getTopInventory();
        final InventoryHolder holder = top.getHolder();
        final MenuResult menu = this.plugin.getOpenMenus().stream()
                .filter(m -> holder != null && holder.equals(m))
                .findFirst().orElse(null);
        if (clicked == null || menu == null) return;

        if (this.openPlayers.contains(player)) { event.setCancelled(true); return; }

        // clicks in the player's own inventory are passed on as outside clicks unless allowed
        InventoryClickEvent toSend = event;
        // When the bus call returns false, a click in the lower inventory is replaced by an
        // outside click at slot -999 with no action, so the hook never sees the real slot.
        if (!clicked.equals(top) && !this.plugin.getEventBus().call(GuiEvent.PLAYER_INVENTORY_CLICK, null)) {
            toSend = new InventoryClickEvent(
                    event.getView(),
                    InventoryType.SlotType.OUTSIDE,
                    -999,
                    ClickType.CREATIVE,
                    InventoryAction.NOTHING);
        }

        // -1 turns the cooldown off; a value of 4 blocks the player's clicks for 4 ticks.
        final int openDelay = this.plugin.getEventBus().call(GuiEvent.CLICK_DELAY, null);
        if (openDelay != -1) {
            this.openPlayers.add(player);
            TaskType.RUN_TASK_LATER.schedule(this.plugin.getPlugin(), new Task(() -> {
                this.openPlayers.remove(player);
            }, openDelay));
        }

        // The hook runs only if empty-slot clicks are enabled or the slot holds an item; a false
        // result returns early, leaving the event uncancelled and CLICK unsent.
        if ((this.plugin.getEventBus().call(GuiEvent.EMPTY_SLOT_CLICK, null) || event.getCurrentItem() != null) && menu.getClickHook() != null && !menu.getClickHook().apply(toSend, menu)) return;
        TaskType.RUN_TASK.schedule(this.plugin.getPlugin(), new Task(() -> {
            this.plugin.getEventBus().call(GuiEvent.CLICK, event);
        }));
        event.setCancelled(true);
    }

}
