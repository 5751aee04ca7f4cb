/*
 * A menu holder owns a Bukkit inventory together with its click and close handlers, title and
 * refresh action, and shows it to players. showTo queues an asynchronous skull pass over the
 * slots, then on the main thread posts the open and close menu keys around opening the inventory,
 * registers the holder among the open menus, runs the callback and starts the repeating refresh.
 * The inventory field is shared with these tasks: dispose sets it to null and cancels the
 * scheduled tasks, and both the open task and the skull pass check it before acting.
 */
package com.obsavex.playerauctions.gui.menu;

import com.obsavex.playerauctions.gui.PluginContext;
import com.obsavex.playerauctions.gui.core.MenuBase;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

import com.obsavex.playerauctions.gui.core.item.ItemWrapper;
import com.obsavex.playerauctions.gui.key.TypedKey;

public final class MenuHolder extends MenuBase<MenuHolder> implements InventoryHolder {

    private Inventory inventory;
    private PluginContext plugin;
    /**
     * refreshTask is the one-shot open task from showTo; refreshTimer is the repeating refresh
     * from startRefresh.
     */
    private BukkitTask refreshTask;
    private BukkitTask refreshTimer;

    public MenuHolder(PluginContext plugin) {
        this.plugin = plugin;
    }

    public MenuHolder setInventory(Inventory inventory) {
        this.inventory = inventory;
        return this;
    }

    @Override
    public Inventory getInventory() {
        return this.inventory;
    }

    public void open(Player player) {
        this.showTo(player, null);
    }

    @Override
    public MenuHolder clone() {
        // The clone gets the same handlers, title and refresh settings but no running tasks, and
        // its own inventory replaces the shared one set here.
        MenuHolder menu = new MenuHolder(this.plugin)
                .setInventory(this.inventory)
                .setClickHandler(this.items)
                .setCloseHandler(this.skulls)
                .setRefreshAction(this.refreshAction, this.refreshTicks)
                .setTitle(this.title);
        // The new inventory is owned by the clone, so getHolder on it returns the clone, which is
        // what startRefresh compares against.
        Inventory inv = Bukkit.createInventory(menu, this.inventory.getSize(), this.title);
        inv.setContents(this.inventory.getContents());
        menu.setInventory(inv);
        return menu;
    }

    @Override
    public MenuHolder setItem(int slot, ItemStack item) {
        if (slot >= this.getInventory().getSize()) {
            return this;
        }
        this.inventory.setItem(slot, item);
        return this;
    }

    @Override
    public MenuHolder addItems(ItemStack... item) {
        // Inventory.addItem returns the stacks that did not fit, which this method does not pass
        // on.
        this.inventory.addItem(item);
        return this;
    }

    public int findEmptySlot(Function<Integer, Integer> consumer) {
        return this.findEmptySlot(consumer, null);
    }

    // Walks forward from the first empty slot, passing over occupied slots and slots the filter matches
    public int findEmptySlot(Function<Integer, Integer> consumer, Predicate<Integer> filter) {
        Integer slot = this.inventory.firstEmpty();
        // Without a consumer, the first empty slot is returned as is; -1 means the inventory is
        // full.
        if (consumer == null || slot == -1) {
            return slot;
        }
        // only the first lookup goes through the consumer, later slots are checked directly
        slot = consumer.apply(slot);
        if (slot == -1) {
            return -1;
        }
        ItemStack item = this.getInventory().getItem(slot);
        // Example: with size 9, first empty slot 2 mapped to 2, a filter matching 2 and 3, and
        // slot 4 empty, the result is 4; reaching the last slot while still passing over returns
        // -1.
        while ((filter == null ? item != null : filter.test(slot) || item != null)) {
            if (slot == this.getInventory().getSize() - 1) {
                return -1;
            }
            slot += 1;
            item = this.getInventory().getItem(slot);
        }
        return slot;
    }

