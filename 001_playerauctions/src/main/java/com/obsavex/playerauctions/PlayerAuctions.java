/*
 * Plugin entry point that refuses to start without Vault. Otherwise it loads configuration and, in
 * the load callback, builds the auction manager, validates startup, registers the manager and
 * starts the expiry timer, the update check and metrics. onDisable undoes this in order:
 * expansions, manager, scheduled tasks, connection, then commands. The shared
 * DatabaseManager.disabled flag ties the two together: it is set here when Vault is missing,
 * rechecked after the manager is built, and makes onDisable return early.
 */
package com.obsavex.playerauctions;

import com.obsavex.playerauctions.commands.hooks.EconomyHook;
import com.obsavex.playerauctions.core.AuctionManager;
import com.obsavex.playerauctions.core.StartupValidator;
import com.obsavex.playerauctions.utils.AuctionUtils;
import com.obsavex.playerauctions.utils.ConfigUtils;
import com.obsavex.playerauctions.utils.PluginMetrics;
import com.obsavex.playerauctions.utils.update.UpdateNotifier;

import org.bukkit.Bukkit;

public class PlayerAuctions extends DatabaseManager {

    @Override
    public void onEnable() {
        if (!EconomyHook.isVaultPresent()) {
            AuctionUtils.log("Cannot find vault, disabling...");
            // The flag is set before disablePlugin so that onDisable, reached through disabling,
            // returns early and does not shut down a manager that was never created.
            DatabaseManager.disabled = true;
            Bukkit.getServer().getPluginManager().disablePlugin(this);
            return;
        }
        AuctionUtils.log("Vault found, now enabling " + this.getName() + "...");
        new ConfigUtils(this).load(true, () -> {

            AuctionManager auctionManager = new AuctionManager(this);
            // The flag is checked again after the manager is constructed, and if it is set,
            // nothing is initialized, registered or scheduled.
            if (DatabaseManager.disabled) {
                return;
            }
            auctionManager.initialize();

            StartupValidator startupValidator = new StartupValidator(this, auctionManager);
            // Returning here leaves the manager initialized but not registered, with no expiry
            // timer, update check or metrics.
            if (startupValidator.hasFailed()) {
                return;
            }
            auctionManager.register();
            auctionManager.startExpireTimer(); // start expire timer

            // start update checker and bstats
            new UpdateNotifier(Bukkit.getConsoleSender(), this, this.getFile(), 83073, "%prefix% &e" +
                    this.getName() + " v%new%&b is out! You are still running &ev%current%&b!").check();
            PluginMetrics.MetricsInitializer.initialize(this, 8106, metrics -> {
                // The supplier is read each time metrics collects data, so the chart shows the
                // auction count at that moment, not at startup.
                metrics.addCustomChart(new PluginMetrics.SingleLineChart("auction_amount", () -> auctionManager.getPlayerAuctions().size()));
                metrics.addCustomChart(new PluginMetrics.SimplePie("server_database_types", () -> AuctionManager.mysqlEnabled.get() ? "MySQL" : "SQLite"));
            });
        });
    }

    @Override
    public void onDisable() {
        if (DatabaseManager.disabled) return;
        AuctionManager auctionManager = AuctionManager.getInstance();
        auctionManager.getExpansionRegistry().shutdownExpansions();
        auctionManager.shutdown();
        try {
            // Tasks are cancelled before the connection is closed, so no scheduled task of this
            // plugin runs against the closed connection.
            Bukkit.getScheduler().cancelTasks(this);
            auctionManager.getConnection().close();
            auctionManager.getCommandManager().unregister(this);
        } catch (final Exception exception) {
            exception.printStackTrace();
        }
    }
}
