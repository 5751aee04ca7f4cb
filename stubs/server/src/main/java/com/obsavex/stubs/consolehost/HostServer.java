// Stand-in for the server itself (Server): players, permissions, commands, inventories, one world, all in memory.
package com.obsavex.stubs.consolehost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.help.HelpMap;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.permissions.Permissible;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

final class HostServer implements Server {
    final HostOutput out;
    final File pluginsFolder;
    final HostLogger logger;
    final HostScheduler scheduler;
    final HostPluginManager pluginManager;
    private final SimpleCommandMap commandMap;
    private final HostHelpMap helpMap = new HostHelpMap();
    private final HostConsole console;
    private final HostItemFactory itemFactory = new HostItemFactory();
    private final HostServicesManager servicesManager = new HostServicesManager();
    private final HostWorld world = new HostWorld(this, "world");
    /** Saved data by lower-case name and by UUID; online players in join order. Guarded by `players`. */
    private final Map<String, PlayerData> byName = new LinkedHashMap<>();
    private final Map<UUID, PlayerData> byId = new LinkedHashMap<>();
    private final Map<String, HostPlayer> players = new LinkedHashMap<>();
    volatile Thread mainThread;

    HostServer(HostOutput out, File pluginsFolder) {
        this.out = out;
        this.pluginsFolder = pluginsFolder;
        this.logger = new HostLogger(out);
        this.scheduler = new HostScheduler(this);
        this.commandMap = new SimpleCommandMap(this);
        this.console = new HostConsole(this);
        this.pluginManager = new HostPluginManager(this);
        ConfigurationSerialization.registerClass(HostItemMeta.class, HostItemMeta.ALIAS);
    }

    // ---- players ------------------------------------------------------------------------------------

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    PlayerData data(String name, boolean create) {
        synchronized (players) {
            PlayerData data = byName.get(name.toLowerCase(Locale.ROOT));
            if (data == null && create) {
                data = new PlayerData(name, offlineUuid(name), world.getSpawnLocation());
                byName.put(name.toLowerCase(Locale.ROOT), data);
                byId.put(data.uuid, data);
            }
            return data;
        }
    }

    HostPlayer online(String name) {
        synchronized (players) {
            return players.get(name.toLowerCase(Locale.ROOT));
        }
    }

    /** `join NAME`: fires PlayerJoinEvent and sends its message to everyone online. */
    HostPlayer join(String name) {
        if (!name.matches("[A-Za-z0-9_]{1,16}")) throw new IllegalArgumentException("invalid player name: " + name);
        PlayerData data = data(name, true);
        HostPlayer player;
        synchronized (players) {
            if (data.online != null) throw new IllegalArgumentException(data.name + " is already online");
            player = new HostPlayer(this, data);
            data.online = player;
            players.put(data.name.toLowerCase(Locale.ROOT), player);
        }
        PlayerJoinEvent event = new PlayerJoinEvent(player, "\u00A7e" + data.name + " joined the game");
        pluginManager.callEvent(event);
        String message = event.getJoinMessage();
        if (message != null && !message.isEmpty()) {
            for (Player online : getOnlinePlayers()) online.sendMessage(message);
        }
        sendCommands(player);
        return player;
    }

    /** Sends every online player its command list again (CraftServer.syncCommands; plug-ins call it by reflection). */
    void syncCommands() {
        for (Player player : getOnlinePlayers()) sendCommands((HostPlayer) player);
    }

    /**
     * The labels the player may use (its permission allows), sorted, less those that PlayerCommandSendEvent
     * listeners removed; the player keeps them (the `commands NAME` line prints them).
     */
    void sendCommands(HostPlayer player) {
        Set<String> labels = new TreeSet<>();
        for (Map.Entry<String, Command> entry : new ArrayList<>(commandMap.getKnownCommands().entrySet())) {
            if (entry.getValue().testPermissionSilent(player)) labels.add(entry.getKey());
        }
        pluginManager.callEvent(new PlayerCommandSendEvent(player, labels));
        player.sentCommands = List.copyOf(labels);
    }

    /** `quit NAME`: closes the open menu, fires PlayerQuitEvent, then tells the others. */
    void quit(HostPlayer player) {
        player.closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(player, "\u00A7e" + player.getName() + " left the game");
        pluginManager.callEvent(event);
        synchronized (players) {
            players.remove(player.getName().toLowerCase(Locale.ROOT));
            player.data.online = null;
            player.data.playedBefore = true;
        }
        player.invalidate();
        String message = event.getQuitMessage();
        if (message != null && !message.isEmpty()) {
            for (Player online : getOnlinePlayers()) online.sendMessage(message);
        }
    }

