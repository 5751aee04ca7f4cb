package com.obsavex.playerauctions.menu;

import com.obsavex.playerauctions.internal.menu.event.GuiEventType;
import com.obsavex.playerauctions.internal.menu.view.GuiMenu;
import com.obsavex.playerauctions.listeners.ChestSortListener;
import com.obsavex.playerauctions.listeners.MenuListener;
import com.obsavex.playerauctions.menu.gui.builder.GuiMenuView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps track of the open menu views of one plugin and hands the framework's events to the
 * plugin's handlers. Menus are recognised by their inventory holder, which is the GuiMenuView.
 */
public class InventoryTracker {

    private final JavaPlugin plugin;
    /**
     * The views currently open. The wrapper synchronizes single calls only, not iteration.
     */
    private final List<GuiMenuView> menus = Collections.synchronizedList(new ArrayList<>());
    /**
     * Every menu made with this tracker.
     */
    private final List<GuiMenu> trackedMenus = Collections.synchronizedList(new ArrayList<>());
    private final Callbacks callbacks = new Callbacks();

    public InventoryTracker(JavaPlugin plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(new MenuListener(this), plugin);
        // ChestSort is optional: without it loading its event class fails, which only skips this
        // listener.
        try {
            Bukkit.getPluginManager().registerEvents(new ChestSortListener(this), plugin);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Starts the registration of event handlers; build() returns this tracker.
     */
    public Handlers handlers() {
        return new Handlers();
    }

    public Callbacks getCallbacks() {
        return this.callbacks;
    }

    public JavaPlugin getPlugin() {
        return this.plugin;
    }

    public List<GuiMenuView> getMenus() {
        return this.menus;
    }

    /**
     * Called by each menu made with this tracker, so clearPlayer reaches it.
     */
    public void addMenu(GuiMenu menu) {
        this.trackedMenus.add(menu);
    }

    public boolean isTracked(Inventory inventory) {
        return inventory != null && inventory.getHolder() instanceof GuiMenuView;
    }

    public Inventory getTopInventory(Player player) {
        return player.getOpenInventory().getTopInventory();
    }

    /**
     * Forgets a player who left: their open views are dropped and every menu forgets the player's
     * page, buttons and viewer entry.
     */
    public void clearPlayer(Player player) {
        synchronized (this.menus) {
            this.menus.removeIf(view -> player.equals(view.getViewer()));
        }
        List<GuiMenu> menus;
        synchronized (this.trackedMenus) {
            menus = new ArrayList<>(this.trackedMenus);
        }
        menus.forEach(menu -> menu.clearPlayer(player));
    }

    /**
     * A handler for the events that carry a GuiMenuView.MenuEvent and give a value back.
     */
    public interface EventFunction extends Function<GuiMenuView.MenuEvent, Object> {
    }

    /**
     * A handler for the events that carry a GuiMenuView.MenuEvent and give nothing back.
     */
    public interface EventConsumer extends Consumer<GuiMenuView.MenuEvent> {
    }

    public class Handlers {

        private Handlers() {
        }

        public Handlers on(GuiEventType type, EventFunction handler) {
            callbacks.handlers.put(type, data -> handler.apply((GuiMenuView.MenuEvent) data));
            return this;
        }

        public Handlers on(GuiEventType type, EventConsumer handler) {
            callbacks.handlers.put(type, data -> {
                handler.accept((GuiMenuView.MenuEvent) data);
                return null;
            });
            return this;
        }

        /**
         * For events whose data is not a MenuEvent, such as the DEBUG messages.
         */
        @SuppressWarnings("unchecked")
        public <T> Handlers on(GuiEventType type, Consumer<T> handler) {
            callbacks.handlers.put(type, data -> {
                handler.accept((T) data);
                return null;
            });
            return this;
        }

        public InventoryTracker build() {
            return InventoryTracker.this;
        }
    }

    public static class Callbacks {

        private final Map<GuiEventType, Function<Object, Object>> handlers = Collections.synchronizedMap(new EnumMap<>(GuiEventType.class));

        /**
         * Runs the handler of the event with the given data and returns its result, or the event's
         * default value when no handler is registered or the handler gives null. The arguments set
         * on the event with withArguments are cleared afterwards.
         */
        @SuppressWarnings("unchecked")
        public <T> T call(GuiEventType type, Object data) {
            try {
                Function<Object, Object> handler = this.handlers.get(type);
                Object result = handler == null ? null : handler.apply(data);
                return (T) (result == null ? type.getDefaultValue() : result);
            } finally {
                type.clearArguments();
            }
        }
    }
}
