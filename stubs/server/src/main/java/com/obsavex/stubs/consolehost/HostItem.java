// Stand-in for the server's dropped items (Item): a stack at a location; nothing picks it up or despawns it.
package com.obsavex.stubs.consolehost;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachmentInfo;

final class HostItem implements Item {
    private final HostServer server;
    private final UUID uuid;
    private final ItemStack stack;
    private final EntityScheduler scheduler;
    private Location location;

    HostItem(HostServer server, int number, Location location, ItemStack stack) {
        this.server = server;
        // The id depends only on the number, so two items built with the same number share one id;
        // on the server each entity gets a random id.
        this.uuid = UUID.nameUUIDFromBytes(("Item:" + number).getBytes(StandardCharsets.UTF_8));
        this.location = location.clone();
        this.stack = stack.clone();
        this.scheduler = server.scheduler.forEntity(this);
    }

    @Override
    public ItemStack getItemStack() {
        return stack.clone();
    }

    // ---- entity ---------------------------------------------------------------------------------

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean teleport(Location location) {
        return teleport(location, TeleportCause.PLUGIN);
    }

    @Override
    public boolean teleport(Location location, TeleportCause cause) {
        if (location == null) return false;
        this.location = location.clone();
        return true;
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location location) {
        return CompletableFuture.completedFuture(teleport(location));
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location location, TeleportCause cause) {
        return CompletableFuture.completedFuture(teleport(location, cause));
    }

    @Override
    public boolean isValid() {
        // Always true, since nothing here removes the item; on the server an item that has
        // despawned or been picked up reports false.
        return true;
    }

    @Override
    public EntityScheduler getScheduler() {
        return scheduler;
    }

    // ---- sender and permissions: an item hears nothing and is never op ----------------------------

    @Override
    public void sendMessage(String message) {
    }

    @Override
    public void sendMessage(String... messages) {
    }

    @Override
    public String getName() {
        return "Item";
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public Spigot spigot() {
        return new Spigot();
    }

    @Override
    public boolean isPermissionSet(String name) {
        return false;
    }

    @Override
    public boolean hasPermission(String name) {
        Permission permission = server.getPluginManager().getPermission(name);
        return permission != null && permission.getDefault().getValue(false);
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return Set.of();
    }

    @Override
    public void recalculatePermissions() {
        // Nothing is cached.
    }

    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change operator status of an entity");
    }

    @Override
    public String toString() {
        return "HostItem{" + ConsoleHost.describe(stack) + "}";
    }
}