    /** `NAME TEXT`: AsyncPlayerChatEvent off the main thread; unless cancelled, everyone gets the formatted line. */
    void chat(HostPlayer player, String message) {
        Set<Player> recipients = new LinkedHashSet<>(getOnlinePlayers());
        scheduler.runHostAsync(() -> {
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, message, recipients);
            pluginManager.callEvent(event);
            if (event.isCancelled()) return;
            String line = String.format(event.getFormat(), event.getPlayer().getDisplayName(), event.getMessage());
            for (Player recipient : event.getRecipients()) recipient.sendMessage(line);
        });
    }

    /** `NAME /COMMAND ARGS`: PlayerCommandPreprocessEvent, then the command unless cancelled. */
    void playerCommand(HostPlayer player, String message) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message);
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        String line = event.getMessage();
        runCommand(event.getPlayer(), line.startsWith("/") ? line.substring(1) : line);
    }

    /** Like a client or the console typing it: a command that throws is logged and the sender told. */
    void runCommand(CommandSender sender, String commandLine) {
        try {
            dispatchCommand(sender, commandLine);
        } catch (CommandException ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex.getCause() != null ? ex.getCause() : ex);
            sender.sendMessage("\u00A7cAn internal error occurred while attempting to perform this command");
        }
    }

    // ---- permissions ------------------------------------------------------------------------------

    boolean isPermissionSet(PlayerData data, String node) {
        synchronized (data) {
            return data.permissions.containsKey(node.toLowerCase(Locale.ROOT));
        }
    }

    /** An explicit value, else the registered default, else op-only. */
    boolean hasPermission(PlayerData data, String node) {
        String key = node.toLowerCase(Locale.ROOT);
        synchronized (data) {
            Boolean explicit = data.permissions.get(key);
            if (explicit != null) return explicit;
        }
        // A permission's children are never consulted, so granting a parent node grants none of
        // its children here, unlike Bukkit's permissible base, which expands each permission's
        // children.
        Permission permission = pluginManager.getPermission(key);
        return (permission != null ? permission.getDefault() : PermissionDefault.OP).getValue(data.op);
    }

    void setPermission(PlayerData data, String node, Boolean value) {
        synchronized (data) {
            if (value == null) {
                data.permissions.remove(node.toLowerCase(Locale.ROOT));
            } else {
                data.permissions.put(node.toLowerCase(Locale.ROOT), value);
            }
        }
    }

    /** Explicit nodes, then registered nodes that the defaults grant. */
    Set<PermissionAttachmentInfo> effectivePermissions(Permissible holder, PlayerData data) {
        Set<PermissionAttachmentInfo> result = new LinkedHashSet<>();
        Map<String, Boolean> explicit;
        synchronized (data) {
            explicit = new LinkedHashMap<>(data.permissions);
        }
        for (Map.Entry<String, Boolean> entry : explicit.entrySet()) {
            result.add(new PermissionAttachmentInfo(holder, entry.getKey(), entry.getValue()));
        }
        // Children of these permissions are not added, whereas Bukkit's effective permissions
        // include the children of each granted permission.
        for (Permission permission : pluginManager.permissions()) {
            if (!explicit.containsKey(permission.getName()) && permission.getDefault().getValue(data.op)) {
                result.add(new PermissionAttachmentInfo(holder, permission.getName(), true));
            }
        }
        return result;
    }

    // ---- Server -----------------------------------------------------------------------------------

    @Override
    public String getName() {
        return "ConsoleHost";
    }

    @Override
    public String getVersion() {
        return "ConsoleHost (MC: 1.21.1)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.21.1-R0.1-SNAPSHOT";
    }

    /** The host checks no accounts. */
    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public File getUpdateFolderFile() {
        return new File(pluginsFolder, "update");
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            return List.copyOf(players.values());
        }
    }

    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String prefix = name.toLowerCase(Locale.ROOT);
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (Player player : getOnlinePlayers()) {
            String candidate = player.getName().toLowerCase(Locale.ROOT);
            if (candidate.startsWith(prefix) && candidate.length() - prefix.length() < delta) {
                found = player;
                delta = candidate.length() - prefix.length();
            }
        }
        return found;
    }

    @Override
    public Player getPlayerExact(String name) {
        return online(name);
    }

    @Override
    public Player getPlayer(UUID id) {
        synchronized (players) {
            PlayerData data = byId.get(id);
            return data == null ? null : data.online;
        }
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        PlayerData data;
        synchronized (players) {
            data = byId.get(id);
        }
        if (data == null) return new HostOfflinePlayer(new PlayerData(null, id, world.getSpawnLocation()));
        HostPlayer online = data.online;
        return online != null ? online : new HostOfflinePlayer(data);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        PlayerData data = data(name, true);
        HostPlayer online = data.online;
        return online != null ? online : new HostOfflinePlayer(data);
    }

    /** To every online player and the console. */
    @Override
    public int broadcastMessage(String message) {
        // Every online player and the console get the message whatever their permissions, and the
        // count is just the players plus one; Bukkit sends it only to those subscribed to the
        // users' broadcast permission and counts those.
        Collection<? extends Player> online = getOnlinePlayers();
        for (Player player : online) player.sendMessage(message);
        console.sendMessage(message);
        return online.size() + 1;
    }

    @Override
    public World getWorld(String name) {
        // The name must match exactly, case included, while CraftServer looks worlds up by their
        // lower-cased name.
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public List<World> getWorlds() {
        return List.of(world);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return scheduler.global;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return scheduler.async;
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        return scheduler.region;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public CommandMap getCommandMap() {
        return commandMap;
    }

    @Override
    public HelpMap getHelpMap() {
        return helpMap;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        Command command = commandMap.getCommand(name);
        return command instanceof PluginCommand pluginCommand ? pluginCommand : null;
    }

    /** CommandException (a command that threw) is passed on to the caller. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (commandMap.dispatch(sender, commandLine)) return true;
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    @Override
    public ItemFactory getItemFactory() {
        return itemFactory;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return new HostInventory(InventoryType.CHEST, size, title == null ? InventoryType.CHEST.getDefaultTitle() : title, owner);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, InventoryType type) {
        return createInventory(owner, type, type.getDefaultTitle());
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, InventoryType type, String title) {
        return new HostInventory(type, type.getDefaultSize(), title == null ? type.getDefaultTitle() : title, owner);
    }

    List<PlayerData> knownPlayers() {
        synchronized (players) {
            return new ArrayList<>(byName.values());
        }
    }
}
