package com.obsavex.playerauctions.gui.menu;

import com.obsavex.playerauctions.gui.PluginContext;

import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Base for a menu layout; one grid is built per instance and is shared by every view that
 * createView produces.
 */
public abstract class Menu {

    public final MenuContents grid;
    public final String title;
    protected final PluginContext provider;
    public final JavaPlugin plugin;

    public Menu(int rows, String title, PluginContext provider, int refreshTicks) {
        // Each row is 9 slots, so 6 rows give 54. The handlers are bound to this instance and
        // reach every view through the grid.
        this.grid = new MenuContents(9 * rows, title)
                .setClickHandler(this::onClick)
                .setCloseHandler(this::onClose)
                .setRefreshAction(this::onOpen, refreshTicks);
        this.title = title;
        this.provider = provider;
        this.plugin = provider.getPlugin();
    }

    public Menu(int rows, String title, PluginContext provider) {
        // A refresh interval of -1 disables refreshing, since startRefresh returns early for
        // negative ticks.
        this(rows, title, provider, -1);
    }

    public void setItem(int slot, ItemStack item) {
        this.grid.setItem(slot, item);
    }

    public void addItem(ItemStack item) {
        this.grid.addItems(item);
    }

    public MenuHolder open(Player player) {
        return this.open(player, null, null);
    }

    public MenuHolder open(Player player, Function<String, String> replacedText) {
        return this.open(player, null, replacedText);
    }

    public MenuHolder open(Player player, Consumer<Inventory> callback) {
        return this.open(player, callback, null);
    }

    /**
     * A new holder is created on every open; callback and replacedText may both be null.
     */
    public MenuHolder open(Player player, Consumer<Inventory> callback, Function<String, String> replacedText) {
        MenuHolder holder = this.createView(replacedText);
        holder.showTo(player, callback);
        return holder;
    }

    public MenuHolder createView() {
        return this.createView((Function<String, String>) null);
    }

    public MenuHolder createView(Function<String, String> replacedText) {
        return this.provider.createHolder(this.grid, replacedText);
    }

    public abstract void build();
    public abstract boolean onClick(InventoryClickEvent e, MenuHolder menu);
    public void onOpen(MenuHolder menu, Player p) {}
    /**
     * The default close handler returns false.
     */
    public boolean onClose(InventoryCloseEvent e, MenuHolder menu) {
        return false;
    }
}
