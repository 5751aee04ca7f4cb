package com.obsavex.playerauctions.menu.gui.builder;

import com.obsavex.playerauctions.gui.base.MenuButton;
import com.obsavex.playerauctions.internal.menu.event.GuiEventType;
import com.obsavex.playerauctions.internal.menu.view.GuiMenu;
import com.obsavex.playerauctions.menu.InventoryTracker;
import com.obsavex.playerauctions.menu.core.Requirement;
import com.obsavex.playerauctions.menu.core.task.DelayedTask;
import com.obsavex.playerauctions.menu.core.task.TaskScheduler;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * A menu whose Inventory reports this object as holder, so the listeners find the menu by
 * comparing an inventory's holder against the open menus.
 */
public final class GuiMenuView extends MenuButton<GuiMenuView> implements InventoryHolder {

    private final GuiMenu menu;
    private Inventory inventory;
    private InventoryTracker tracker;
    /**
     * The player this view was last opened to, null before it is opened.
     */
    private Player viewer;

    public GuiMenuView(InventoryTracker tracker, GuiMenu menu) {
        this.tracker = tracker;
        this.menu = menu;
    }

    public GuiMenuView setInventory(Inventory inventory) {
        this.inventory = inventory;
        return this;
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

    public void open(Player player) {
        this.open(player, null);
    }

    @Override
    public GuiMenuView clone() {
        // The clone shares this menu's Inventory instance. Edits to one show in the other.
        return new GuiMenuView(this.tracker, this.menu).setInventory(this.inventory).setClickHandler(this.clickHandler).setCloseHandler(this.closeHandler).setOpenAction(this.openAction, this.slot);
    }

    @Override
    public ItemStack getItem(int slot) {
        return this.inventory.getItem(slot);
    }

    @Override
    public GuiMenuView setItem(int slot, ItemStack item) {
        // Slots at or past the size are ignored without error. Negative slots are not checked
        // here.
        if (slot >= this.getSize()) return this;
        this.inventory.setItem(slot, item);
        return this;
    }

    @Override
    public GuiMenuView setItem(int slot, ItemStack item, List<Requirement> allowedRequirements) {
        if (slot >= this.getSize()) return this;

        // A null list means no requirements, so the item is always set.
        allowedRequirements = (allowedRequirements == null ? Collections.emptyList() : allowedRequirements);

        // Every requirement must pass, checked with a null argument. The first one that fails
        // leaves the slot untouched.
        for (Requirement r : allowedRequirements) {
            if (r.isSatisfied(null)) continue;
            return this;
        }

        this.inventory.setItem(slot, item);
        return this;
    }

    @Override
    public GuiMenuView setItems(ItemStack... items) {
        this.inventory.addItem(items);
        return this;
    }

    public int getSize() {
        return this.inventory.getSize();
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
     * @param fn the function used to allow the system to easily switch to a slot
     *           you know isn't taken in, or return -1 if no slot found.
     * @return an empty slot in the gui menu, or -1 if no slot found.
     */
    public int findEmptySlot(Function<Integer, Integer> fn) {
        return this.findEmptySlot(fn, null);
    }

    /**
     * @param fn   the function used to allow the system to easily switch to a slot
     *             you know isn't taken in, or return -1 if no slot found.
     * @param test an additional test to ensure that the slot is valid.
     * @return an empty slot in the gui menu, or -1 if no slot found.
     */
    public int findEmptySlot(final Function<Integer, Integer> fn, final Predicate<Integer> test) {
        int slot = this.inventory.firstEmpty();
        // With no function, or a full inventory, the raw firstEmpty result (possibly -1) is
        // returned.
        if (fn == null || slot == -1) return slot;

        // only the first lookup goes through fn, later slots are checked directly
        slot = fn.apply(slot);
        if (slot == -1) return -1;
        ItemStack stack = this.getInventory().getItem(slot);
        // With a test, scanning continues while the test rejects the slot or the slot is occupied.
        // Without one, it continues only while occupied.
        while (test == null ? stack != null : !test.test(slot) || stack != null) {
            // Stops at the last slot instead of reading past the inventory.
            if (slot == this.getInventory().getSize() - 1) return -1;
            slot++;
            stack = this.getInventory().getItem(slot);
        }

        return slot;
    }

    public void open(Player player, Consumer<Inventory> onOpen) {
        this.openWith(player, onOpen);
    }

    public void openWith(Player player, Consumer<Inventory> onOpen) {
        this.viewer = player;
        // The menu stays locked for the player until the task runs, so a second open built
        // meanwhile is dropped.
        this.menu.menuLocks.lock(player.getUniqueId());
        TaskScheduler.RUN_TASK.run(this.tracker.getPlugin(), new DelayedTask(() -> {
            // The lock is lifted even when the menu was disposed before this task ran.
            this.menu.menuLocks.unlock(player.getUniqueId());

            // handleClose() nulls the inventory, so a menu disposed before this tick never opens.
            if (this.inventory == null) return;

            try {
                this.wakePlayer(player);

                this.tracker.getCallbacks().call(GuiEventType.OPEN_BEFORE, new MenuEvent(player, this, null));

                player.openInventory(this.inventory);

                this.tracker.getCallbacks().call(GuiEventType.OPEN_AFTER, new MenuEvent(player, this, null));
                this.track(player);
            } catch (Throwable e) {
                Bukkit.getLogger().log(Level.WARNING, "Failed to open menu for " + player.getName(), e);
                return;
            }

            // Reads back the view the player actually has open once the open events have run.
            Inventory gui = player.getOpenInventory().getTopInventory();
            if (onOpen != null) onOpen.accept(gui);

            this.startRefresh(player);
        }));
    }

    /**
     * Wakes a sleeping player by briefly damaging them in survival mode,
     * then restores their game mode and health.
     */
    private void wakePlayer(final Player player) {
        if (!player.isSleeping()) return;

        GameMode mode = player.getGameMode();
        double health = player.getHealth();

        player.setGameMode(GameMode.SURVIVAL);
        // Health is raised to 20 first so the 1-point hit cannot kill. The old mode and health are
        // restored afterwards.
        player.setHealth(20);
        player.damage(1);
        player.setGameMode(mode);
        player.setHealth(health);
    }

    /**
     * Called when the listener put this view back on screen after its close handler asked for it.
     */
    public void handleReopen(Player player) {
        this.viewer = player;
        this.track(player);
        this.tracker.getCallbacks().call(GuiEventType.OPEN_AFTER, new MenuEvent(player, this, null));
        this.startRefresh(player);
    }

    private void track(Player player) {
        if (!this.tracker.getMenus().contains(this)) this.tracker.getMenus().add(this);
        if (!this.menu.getViewers().contains(player.getUniqueId())) this.menu.getViewers().add(player.getUniqueId());
    }

    public void startRefresh(Player player) {
        // A missing tick action or a negative period disables refreshing.
        if (this.openAction == null || this.slot < 0) return;

        new BukkitRunnable() {
            @Override
            public void run() {
                InventoryHolder holder = player.getOpenInventory().getTopInventory().getHolder();
                // The timer cancels itself once the player's top inventory no longer belongs to
                // this menu. handleClose() does not stop it.
                if (!GuiMenuView.this.equals(holder)) { this.cancel(); return; }

                GuiMenuView.this.openAction.accept((GuiMenuView) holder, player);
            }
        }.runTaskTimer(this.tracker.getPlugin(), 0, this.slot);
    }

    /**
     * Called once the view is closed for good. The viewer stays listed on the menu when the
     * player went on to another view of the same menu, such as its next page.
     */
    public void handleClose() {
        // A null tracker marks the menu as disposed, making repeat calls no-ops.
        if (this.tracker == null) return;
        this.tracker.getMenus().remove(this);
        Inventory top = this.viewer == null ? null : this.tracker.getTopInventory(this.viewer);
        boolean sameMenu = top != null && top.getHolder() instanceof GuiMenuView && ((GuiMenuView) top.getHolder()).getMenu() == this.menu;
        if (this.viewer != null && !sameMenu) this.menu.getViewers().remove(this.viewer.getUniqueId());

        if (this.data != null) this.data.clear();
        this.data = null;
        this.inventory = null;
        this.closeHandler = null;
        this.clickHandler = null;
        this.tracker = null;
    }

    /**
     * Carries the player, the menu (null for closes of inventories that are not tracked menus) and
     * an event-specific value.
     */
    public static class MenuEvent {
        private final Player player;
        private final GuiMenuView gui;
        private final Object value;

        public MenuEvent(final Player player, final GuiMenuView gui, final Object value) {
            this.player = player;
            this.gui = gui;
            this.value = value;
        }

        public Player getPlayer() {
            return this.player;
        }

        public GuiMenuView getView() {
            return this.gui;
        }

        @SuppressWarnings("unchecked")
        public <T> T getData() {
            return (T) this.value;
        }

    }

}
