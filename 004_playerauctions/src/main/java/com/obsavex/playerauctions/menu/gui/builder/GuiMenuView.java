package com.obsavex.playerauctions.menu.gui.builder;

import com.obsavex.playerauctions.gui.base.MenuButton;
import com.obsavex.playerauctions.internal.menu.event.GuiEventType;
import com.obsavex.playerauctions.internal.menu.view.GuiMenu;
import com.obsavex.playerauctions.menu.InventoryTracker;
import com.obsavex.playerauctions.menu.core.Requirement;
import com.obsavex.playerauctions.menu.core.task.DelayedTask;
import com.obsavex.playerauctions.menu.core.task.TaskScheduler;
import com.obsavex.playerauctions.menu.requirement.ViewRequirements;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * One shown copy of a menu. Its Inventory reports this view as holder, so the listeners find the
 * view, and through it the menu, from any inventory.
 */
public class GuiMenuView extends MenuButton<GuiMenuView> implements InventoryHolder {

    private final GuiMenu menu;
    private final Inventory inventory;
    /**
     * The player this view was last opened to, null before it is opened.
     */
    private Player viewer;

    public GuiMenuView(GuiMenu menu, int size, String name) {
        this.menu = menu;
        this.name = name;
        this.inventory = Bukkit.createInventory(this, size, name);
        this.clickHandler = menu::handleClick;
        this.closeHandler = menu::handleClose;
    }

    @Override
    public Inventory getInventory() {
        return this.inventory;
    }

    public GuiMenu getMenu() {
        return this.menu;
    }

    public Player getViewer() {
        return this.viewer;
    }

    @Override
    public ItemStack getItem(int slot) {
        return this.inventory.getItem(slot);
    }

    @Override
    public GuiMenuView setItem(int slot, ItemStack item) {
        // Slots at or past the size are ignored without error.
        if (slot >= this.inventory.getSize()) return this;
        this.inventory.setItem(slot, item);
        return this;
    }

    @Override
    public GuiMenuView setItem(int slot, ItemStack item, List<Requirement> requirements) {
        // Checked for the viewer; a view that was not opened yet has none, and requirements pass
        // for a missing player.
        if (requirements != null && !new ViewRequirements(requirements).isSatisfied(this.viewer)) return this;
        return this.setItem(slot, item);
    }

    @Override
    public GuiMenuView setItems(ItemStack... items) {
        this.inventory.addItem(items);
        return this;
    }

    @Override
    public int getSlot() {
        return this.slot;
    }

    @Override
    public ItemStack[] build() {
        return this.inventory.getContents();
    }

    /**
     * Shows this view to the player on the next tick, between the OPEN_BEFORE and OPEN_AFTER
     * events. onOpen, if given, then gets the inventory the player has open.
     */
    public void open(Player player, Consumer<Inventory> onOpen) {
        this.viewer = player;
        UUID uuid = player.getUniqueId();
        InventoryTracker tracker = this.menu.getTracker();
        // The menu stays locked for the player until the view is on screen, so a second open
        // built meanwhile is dropped.
        this.menu.menuLocks.lock(uuid);
        TaskScheduler.RUN_TASK.run(tracker.getPlugin(), new DelayedTask(() -> {
            try {
                tracker.getCallbacks().call(GuiEventType.OPEN_BEFORE, new MenuEvent(player, this, null));
                player.openInventory(this.inventory);
                this.track(player);
                tracker.getCallbacks().call(GuiEventType.OPEN_AFTER, new MenuEvent(player, this, null));
            } catch (Throwable e) {
                tracker.getCallbacks().call(GuiEventType.DEBUG, "Failed to open " + this.name + " for " + player.getName() + ": " + e);
                return;
            } finally {
                this.menu.menuLocks.unlock(uuid);
            }
            if (onOpen != null) onOpen.accept(player.getOpenInventory().getTopInventory());
        }));
    }

    /**
     * Called when the listener put this view back on screen after its close handler asked for it.
     */
    public void handleReopen(Player player) {
        this.viewer = player;
        this.track(player);
        this.menu.getTracker().getCallbacks().call(GuiEventType.OPEN_AFTER, new MenuEvent(player, this, null));
    }

    /**
     * Called once the view is closed for good. The viewer stays listed on the menu when the
     * player went on to another view of the same menu, such as its next page.
     */
    public void handleClose() {
        InventoryTracker tracker = this.menu.getTracker();
        tracker.getMenus().remove(this);
        if (this.viewer == null) return;
        Inventory top = tracker.getTopInventory(this.viewer);
        if (top != null && top.getHolder() instanceof GuiMenuView && ((GuiMenuView) top.getHolder()).getMenu() == this.menu) return;
        this.menu.getViewers().remove(this.viewer.getUniqueId());
    }

    private void track(Player player) {
        InventoryTracker tracker = this.menu.getTracker();
        if (!tracker.getMenus().contains(this)) tracker.getMenus().add(this);
        if (!this.menu.getViewers().contains(player.getUniqueId())) this.menu.getViewers().add(player.getUniqueId());
    }

    /**
     * What the framework passes to a plugin's event handlers: the player, the view (null for
     * closes of inventories that are no menu) and an event-specific value.
     */
    public static class MenuEvent {

        private final Player player;
        private final GuiMenuView view;
        private final Object data;

        public MenuEvent(Player player, GuiMenuView view, Object data) {
            this.player = player;
            this.view = view;
            this.data = data;
        }

        public Player getPlayer() {
            return this.player;
        }

        public GuiMenuView getView() {
            return this.view;
        }

        @SuppressWarnings("unchecked")
        public <T> T getData() {
            return (T) this.data;
        }
    }
}
