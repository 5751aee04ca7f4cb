package com.obsavex.playerauctions;

import com.obsavex.playerauctions.database.AuctionCore;
import com.obsavex.playerauctions.database.ApiEndpoints;
import com.obsavex.playerauctions.database.Bootstrapper;
import com.obsavex.playerauctions.database.DatabaseConverter;
import com.obsavex.playerauctions.expansions.VaultExpansion;
import com.obsavex.playerauctions.utils.AsyncStarter;
import com.obsavex.playerauctions.utils.MessageUtils;
import com.obsavex.playerauctions.utils.PluginMetrics;
import com.obsavex.playerauctions.utils.update.UpdateChecker;

import org.bukkit.Bukkit;

/**
 * Base lifecycle runs first so libraries, the scheduler and the expansion loader exist before this
 * class adds its own steps.
 */
public class PlayerAuctions extends BasePlugin {

    @Override
    public void onLoad() {
        super.onLoad();
        // Runs after super.onLoad. setPluginManager then replaces the placeholder database from
        // the base class and calls initialise.
        new Bootstrapper(this).start();
        this.setPluginManager(new ApiEndpoints());
    }

    @Override
    public void onEnable() {
        super.onEnable();
        // The base class or an earlier shutdown may already have set the flag, so nothing further
        // starts.
        if (BasePlugin.disabled) return;
        VaultExpansion vaultExpansion = this.getExpansionRegistry().getExpansion(VaultExpansion.class);
        if (!vaultExpansion.isEnabled()) {
            MessageUtils.info("Cannot find vault, disabling...");
            // Set before disablePlugin so onDisable in both classes returns at once instead of
            // tearing down parts that never started.
            BasePlugin.disabled = true;
            Bukkit.getServer().getPluginManager().disablePlugin(this);
            return;
        }

        MessageUtils.info("Vault found, now enabling " + this.getName() + "...");

        AsyncStarter asyncStarter = new AsyncStarter(this);
        // The disabled flag is checked again between steps because creating AuctionCore and
        // registering listeners can set it.
        asyncStarter.run(true, () -> {
            AuctionCore auctionCore = new AuctionCore(this);
            if (BasePlugin.disabled) return;
            auctionCore.loadData();
            DatabaseConverter converter = new DatabaseConverter(this, auctionCore);
            // A true result from convert ends start-up here, so listeners, tasks, the update check
            // and metrics are all skipped.
            if (converter.convert()) return;
            auctionCore.registerListeners();
            if (BasePlugin.disabled) return;
            auctionCore.startTasks();

            UpdateChecker updateChecker = new UpdateChecker(this, this.getFile(), 83073,
                    "%prefix% &e" + this.getName() + " v%new%&b is out! You are still running &ev%current%&b!", null);
            updateChecker.check();

            PluginMetrics.MetricsBootstrap.start(this, 8106, metrics -> {
                metrics.addCustomChart(new PluginMetrics.NumberChart("auction_amount", () -> auctionCore.getPlayerAuctions(null).size()));
                metrics.addCustomChart(new PluginMetrics.StringChart("server_database_types", () -> AuctionCore.mysqlEnabled.get() ? "MySQL" : "SQLite"));
            });
        });
    }

    @Override
    public void onDisable() {
        // Skipped when start-up was aborted, since AuctionCore may never have been created.
        if (BasePlugin.disabled) return;
        AuctionCore auctionCore = AuctionCore.getInstance();
        auctionCore.getExpansionRegistry().shutdownExpansions();
        super.onDisable();
        try {
            auctionCore.disconnect(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
