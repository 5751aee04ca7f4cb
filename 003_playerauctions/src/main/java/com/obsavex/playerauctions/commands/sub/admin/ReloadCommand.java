/*
 * Reloads the plugin in place: it unregisters its own command, closes open plugin menus, drops
 * every plugin listener, resets scheduled tasks and reloads the config and manager. Each later
 * step runs inside the callback of the one before, so the sender is told of the reload before the
 * rebuild. Twenty ticks later the current sub-commands and expansions are read, expansions are
 * shut down, and a new AuctionManager is set up, loaded and enabled before those sub-commands and
 * the integrated expansions are handed to it.
 */
package com.obsavex.playerauctions.commands.sub.admin;

import com.obsavex.playerauctions.AuctionPlugin;
import com.obsavex.playerauctions.api.auction.command.ACommand;
import com.obsavex.playerauctions.api.auction.command.CommandRegistry;
import com.obsavex.playerauctions.api.expansion.Expansion;
import com.obsavex.playerauctions.commands.Config;
import com.obsavex.playerauctions.gui.framework.menu.MenuResult;
import com.obsavex.playerauctions.lib.command.core.CommandArgs;
import com.obsavex.playerauctions.lib.command.core.base.CommandBase;
import com.obsavex.playerauctions.lib.command.core.base.CommandTask;
import com.obsavex.playerauctions.expansion.AuctionManager;
import com.obsavex.playerauctions.scheduler.TaskScheduler;
import com.obsavex.playerauctions.utils.Log;
import com.obsavex.playerauctions.utils.PluginConfig;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

/**
 * Admin command for reloading all the configs and related things
 * from the plugin without a server restart.
 */
public class ReloadCommand extends CommandBase {

    private final AuctionManager plugin;

    public ReloadCommand() {
        super("reload");
        this.plugin = AuctionManager.getInstance();
        this.setPermission(new String[]{"pa.admin.reload"});
        this.setDoNotRegister(Config.getDoNotRegister());
    }

    @Override
    public void execute(CommandArgs args) {
        final CommandSender sender = args.getSender();
        final CommandRegistry registry = this.plugin.getCommandRegistry();
        // Its own command task is unregistered here; the sub-command list is re-added to the new
        // manager's registry later.
        this.plugin.getCommandManager().unregister(new CommandTask[] { this.asTask() });
        // Closing runs on the main thread through the scheduler; only views whose top inventory is
        // held by a MenuResult are closed.
        this.plugin.getPlugin().getScheduler().runSync(() -> {
            for (final Player player : Bukkit.getOnlinePlayers()) {
                final InventoryView inventoryView = player.getOpenInventory();
                if (!(inventoryView.getTopInventory().getHolder() instanceof MenuResult)) continue;
                inventoryView.close();
            }
        });
        // Removes every event listener registered under the plugin instance before the rebuilt
        // manager is enabled.
        HandlerList.unregisterAll(this.pluginInstance);

        // Resets the task scheduler before the config reload starts.
        TaskScheduler.reset();
        new PluginConfig(this.plugin.getPlugin()).load(false, () -> this.plugin.reload(() -> {
            Log.send(sender, PluginConfig.getString(PluginConfig
                .getLanguageConfig(sender), "lang.reloaded"));

            //reload the commands and expansions 20 ticks later
            this.plugin.getPlugin().getScheduler().runLater((task) -> {
                // Both lists are read before shutdownExpansions runs and are then passed to the
                // new manager.
                final List<ACommand> subCommands = registry.getCommands();
                final List<Expansion> expansions = this.plugin.getExpansionRegistry().getExpansions();
                this.plugin.getExpansionRegistry().shutdownExpansions();

                this.plugin.getPlugin().getScheduler().runTask((t) -> {
                    // The new manager is built inside a scheduled task, and the rebuild stops if
                    // the plugin is flagged disabled by then.
                    final AuctionManager plugin = new AuctionManager(this.plugin.getPlugin());
                    if (AuctionPlugin.disabled) return;
                    plugin.setup();
                    plugin.load();
                    plugin.enable();
                    // Sub-commands are re-added one by one to the new registry; only expansions
                    // marked integrated are registered again.
                    subCommands.forEach(plugin.getCommandRegistry()::addSubCommand);
                    expansions.stream()
                        .filter(expansion -> expansion.integrated)
                        .forEach(plugin.getExpansionRegistry()::registerExpansion);
                });
            }, 20L);
        }));
    }
}
