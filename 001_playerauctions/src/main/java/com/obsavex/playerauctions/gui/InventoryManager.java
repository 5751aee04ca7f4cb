/*
 * Creates and tracks plugin-owned inventory menus. The constructor publishes itself as the static
 * instance, registers the InventoryListener, and picks a random max stack size. Every inventory it
 * builds receives that value, so isOwnInventory can recognise them by it alone. It also keeps the
 * registered ActionEntry extensions and a list of players that setOpenMenu has marked as having a
 * menu open.
 */
package com.obsavex.playerauctions.gui;

import com.obsavex.playerauctions.gui.base.settings.MessageFormatter;
import com.obsavex.playerauctions.gui.base.menu.ActionEntry;
import com.obsavex.playerauctions.gui.base.menu.GuiInventory;
import com.obsavex.playerauctions.gui.base.menu.InventoryMenu;
import com.obsavex.playerauctions.gui.listener.InventoryListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.java.JavaPlugin;

public class InventoryManager {

    private final JavaPlugin plugin;
    private final int maxStackSize;
    private final List<InventoryMenu> menus;
    private final List<ActionEntry> extensions;
    private final List<UUID> openPlayers;
    private final MessageFormatter settings;
    private static InventoryManager instance;

    public InventoryManager(JavaPlugin plugin) {
        // Set first, so the most recently constructed manager is the one getInstance returns.
        instance = this;
        this.menus = new ArrayList<>();
        this.extensions = new ArrayList<>();
        this.openPlayers = new ArrayList<>();
        this.plugin = plugin;
        this.settings = new MessageFormatter();
        Bukkit.getPluginManager().registerEvents(new InventoryListener(this), plugin);
        // An unusual max stack size marks inventories created by this manager.
        this.maxStackSize = 64 + plugin.getName().length() + new Random().nextInt(1000);
    }

    public JavaPlugin getPlugin() {
        return this.plugin;
    }

    public static InventoryManager getInstance() {
        return instance;
    }

    public List<InventoryMenu> getMenus() {
        return menus;
    }

    public MessageFormatter getSettings() {
        return this.settings;
    }

    public InventoryMenu createMenu(int size, String title) {
        return this.createMenu(size, title, null);
    }

    public InventoryMenu createMenu(GuiInventory inventory) {
        // The cast selects the ActionEntry overload; a bare null would fit both two-argument
        // GuiInventory overloads.
        return this.createMenu(inventory, (ActionEntry) null);
    }

    public InventoryMenu createMenu(GuiInventory inventory, ActionEntry actionEntry) {
        return this.createMenu(inventory, null, actionEntry);
    }

    public InventoryMenu createMenu(int size, String title, ActionEntry actionEntry) {
        InventoryMenu menu = new InventoryMenu(this, actionEntry);
        // The menu becomes the inventory's holder and receives the inventory before the marker
        // stack size is applied.
        menu.setInventory(Bukkit.createInventory(menu, size, title));
        menu.getInventory().setMaxStackSize(this.maxStackSize);
        menu.setTitle(title);
        return menu;
    }

    public InventoryMenu createMenu(GuiInventory inventory, Function<String, String> titleFunction) {
        return this.createMenu(inventory, titleFunction, null);
    }

    @SuppressWarnings("deprecation")
    public InventoryMenu createMenu(GuiInventory inventory, Function<String, String> titleFunction, ActionEntry actionEntry) {
        InventoryMenu menu = new InventoryMenu(this, actionEntry);
        String title = titleFunction == null ? inventory.getTitle() : titleFunction.apply(inventory.getTitle());
        Inventory created = Bukkit.createInventory(menu, inventory.getSize(), title);
        created.setMaxStackSize(this.maxStackSize);
        // Unlike the size-and-title overload, this one does not store the created inventory here;
        // inventory.fill receives both the inventory and the menu.
        inventory.fill(created, menu);
        return menu;
    }

    @SuppressWarnings("deprecation")
    public Inventory createInventory(InventoryMenu menu) {
        Inventory inventory = Bukkit.createInventory(menu, menu.getSize(), menu.getTitle());
        inventory.setContents(menu.getContents());
        inventory.setMaxStackSize(this.maxStackSize);
        return inventory;
    }

    public boolean isOpen(UUID player) {
        return this.openPlayers.contains(player);
    }

    @SuppressWarnings("deprecation")
    public boolean isOwnInventory(Inventory inventory) {
        return inventory.getMaxStackSize() == this.maxStackSize;
    }

    /**
     * A null menu unmarks the player and returns null. The list allows duplicates and remove drops
     * only one entry, so a player marked twice stays open until unmarked twice.
     */
    public InventoryMenu setOpenMenu(UUID player, InventoryMenu menu) {
        if (menu == null) {
            this.openPlayers.remove(player);
            return null;
        }
        this.openPlayers.add(player);
        return menu;
    }

    public void registerExtension(ActionEntry menu) {
        this.extensions.add(menu);
        menu.onRegister();
    }

    @SuppressWarnings("unchecked")
    public <T extends ActionEntry> T getExtension(Class<T> clazz) {
        return (T) this.extensions.stream()
                .filter(extension -> extension.getClass().equals(clazz))
                .map(extension -> (T) extension)
                .findFirst()
                .orElse(null);
    }
}
