package com.obsavex.playerauctions.internal.menu.view;

import com.obsavex.playerauctions.gui.base.MetadataHolder;
import com.obsavex.playerauctions.menu.InventoryTracker;
import com.obsavex.playerauctions.menu.gui.builder.GuiMenuView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;

/**
 * A menu of the framework: one layout, shown to each player as a fresh GuiMenuView. The background
 * is the template every view starts from.
 */
public abstract class GuiMenu {

    protected final InventoryTracker tracker;
    protected final int size;
    protected final String title;
    protected final GuiMenuView background;
    protected final MetadataHolder settings = new MetadataHolder() { };
    public final MenuLocks menuLocks = new MenuLocks();
    /**
     * Players with a view of this menu open. The wrapper synchronizes single calls only.
     */
    private final List<UUID> viewers = Collections.synchronizedList(new ArrayList<>());

    public GuiMenu(InventoryTracker tracker, int size, String title) {
        this.tracker = tracker;
        this.size = size;
        this.title = title;
        this.background = tracker.createGui(size, title, this);
        tracker.addMenu(this);
    }

    public InventoryTracker getTracker() {
        return this.tracker;
    }

    public MetadataHolder getSettings() {
        return this.settings;
    }

    public List<UUID> getViewers() {
        return this.viewers;
    }

    public GuiMenuView open(Player player) {
        return this.open(player, null, null);
    }

    public GuiMenuView open(Player player, Consumer<Inventory> onOpen) {
        return this.open(player, onOpen, null);
    }

    /**
     * Builds a new view and shows it to the player; the title function gets the menu title and
     * may be null. Menus that build their view later return null.
     */
    public GuiMenuView open(Player player, Consumer<Inventory> onOpen, Function<String, String> titleFunction) {
        GuiMenuView view = this.createView(titleFunction);
        view.open(player, onOpen);
        return view;
    }

    /**
     * A view of the menu's size holding a copy of the background.
     */
    public GuiMenuView createView(Function<String, String> titleFunction) {
        return this.tracker.createGui(this.background, titleFunction, this);
    }

    /**
     * Handles a click in one of the views; true cancels the click. By default every click is
     * cancelled.
     */
    public boolean handleClick(InventoryClickEvent event, GuiMenuView view) {
        return true;
    }

    /**
     * Handles the close of one of the views; true puts the same view back on screen.
     */
    public boolean handleClose(InventoryCloseEvent event, GuiMenuView view) {
        return false;
    }

    /**
     * Forgets what the menu keeps for a player who left.
     */
    public void clearPlayer(Player player) {
        this.viewers.remove(player.getUniqueId());
        this.menuLocks.unlock(player.getUniqueId());
    }

    /**
     * Players for whom the menu may not be opened right now.
     */
    public static class MenuLocks {

        private final Set<UUID> locked = ConcurrentHashMap.newKeySet();

        public boolean isLocked(UUID uuid) {
            return this.locked.contains(uuid);
        }

        public void lock(UUID uuid) {
            this.locked.add(uuid);
        }

        public void unlock(UUID uuid) {
            this.locked.remove(uuid);
        }
    }
}
