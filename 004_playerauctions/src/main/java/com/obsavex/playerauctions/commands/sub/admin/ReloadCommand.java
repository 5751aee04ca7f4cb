/*
 * Rebuilds the plugin in place when an admin reloads it. The current command registry is captured
 * first, then sub-commands under the parent are removed and tracked menus are closed on a
 * scheduled task. Listeners are unregistered and the scheduler executors are reset. In the
 * callback given to LangConfig.run, a scheduled task hops to an async task that builds a fresh
 * AuctionPlugin, reloads expansions, runs setup and load, and moves the kept sub-commands onto the
 * new registry.
 */
package com.obsavex.playerauctions.commands.sub.admin;

import com.obsavex.playerauctions.PlayerAuctions;
import com.obsavex.playerauctions.api.auction.command.ACommand;
import com.obsavex.playerauctions.api.auction.command.CommandRegistry;
import com.obsavex.playerauctions.api.scheduler.PluginScheduler;
import com.obsavex.playerauctions.command.CommandRegistryKeys;
import com.obsavex.playerauctions.core.AuctionPlugin;
import com.obsavex.playerauctions.lib.command.api.CommandContext;
import com.obsavex.playerauctions.lib.command.api.base.SubCommand;
import com.obsavex.playerauctions.menu.InventoryTracker;
import com.obsavex.playerauctions.utils.ItemUtils;
import com.obsavex.playerauctions.utils.LangConfig;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class ReloadCommand extends SubCommand {

    private final AuctionPlugin plugin = AuctionPlugin.getImplementation();

    public ReloadCommand() {
        super("reload");
        this.setPermissions(new String[]{"pa.admin.reload"});
        this.setParentCommand(CommandRegistryKeys.getMainCommandName());
    }

    @Override
    public void execute(CommandContext context) {
        CommandSender sender = context.getSender();
        ItemUtils.sendMessage(sender, LangConfig.getMessage(LangConfig.getLang(sender), "lang.reloading"));
        // Captured before anything is torn down, so the callback reads the sub-commands registered
        // on this old instance, not on newPlugin.
        CommandRegistry commandRegistry = this.plugin.getCommandRegistry();
        this.plugin.getCommandManager().removeCommands(this.getParent());
        // Only inventories the GUI tracker recognises are closed, so other open inventories stay
        // untouched; the loop runs as a task through the plugin scheduler's runTask.
        this.plugin.getPlugin().getPluginScheduler().runTask(() -> {
            InventoryTracker tracker = this.plugin.getGuiHandler().getTracker();
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (tracker.isTracked(tracker.getTopInventory(player))) player.closeInventory();
            }
        });
        // Old listeners are unregistered before newPlugin.setup registers new ones, so events are not
        // handled twice after the reload.
        HandlerList.unregisterAll(super.plugin);
        PluginScheduler.setExecutors();
        new LangConfig(this.plugin.getPlugin()).run(false, () -> this.plugin.getPlugin().getPluginScheduler().runTask(() -> this.plugin.getPlugin().getPluginScheduler().runTaskAsync(task -> {
            // Instances of anonymous classes are filtered out, so only sub-commands with a named
            // class are carried over to the new registry.
            List < ACommand > subCommands = commandRegistry.getCommands().stream().filter(command -> !command.getClass().isAnonymousClass()).collect(Collectors.toList());
            AuctionPlugin newPlugin = new AuctionPlugin(this.plugin.getPlugin());

            // Expansions are reloaded through the old instance's expansion registry before
            // newPlugin.setup and load run.
            this.plugin.getExpansionRegistry().reloadExpansions();
            newPlugin.setup();
            newPlugin.load();

            ItemUtils.sendMessage(sender, LangConfig.getMessage(LangConfig.getLang(sender), "lang.reloaded"));
            // While converting, the reload message is still sent but no commands are
            // registered on the new registry.
            if (PlayerAuctions.converting) return;
            // Starting the expire timer is skipped as well while converting; on the normal path it
            // starts before the kept sub-commands are re-added.
            newPlugin.startExpireTimer();
            subCommands.forEach(newPlugin.getCommandRegistry()::addSubCommand);
        })));
    }
}
