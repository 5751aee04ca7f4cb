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
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Base for a menu layout; one background is built per instance and every view that createView
 * produces starts from it.
 */
public abstract class GuiMenu {

    public final GuiMenuView background;
    public final String title;
    protected final InventoryTracker provider;
    public final JavaPlugin plugin;
    protected final MetadataHolder settings = new MetadataHolder() { };
    public final MenuLocks menuLocks = new MenuLocks();
    /**
     * Players with a view of this menu open. The wrapper synchronizes single calls only.
     */
    private final List<UUID> viewers = Collections.synchronizedList(new ArrayList<>());

    public GuiMenu(int rows, String title, InventoryTracker provider, int refreshTicks) {
        // Each row is 9 slots, so 6 rows give 54. The handlers are bound to this instance and
        // reach every view through the background.
        this.background = provider.createGui(9 * rows, title, this)
                .setClickHandler(this::handleClick)
                .setCloseHandler(this::handleClose)
                .setOpenAction(this::onOpen, refreshTicks);
        this.title = title;
        this.provider = provider;
        this.plugin = provider.getPlugin();
        provider.addMenu(this);
    }

    public GuiMenu(int rows, String title, InventoryTracker provider) {
        // A refresh interval of -1 disables refreshing, since startRefresh returns early for
        // negative ticks.
        this(rows, title, provider, -1);
    }

    public MetadataHolder getSettings() {
        return this.settings;
    }

    public List<UUID> getViewers() {
        return this.viewers;
    }

    public void setItem(int slot, ItemStack item) {
        this.background.setItem(slot, item);
    }

    public void addItem(ItemStack item) {
        this.background.setItems(item);
    }

    public GuiMenuView open(Player player) {
        return this.open(player, null, null);
    }

    public GuiMenuView open(Player player, Consumer<Inventory> callback) {
        return this.open(player, callback, null);
    }

    /**
     * A new view is created on every open; callback and replacedText may both be null. Menus that
     * build their view later return null.
     */
    public GuiMenuView open(Player player, Consumer<Inventory> callback, Function<String, String> replacedText) {
        GuiMenuView holder = this.createView(replacedText);
        holder.open(player, callback);
        return holder;
    }

    public GuiMenuView createView() {
        return this.createView(null);
    }

    public GuiMenuView createView(Function<String, String> replacedText) {
        return this.provider.createGui(this.background, replacedText, this);
    }

    /**
     * Handles a click in one of the views; true cancels the click.
     */
    public abstract boolean handleClick(InventoryClickEvent e, GuiMenuView menu);
    public void onOpen(GuiMenuView menu, Player p) {}
    /**
     * The default close handler returns false: the view is not put back on screen.
     */
    public boolean handleClose(InventoryCloseEvent e, GuiMenuView menu) {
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