    public void showTo(Player player, Consumer<Inventory> callback) {
        // The skull pass runs asynchronously and is not awaited before the open task is queued.
        this.refreshSkulls(player);
        this.refreshTask = Bukkit.getScheduler().runTask(this.plugin.getPlugin(), () -> {
            // A holder disposed before the task runs opens nothing.
            if (this.inventory == null) {
                return;
            }

            try {
                this.plugin.getEventBus().post(TypedKey.openMenuKey, new PlayerView(player, this));
                player.openInventory(this.inventory);
                this.plugin.getEventBus().post(TypedKey.closeMenuKey, new PlayerView(player, this));
                this.plugin.getOpenMenus().add(this);
            } catch (Throwable e) {
                return;
            }

            Inventory inventory = player.getOpenInventory().getTopInventory();
            if (callback != null) {
                callback.accept(inventory);
            }
            this.startRefresh(player);
        });
    }

    public void startRefresh(Player player) {
        if (this.refreshAction == null || this.refreshTicks < 0) {
            return;
        }
        // Cancelling the previous timer keeps at most one refresh running per holder.
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
        }
        // The timer fires every refreshTicks ticks with no initial delay, and cancels itself once
        // the player's top inventory belongs to another holder.
        this.refreshTimer = new BukkitRunnable() {
            @Override
            public void run() {
                InventoryHolder holder = player.getOpenInventory().getTopInventory().getHolder();
                if (!MenuHolder.this.equals(holder)) {
                    this.cancel();
                    return;
                }
                MenuHolder.this.refreshAction.accept((MenuHolder) holder, player);
            }
        }.runTaskTimer(this.plugin.getPlugin(), 0L, this.refreshTicks);
    }

    public void refreshSkulls(Player owningPlayer) {
        // Runs off the main thread; inventory is checked again in the loop, and each write is done
        // on the main thread only if dispose has not cleared the inventory meanwhile.
        Bukkit.getScheduler().runTaskAsynchronously(this.plugin.getPlugin(), () -> {
            // Locals pin the inventory and context so a concurrent dispose cannot null them during
            // the loop.
            Inventory inv = this.inventory;
            PluginContext context = this.plugin;
            if (inv == null || context == null) {
                return;
            }
            int size = inv.getSize();
            for (int i = 0; i < size && this.inventory != null; i += 1) {
                ItemWrapper item = new ItemWrapper(inv.getItem(i), context);
                ItemStack skull = item.getSkull();
                if (skull == null) {
                    continue;
                }
                if (this.inventory == null) {
                    return;
                }

                context.getEventBus().post(TypedKey.itemClickKey, new ItemWrapper.SlotClick(new PlayerView(owningPlayer,
                        this), skull, i));
                context.getEventBus().post(TypedKey.stringKey, "Setting skull: " + skull);
                int slot = i;
                Bukkit.getScheduler().runTask(context.getPlugin(), () -> {
                    // The identity check against the snapshot also skips the write after
                    // setInventory has swapped in another inventory.
                    if (this.inventory != inv) {
                        return;
                    }
                    inv.setItem(slot, skull);
                    owningPlayer.updateInventory();
                });
            }
        });
    }

    /**
     * Calling this again does nothing because plugin is null after the first call. The open task
     * and the refresh timer are both cancelled.
     */
    public void dispose() {
        if (this.plugin == null) {
            return;
        }
        // Removal from the open menus must come before plugin is set to null, since it goes
        // through plugin.
        this.plugin.getOpenMenus().remove(this);
        if (this.itemData != null) {
            this.itemData.clear();
        }
        this.itemData = null;
        // Clearing the inventory is what stops a pending open task and the skull pass.
        this.inventory = null;
        this.skulls = null;
        this.items = null;
        this.plugin = null;
        if (this.refreshTask != null) {
            this.refreshTask.cancel();
        }
        this.refreshTask = null;
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
        }
        this.refreshTimer = null;
    }

    /**
     * Payload pairing a player with a menu, posted under the open and close menu keys and carried
     * inside SlotClick.
     */
    public static class PlayerView {

        private final Player player;
        private final MenuHolder menu;

        public PlayerView(Player player, MenuHolder menu) {
            this.player = player;
            this.menu = menu;
        }

        public Player getPlayer() {
            return this.player;
        }

        public MenuHolder getMenu() {
            return this.menu;
        }
    }
}
