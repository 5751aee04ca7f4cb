// Stand-in for the Bukkit/Paper API: org.bukkit.Server, the members plug-ins and the host call.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.help.HelpMap;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();

    String getVersion();

    String getBukkitVersion();

    /** The folder where plug-in updates wait for the next start (plugins/update). */
    File getUpdateFolderFile();

    boolean getOnlineMode();

    Logger getLogger();

    boolean isPrimaryThread();

    Collection<? extends Player> getOnlinePlayers();

    /** Exact name first (any case), then the online player whose name starts with it. */
    Player getPlayer(String name);

    Player getPlayerExact(String name);

    Player getPlayer(UUID id);

    OfflinePlayer getOfflinePlayer(UUID id);

    OfflinePlayer getOfflinePlayer(String name);

    int broadcastMessage(String message);

    World getWorld(String name);

    List<World> getWorlds();

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    BukkitScheduler getScheduler();

    GlobalRegionScheduler getGlobalRegionScheduler();

    AsyncScheduler getAsyncScheduler();

    RegionScheduler getRegionScheduler();

    ConsoleCommandSender getConsoleSender();

    CommandMap getCommandMap();

    HelpMap getHelpMap();

    PluginCommand getPluginCommand(String name);

    /** Runs a command line (without the slash); an unknown command tells the sender so. */
    boolean dispatchCommand(CommandSender sender, String commandLine);

    ItemFactory getItemFactory();

    Inventory createInventory(InventoryHolder owner, int size, String title);

    Inventory createInventory(InventoryHolder owner, InventoryType type);

    Inventory createInventory(InventoryHolder owner, InventoryType type, String title);
}
