// Stand-in for the server's online player (Player): messages print as `[NAME] text`, colours stripped.
package com.obsavex.stubs.consolehost;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachmentInfo;

final class HostPlayer implements Player {
    private final HostServer server;
    final PlayerData data;
    private volatile boolean valid = true;
    private volatile String displayName;
    private final HostView craftingView;
    private volatile HostView openView;
    private ItemStack cursor;
    /**
     * Health lives on this object, not in PlayerData, so each new HostPlayer starts at 20, while
     * the server saves health with the player's data.
     */
    private volatile double health = 20;
    /** The command labels last sent to the player (see HostServer.sendCommands). */
    volatile List<String> sentCommands = List.of();
    private final EntityScheduler scheduler;
    private final Player.Spigot spigot = new Player.Spigot() {
        @Override
        public void sendMessage(BaseComponent component) {
            HostPlayer.this.sendMessage(BaseComponent.toLegacyText(component));
        }

        @Override
        public void sendMessage(BaseComponent... components) {
            HostPlayer.this.sendMessage(BaseComponent.toLegacyText(components));
        }

        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String text = BaseComponent.toLegacyText(components);
            if (position == ChatMessageType.ACTION_BAR) {
                if (valid) server.out.println("[" + getName() + "] (action bar) " + HostOutput.plain(text));
            } else {
                HostPlayer.this.sendMessage(text);
            }
        }
    };

    HostPlayer(HostServer server, PlayerData data) {
        this.server = server;
        this.data = data;
        this.displayName = data.name;
        this.craftingView = new HostView(this, new HostInventory(InventoryType.CRAFTING, 5, "Crafting", this));
        this.scheduler = server.scheduler.forEntity(this);
    }

    void invalidate() {
        valid = false;
    }

    // ---- sender -------------------------------------------------------------------------------

    @Override
    public void sendMessage(String message) {
        if (message == null || !valid) return;
        for (String line : message.split("\r?\n", -1)) {
            server.out.println("[" + getName() + "] " + HostOutput.plain(line));
        }
    }

    @Override
    public void sendMessage(String... messages) {
        for (String message : messages) sendMessage(message);
    }

    @Override
    public String getName() {
        return data.name;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public Player.Spigot spigot() {
        return spigot;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name == null ? data.name : name;
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    @Override
    public void updateInventory() {
        // Nothing to resend: the host reads inventories directly.
    }

    @Override
    public void sendBlockChange(Location location, BlockData block) {
        // Nothing to show: the host draws no blocks.
    }

    @Override
    public void sendBlockChange(Location location, Material material, byte data) {
        // Nothing to show: the host draws no blocks.
    }

    /** Prints `[NAME] (sign at X Y Z) LINE | LINE | …`, colours stripped. */
    @Override
    public void sendSignChange(Location location, String[] lines) {
        if (!valid) return;
        // Any number of lines is printed here, while Bukkit's sendSignChange refuses an array of
        // fewer than four lines.
        StringJoiner text = new StringJoiner(" | ");
        for (String line : lines) text.add(HostOutput.plain(line == null ? "" : line));
        server.out.println("[" + getName() + "] (sign at " + location.getBlockX() + " " + location.getBlockY() + " "
                + location.getBlockZ() + ") " + text);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        playSound(location, sound.name(), volume, pitch);
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        if (valid) server.out.println("[" + getName() + "] (sound) " + sound + " " + volume + " " + pitch);
    }

    // ---- permissions ----------------------------------------------------------------------------

    @Override
    public boolean isPermissionSet(String name) {
        return server.isPermissionSet(data, name);
    }

    @Override
    public boolean hasPermission(String name) {
        return server.hasPermission(data, name);
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return server.effectivePermissions(this, data);
    }

    @Override
    public void recalculatePermissions() {
        // Nothing is cached: hasPermission reads the player's data each time.
    }

    @Override
    public boolean isOp() {
        return data.op;
    }

    @Override
    public void setOp(boolean value) {
        data.op = value;
    }

    // ---- entity ---------------------------------------------------------------------------------

    @Override
    public UUID getUniqueId() {
        return data.uuid;
    }

    @Override
    public Location getLocation() {
        return data.location.clone();
    }

    @Override
    public World getWorld() {
        return data.location.getWorld();
    }

    @Override
    public boolean teleport(Location location) {
        return teleport(location, TeleportCause.PLUGIN);
    }

    /** Fires PlayerTeleportEvent; false if it was cancelled or the player is gone. */
    @Override
    public boolean teleport(Location location, TeleportCause cause) {
        // A null target gives false here, where Bukkit rejects it with an
        // IllegalArgumentException.
        if (!valid || location == null) return false;
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), location.clone(), cause);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) return false;
        data.location = event.getTo().clone();
        return true;
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location location) {
        return teleportAsync(location, TeleportCause.PLUGIN);
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location location, TeleportCause cause) {
        // The returned future is already complete and holds the result of the synchronous
        // teleport, while on Paper it may complete later, once the target chunk is loaded.
        return CompletableFuture.completedFuture(teleport(location, cause));
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public EntityScheduler getScheduler() {
        return scheduler;
    }

    // ---- offline player -------------------------------------------------------------------------

    @Override
    public boolean isOnline() {
        return valid;
    }

    @Override
    public Player getPlayer() {
        return valid ? this : null;
    }

    @Override
    public boolean hasPlayedBefore() {
        return data.playedBefore;
    }

    @Override
    public GameMode getGameMode() {
        return data.gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        // Only the field changes and no PlayerGameModeChangeEvent is fired, unlike Bukkit, where
        // listeners can cancel the change.
        data.gameMode = Objects.requireNonNull(mode, "mode");
    }

    @Override
    public boolean isSleeping() {
        // A fixed false in this stub, while Bukkit reports whether the player is actually in a
        // bed.
        return false;
    }

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public void setHealth(double health) {
        // Any value is taken as it is, while Bukkit throws IllegalArgumentException outside 0 to
        // the maximum health, and setting 0 there kills the player.
        this.health = health;
    }

    @Override
    public void damage(double amount) {
        // Plain subtraction clamped at 0, so 20 minus 25 gives 0; no damage event fires and armour
        // reduces nothing, unlike Bukkit's damage.
        health = Math.max(0, health - amount);
    }

    // ---- inventories ----------------------------------------------------------------------------

    @Override
    public PlayerInventory getInventory() {
        return data.inventory;
    }

    @Override
    public ItemStack getItemInHand() {
        return data.inventory.getItemInMainHand();
    }

    @Override
    public void setItemInHand(ItemStack item) {
        data.inventory.setItemInMainHand(item);
    }

    @Override
    public synchronized ItemStack getItemOnCursor() {
        return cursor != null ? cursor : new ItemStack(Material.AIR, 0);
    }

    @Override
    public synchronized void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    /** Null when no menu is open (getOpenInventory then gives the player's own view). */
    HostView openMenu() {
        return openView;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        if (!valid) return null;
        if (openView != null) closeInventory();
        HostView view = new HostView(this, inventory);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return null;
        if (openView != null) closeInventory();
        openView = view;
        if (inventory instanceof HostInventory host) {
            synchronized (host) {
                host.viewers.add(this);
            }
        }
        return view;
    }

    /** The view counts as closed while InventoryCloseEvent runs, so listeners may open another one. */
    @Override
    public void closeInventory() {
        HostView view = openView;
        if (view == null) return;
        openView = null;
        if (view.getTopInventory() instanceof HostInventory host) {
            synchronized (host) {
                host.viewers.remove(this);
            }
        }
        ItemStack held;
        synchronized (this) {
            held = cursor;
            cursor = null;
        }
        // Any part of the cursor item that does not fit in the inventory is kept nowhere here,
        // while the server drops it in the world at the player.
        if (held != null) data.inventory.addItem(held);
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
    }

    @Override
    public InventoryView getOpenInventory() {
        HostView view = openView;
        return view != null ? view : craftingView;
    }

    /** Fires InventoryClickEvent; if nothing cancelled it or changed the view, does the plain move. */
    void click(int rawSlot, ClickType click) {
        InventoryView view = getOpenInventory();
        if (rawSlot < 0 || rawSlot >= view.countSlots()) {
            throw new IllegalArgumentException("slot " + rawSlot + " is outside the open view (0-" + (view.countSlots() - 1) + ")");
        }
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, click);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || getOpenInventory() != view) return;
        Inventory inventory = view.getInventory(rawSlot);
        int slot = view.convertSlot(rawSlot);
        ItemStack current = inventory.getItem(slot);
        synchronized (this) {
            switch (click) {
                case SHIFT_LEFT, SHIFT_RIGHT -> {
                    if (current == null) return;
                    Inventory other = inventory == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
                    HashMap<Integer, ItemStack> left = other.addItem(current.clone());
                    inventory.setItem(slot, left.get(0));
                }
                case LEFT -> {
                    if (cursor == null) {
                        if (current == null) return;
                        cursor = current.clone();
                        inventory.setItem(slot, null);
                    } else if (current == null) {
                        inventory.setItem(slot, cursor);
                        cursor = null;
                    } else if (current.isSimilar(cursor)) {
                        int moved = Math.max(0, Math.min(cursor.getAmount(), current.getMaxStackSize() - current.getAmount()));
                        current.setAmount(current.getAmount() + moved);
                        cursor.setAmount(cursor.getAmount() - moved);
                        if (cursor.getAmount() <= 0) cursor = null;
                    } else {
                        ItemStack held = cursor;
                        cursor = current.clone();
                        inventory.setItem(slot, held);
                    }
                }
                case RIGHT -> {
                    if (cursor == null) {
                        if (current == null) return;
                        int taken = (current.getAmount() + 1) / 2;
                        cursor = current.clone();
                        cursor.setAmount(taken);
                        current.setAmount(current.getAmount() - taken);
                        if (current.getAmount() <= 0) inventory.setItem(slot, null);
                    } else if (current == null || current.isSimilar(cursor)) {
                        if (current == null) {
                            ItemStack one = cursor.clone();
                            one.setAmount(1);
                            inventory.setItem(slot, one);
                        } else if (current.getAmount() < current.getMaxStackSize()) {
                            current.setAmount(current.getAmount() + 1);
                        } else {
                            return;
                        }
                        cursor.setAmount(cursor.getAmount() - 1);
                        if (cursor.getAmount() <= 0) cursor = null;
                    } else {
                        ItemStack held = cursor;
                        cursor = current.clone();
                        inventory.setItem(slot, held);
                    }
                }
                default -> {
                    // Other clicks move nothing.
                }
            }
        }
    }

    synchronized ItemStack cursorOrNull() {
        return cursor;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Player other && data.uuid.equals(other.getUniqueId());
    }

    @Override
    public int hashCode() {
        return data.uuid.hashCode();
    }

    @Override
    public String toString() {
        return "HostPlayer{name=" + data.name + "}";
    }
}
