package com.obsavex.playerauctions;

import com.obsavex.playerauctions.api.PlayerAuctionsAPI;
import com.obsavex.playerauctions.core.AuctionPlugin;
import com.obsavex.playerauctions.database.ApiEndpoints;
import com.obsavex.playerauctions.database.Bootstrapper;
import com.obsavex.playerauctions.database.DatabaseConverter;
import com.obsavex.playerauctions.expansions.VaultExpansion;
import com.obsavex.playerauctions.utils.LangConfig;
import com.obsavex.playerauctions.utils.MessageUtils;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bstats.charts.SingleLineChart;
import org.bukkit.Bukkit;

/**
 * Base lifecycle runs first so libraries, the scheduler and the expansion loader exist before this
 * class adds its own steps.
 */
public class PlayerAuctions extends BasePlugin {

    /**
     * Set by DatabaseConverter while it copies the other database, before the restart it
     * dispatches.
     */
    public static boolean converting = false;

    public static PlayerAuctionsAPI getAPI() {
        return PlayerAuctionsAPI.getInstance();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Runs after super.onLoad. The REST API becomes the data store, which
        // loadInternalExpansions starts once the core has replaced the placeholder database.
        new Bootstrapper(this).start();
        this.setApiController(new ApiEndpoints());
    }

    @Override
    public void onEnable() {
        super.onEnable();
        // The base class or an earlier shutdown may already have set the flag, so nothing further
        // starts.
        if (BasePlugin.disabled) return;
        VaultExpansion vaultExpansion = this.getExpansionRegistry().getExpansion(VaultExpansion.class);
        if (!vaultExpansion.isEnabled()) {
            MessageUtils.logInfo("Cannot find vault, disabling...");
            // Set before disablePlugin so onDisable in both classes returns at once instead of
            // tearing down parts that never started.
            BasePlugin.disabled = true;
            Bukkit.getServer().getPluginManager().disablePlugin(this);
            return;
        }

        MessageUtils.logInfo("Vault found, now enabling " + this.getName() + "...");

        LangConfig langConfig = new LangConfig(this);
        // The disabled flag is checked again between steps because creating the core and
        // registering listeners can set it.
        langConfig.run(true, () -> {
            AuctionPlugin auctionCore = new AuctionPlugin(this);
            if (BasePlugin.disabled) return;
            auctionCore.setup();
            DatabaseConverter converter = new DatabaseConverter(this, auctionCore);
            // A true result from convert ends start-up here, so listeners, tasks, the update check
            // and metrics are all skipped.
            if (converter.convert()) return;
            auctionCore.load();
            if (BasePlugin.disabled) return;
            auctionCore.startExpireTimer();
            // The update check runs at the end of auctionCore.load, which a reload repeats.

            Metrics metrics = new Metrics(this, 8106);
            metrics.addCustomChart(new SingleLineChart("auction_amount", () -> auctionCore.getPlayerAuctions(null).size()));
            metrics.addCustomChart(new SimplePie("server_database_types", () -> AuctionPlugin.mysqlEnabled.get() ? "MySQL" : "SQLite"));
        });
    }

    @Override
    public void onDisable() {
        // Skipped when start-up was aborted, since AuctionCore may never have been created.
        if (BasePlugin.disabled) return;
        AuctionPlugin auctionCore = AuctionPlugin.getImplementation();
        auctionCore.getExpansionRegistry().shutdownExpansions();
        super.onDisable();
        try {
            auctionCore.disconnect(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
