package com.obsavex.playerauctions.gui.framework.menu;

import com.obsavex.playerauctions.gui.GuiManager;
import com.obsavex.playerauctions.gui.framework.AbstractGui;
import com.obsavex.playerauctions.gui.framework.Requirement;
import com.obsavex.playerauctions.gui.framework.event.GuiEvent;
import com.obsavex.playerauctions.gui.framework.item.SkullBuilder;
import com.obsavex.playerauctions.gui.framework.scheduler.Task;
import com.obsavex.playerauctions.gui.framework.scheduler.TaskType;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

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
public final class MenuResult extends AbstractGui<MenuResult> implements InventoryHolder {

    private Task task;
    private final GuiElement manager;
    private Inventory inventory;
    private GuiManager plugin;

    public MenuResult(GuiManager plugin, GuiElement manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    public MenuResult setInventory(Inventory inventory) {
        this.inventory = inventory;
        return this;
    }

    @Override
    public Inventory getInventory() {
        return this.inventory;
    }

    public GuiElement getManager() {
        return this.manager;
    }

    public void open(Player player) {
        this.open(player, null);
    }

    @Override
    public MenuResult clone() {
        // The clone shares this menu's Inventory instance. Edits to one show in the other.
        MenuResult gui = new MenuResult(this.plugin, this.manager).setInventory(this.inventory).setClickHook(this.clickHook).setCloseHook(this.closeHook).setTickAction(this.tickAction, this.period).setSettings(this.settings);
        gui.setExtraItems(this.plugin.getExtraItems(this));
        return gui;
    }

    @Override
    public MenuResult setItem(int slot, ItemStack item) {
        // Slots at or past the size are ignored without error. Negative slots are not checked
        // here.
        if (slot >= this.getSize()) return this;
        this.inventory.setItem(slot, item);
        return this;
    }

    @Override
    public MenuResult setItemIfAllowed(int slot, ItemStack item, List<Requirement> allowedRequirements) {
        if (slot >= this.getSize()) return this;

        // A null list means no requirements, so the item is always set.
        allowedRequirements = (allowedRequirements == null ? Collections.emptyList() : allowedRequirements);

        // Every requirement must pass, checked with a null argument. The first one that fails
        // leaves the slot untouched.
        for (Requirement r : allowedRequirements) {
            if (r.isMet(null)) continue;
            return this;
        }

        this.inventory.setItem(slot, item);
        return this;
    }

    @Override
    public MenuResult addItems(ItemStack... items) {
        this.inventory.addItem(items);
        return this;
    }

    @Override
    public int getSize() {
        return this.inventory.getSize();
    }

    @Override
    public ItemStack[] getContents() {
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
        ItemStack stack = this.getInventory().getItem(fn.apply(slot));
        // With a test, scanning continues while the test accepts the slot or the slot is occupied.
        // Without one, it continues only while occupied.
        while (test == null ? stack != null : test.test(slot) || stack != null) {
            // Stops at the last slot instead of reading past the inventory.
            if (slot == this.getInventory().getSize() - 1) return -1;
            slot++;
            stack = this.getInventory().getItem(slot);
        }

        return slot;
    }

    public void open(Player player, Consumer<Inventory> onOpen) {
        this.openWith(player, onOpen, null);
    }

    public void openWith(Player player, Consumer<Inventory> onOpen, Consumer<Map<ItemStack, ItemStack>> onSkullOpen) {
        // Skull loading runs asynchronously and is not awaited, so the menu can open before skulls
        // are swapped in.
        this.loadSkulls(player, onSkullOpen);
        this.task = TaskType.RUN_TASK.schedule(this.plugin.getPlugin(), new Task(() -> {
            // The player state is cleared even when the menu was disposed before this task ran.
            this.plugin.setPlayerState(player.getUniqueId(), null);

            // dispose() nulls the inventory, so a menu disposed before this tick never opens.
            if (this.inventory == null) return;

            try {
                this.wakePlayer(player);

                this.plugin.getEventBus().call(GuiEvent.PRE_OPEN, new Context<>(player, this, null));

                player.openInventory(this.inventory);

                this.plugin.getEventBus().call(GuiEvent.OPEN, new Context<>(player, this, null));
                this.plugin.getOpenMenus().add(this);
            } catch (Throwable e) { return; }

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

    public void startRefresh(Player player) {
        // A missing tick action or a negative period disables refreshing.
        if (this.tickAction == null || this.period < 0) return;

        new BukkitRunnable() {
            @Override
            public void run() {
                InventoryHolder holder = player.getOpenInventory().getTopInventory().getHolder();
                // The timer cancels itself once the player's top inventory no longer belongs to
                // this menu. dispose() does not stop it.
                if (!MenuResult.this.equals(holder)) { this.cancel(); return; }

                MenuResult.this.tickAction.accept((MenuResult) holder, player);
            }
        }.runTaskTimer(this.plugin.getPlugin(), 0, this.period);
    }

    public void loadSkulls(Player player, Consumer<Map<ItemStack, ItemStack>> onSkullOpen) {
        // Runs off the main thread, so the inventory can be nulled by dispose() at any point. It
        // is re-checked before each write.
        TaskType.RUN_TASK_ASYNC.schedule(this.plugin.getPlugin(), new Task(() -> {
            if (this.inventory == null) return;

            int size = this.inventory.getSize();

            // Keyed by the original item, so equal source items collapse into one entry.
            Map<ItemStack, ItemStack> items = new ConcurrentHashMap<>();
            for (int slot = 0; (slot < size && this.inventory != null); slot++) {
                ItemStack fromItem = this.inventory.getItem(slot);
                ItemStack item = new SkullBuilder(fromItem, this.plugin).build();

                if (item == null) continue;
                items.put(fromItem, item);
                if (this.inventory == null) break;
                this.plugin.getEventBus().call(GuiEvent.SKULL_LOAD, new SkullBuilder.LoadedSkull(new Context<>(player, this, null), item, slot));
                this.plugin.getEventBus().call(GuiEvent.DEBUG, "Setting skull: " + item);
                if (this.inventory == null) break;
                this.inventory.setItem(slot, item);
                player.updateInventory();
            }

            // The callback runs on the async thread with every skull that was built.
            if (onSkullOpen != null) onSkullOpen.accept(items);
        }));
    }

    public void dispose() {
        // A null plugin marks the menu as disposed, making repeat calls no-ops.
        if (this.plugin == null) return;
        this.plugin.getOpenMenus().remove(this);

        if (this.extraItems != null) this.extraItems.clear();
        this.extraItems = null;
        this.inventory = null;
        this.closeHook = null;
        this.clickHook = null;
        this.plugin = null;

        // Cancels the open task if it has not run yet.
        if (this.task != null) this.task.cancel();
        this.task = null;
    }

    /**
     * Carries the player, the menu (null for closes of inventories that are not tracked menus) and
     * an event-specific value.
     */
    public static class Context<T> {
        private final Player player;
        private final MenuResult gui;
        private final T value;

        public Context(final Player player, final MenuResult gui, final T value) {
            this.player = player;
            this.gui = gui;
            this.value = value;
        }

        public Player getPlayer() {
            return this.player;
        }

        public MenuResult getGui() {
            return this.gui;
        }

        public T getValue() {
            return this.value;
        }

    }

}
