/*
 * Holds the plugin's menus in registration order together with the inventory tracker, and sets up
 * a ChatWaitListener when built.
 */
package com.obsavex.playerauctions.core;

import com.obsavex.playerauctions.BasePlugin;
import com.obsavex.playerauctions.internal.menu.view.GuiMenu;
import com.obsavex.playerauctions.listeners.ChatWaitListener;
import com.obsavex.playerauctions.menu.InventoryTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * The registered menus of the plugin and the tracker that shows them.
 */
public class GuiHandler {

    private final List<GuiMenu> menus;
    private final InventoryTracker tracker;

    public GuiHandler(InventoryTracker tracker) {
        this.menus = new ArrayList<>();
        this.tracker = tracker;
        // The chat answers to the "enter" buttons of the menus.
        new ChatWaitListener((BasePlugin) tracker.getPlugin(), AuctionPlugin.getImplementation());
    }

    public void register(GuiMenu menu) {
        this.menus.add(menu);
    }

    @SuppressWarnings("unchecked")
    public <T extends GuiMenu> T getMenu(Class<T> menuClass) {
        // Returns the first registered menu whose class is menuClass or a subclass of it, or null
        // when there is none; the cast holds because of that check.
        return (T) this.menus.stream().filter(menu -> menuClass.isAssignableFrom(menu.getClass()))
                .findFirst()
                .orElse(null);
    }

    public List<GuiMenu> getMenus() {
        // Returns the live list itself, so changes made through it alter the registry.
        return menus;
    }

    public InventoryTracker getTracker() {
        return tracker;
    }
}
