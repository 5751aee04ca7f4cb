/*
 * Reloads the plugin in stages: it closes open auction menus, unregisters every listener, reloads
 * config, shuts down the current manager, and builds a new manager off the main thread. Each stage
 * starts from the callback of the one before, so the callbacks, not statement order, set the
 * sequence. Sub commands and integrated expansions from the old registries are handed to the new
 * manager.
 */
package com.obsavex.playerauctions.commands.admin;

import com.obsavex.playerauctions.AuctionPlugin;
import com.obsavex.playerauctions.api.auction.command.ACommand;
import com.obsavex.playerauctions.api.auction.command.CommandRegistry;
import com.obsavex.playerauctions.api.expansion.Expansion;
import com.obsavex.playerauctions.commands.PluginConfig;
import com.obsavex.playerauctions.framework.command.core.CommandContext;
import com.obsavex.playerauctions.framework.command.core.base.Command;
import com.obsavex.playerauctions.framework.command.core.base.CommandEntry;
import com.obsavex.playerauctions.manager.AuctionManager;
import com.obsavex.playerauctions.menu.base.holder.AuctionGuiHolder;
import com.obsavex.playerauctions.utils.ChatUtils;
import com.obsavex.playerauctions.utils.ConfigManager;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

public class ReloadCommand extends Command {

    private final AuctionManager auctionManager = AuctionManager.getInstance();

    public ReloadCommand() {
        super("reload");
        setPermissions(new String[]{"pa.admin.reload"});
        setCommandOptions(PluginConfig.getCommandOptions());
    }

    @Override
    public void execute(CommandContext c) {
        CommandSender sender = c.getSender();

        // Captured now so its commands can still be read after the old manager has shut down.
        CommandRegistry commandRegistry = this.auctionManager.getCommandRegistry();

        // Only this command's own entry is removed from the command manager here.
        this.auctionManager.getCommandManager().unregister(
                new CommandEntry[]{this.getEntry()});

        // runTask defers the closing to the next main-thread tick.
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                InventoryView openInventory = player.getOpenInventory();
                if (openInventory.getTopInventory().getHolder() instanceof AuctionGuiHolder) {
                    openInventory.close();
                }
            }
        });

        HandlerList.unregisterAll(plugin);
        new ConfigManager((AuctionPlugin) plugin).load(false, () -> {
            this.auctionManager.shutdown(() -> {
                ChatUtils.sendMessage(sender, ConfigManager.getString(ConfigManager.getLanguageConfig(), "lang.reloaded"));


                // 20 ticks is one second at the normal server rate. Both lists are read before
                // shutdownExpansions is called.
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    List<ACommand> commandRegistryList = commandRegistry.getCommands();
                    List<Expansion> expansions = this.auctionManager.getExpansionRegistry().getExpansions();
                    this.auctionManager.getExpansionRegistry().shutdownExpansions();
                    // Start a fresh manager and hand over the commands and integrated expansions
                    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                        AuctionManager manager = new AuctionManager((AuctionPlugin) plugin);
                        // If the plugin started disabling in the meantime, the new manager is
                        // created but never set up, loaded or started.
                        if (AuctionPlugin.disabling) return;
                        manager.setup();
                        manager.load();
                        manager.start();
                        commandRegistryList.forEach(manager.getCommandRegistry()::addSubCommand);

                        // Only expansions flagged integrated are registered with the new manager.
                        expansions.stream().filter(val -> val.integrated).forEach(manager.getExpansionRegistry()::registerExpansion);
                    });
                }, 20L);
            });
        });
    }
}
