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
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Only the most recently constructed manager is reachable through getInstance().
 */
public class InventoryTracker {

    private final JavaPlugin plugin;
    /**
     * Ranges from 64 plus the plugin name length up to 999 more; a 14-character name gives a value
     * from 78 to 1077.
     */
    private final int maxStackSize;
    /**
     * These wrappers synchronize single calls only, not iteration or streams over them.
     */
    private final List<GuiMenuView> guis = Collections.synchronizedList(new ArrayList<>());
    private final List<GuiMenu> features = Collections.synchronizedList(new ArrayList<>());
    private final List<UUID> openPlayers = Collections.synchronizedList(new ArrayList<>());
    private final Callbacks callbacks;
    private static InventoryTracker instance;

    public InventoryTracker(JavaPlugin plugin) {
        // Set first so getInstance() already returns this object while the listeners below are
        // made.
        instance = this;
        this.plugin = plugin;
        this.callbacks = new Callbacks();
        Bukkit.getPluginManager().registerEvents(new MenuListener(this), plugin);
        // A failure here only logs an error; registration of the main listener above is not
        // guarded.
        try {
            Bukkit.getPluginManager().registerEvents(new ChestSortListener(this), plugin);
        } catch (Throwable e) {
            this.getCallbacks().call(GuiEventType.DEBUG, "Failed to register sort event!");
        }

        // An unusual max stack size marks the inventories created here.
        maxStackSize = 64 + plugin.getName().length() + new Random().nextInt(1000);

        // Turn off the session service's logging.
        try {
            // Catching Throwable also covers NoClassDefFoundError when either class is absent; any
            // failure is ignored.
            Configurator.setLevel("com.mojang.authlib.yggdrasil.YggdrasilMinecraftSessionService", Level.OFF);
        } catch (Throwable e) {
        }
    }

    /**
     * Starts the registration of event handlers; build() returns this tracker.
     */
    public Handlers handlers() {
        return new Handlers();
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    public static InventoryTracker getInstance() {
        return instance;
    }

    public List<GuiMenuView> getMenus() {
        return guis;
    }

    public Callbacks getCallbacks() {
        return callbacks;
    }

    /**
     * The title is kept on the view (its name) because createInventory(GuiMenuView) rebuilds from
     * getName() and getSize().
     */
    public GuiMenuView createGui(int height, String title, GuiMenu fromFeature) {
        GuiMenuView guiInventory = new GuiMenuView(this, fromFeature);

        guiInventory.setInventory(Bukkit.createInventory(guiInventory, height, title));
        guiInventory.getInventory().setMaxStackSize(maxStackSize);
        guiInventory.setName(title);
        return guiInventory;
    }

    /**
     * The title function gets the layout title; null keeps it as is. The new view starts with a
     * copy of the layout's items, handlers and refresh action.
     */
    public GuiMenuView createGui(GuiMenuView guiLayout, Function<String, String> titleFunction, GuiMenu fromFeature) {
        GuiMenuView guiInventory = new GuiMenuView(this, fromFeature);
        String title = titleFunction == null ? guiLayout.getName() : titleFunction.apply(guiLayout.getName());
        Inventory inv = Bukkit.createInventory(guiInventory, guiLayout.getSize(), title);
        inv.setMaxStackSize(maxStackSize);

        inv.setContents(guiLayout.build());
        guiInventory.setInventory(inv).setName(title).setClickHandler(guiLayout.getClickHandler())
                .setCloseHandler(guiLayout.getCloseHandler()).setOpenAction(guiLayout.getOpenAction(), guiLayout.getSlot());
        return guiInventory;
    }

    /**
     * Builds a fresh inventory from the stored contents and applies the marker size, so
     * isTracked still recognizes it.
     */
    public Inventory createInventory(GuiMenuView guiInventory) {
        Inventory inventory = Bukkit.createInventory(guiInventory, guiInventory.getSize(), guiInventory.getName());
        inventory.setContents(guiInventory.build());
        inventory.setMaxStackSize(maxStackSize);
        return inventory;
    }

    public boolean isOpen(UUID uuid) {
        return openPlayers.contains(uuid);
    }

    /**
     * Inventories are recognised by the marker size alone; the holder is checked only if reading
     * the size throws.
     */
    public boolean isTracked(Inventory inventory) {
        // Falls back to the holder when the stack size can't be read.
        try {
            return inventory.getMaxStackSize() == maxStackSize;
        } catch (Throwable e) {
            try {
                return inventory.getHolder() instanceof GuiMenuView;
            } catch (Throwable e1) {
                return false;
            }
        }
    }

    /**
     * A null gui marks the player as closed and returns null; otherwise the uuid is added without
     * a duplicate check.
     */
    public GuiMenuView setOpenGui(UUID uuid, GuiMenuView openGui) {
        if (openGui == null) {
            this.openPlayers.remove(uuid);
            return null;
        }

        this.openPlayers.add(uuid);
        return openGui;
    }

    /**
     * Called by each menu made with this tracker, so getFeature finds it and clearPlayer reaches
     * it.
     */
    public void addMenu(GuiMenu feature) {
        this.features.add(feature);
    }

    /**
     * The class must match exactly, so subclasses don't match; returns null when none is
     * registered.
     */
    public <T extends GuiMenu> T getFeature(Class<T> featureClass) {
        return this.features.stream()
                .filter((feature) -> feature.getClass().equals(featureClass))
                .map((feature) -> (T) feature)
                .findFirst().orElse(null);
    }

    public Inventory getTopInventory(Player player) {
        return player.getOpenInventory().getTopInventory();
    }

    /**
     * Forgets a player who left: their open views are dropped and every menu forgets the player's
     * page, buttons and viewer entry.
     */
    public void clearPlayer(Player player) {
        synchronized (this.guis) {
            this.guis.removeIf(view -> player.equals(view.getViewer()));
        }
        List<GuiMenu> menus;
        synchronized (this.features) {
            menus = new ArrayList<>(this.features);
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
