package com.obsavex.playerauctions.listeners;

import com.obsavex.playerauctions.AuctionPlugin;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.expansion.AuctionManager;
import com.obsavex.playerauctions.expansion.ComponentRegistry;
import com.obsavex.playerauctions.integration.MysqlHook;
import com.obsavex.playerauctions.utils.player.PlayerLoadTask;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerJoinEvent;

public class MenuOpener extends ManagerListener<AuctionManager> {

    public MenuOpener(AuctionPlugin plugin, AuctionManager manager) {
        super(plugin, manager);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        new PlayerLoadTask(player, plugin).start();

        if (ComponentRegistry.getInstance().getComponent(MysqlHook.class).isAvailable()) return;
        refreshAuctionPlayer(player, plugin);
    }

    public static void refreshAuctionPlayer(Player player, AuctionPlugin plugin) {
        plugin.getTaskScheduler().runTaskDelayed(task -> {
            APlayer auctionPlayer = AuctionManager.getInstance().getAuctionPlayer(player.getUniqueId());
            if (auctionPlayer == null) return;
            auctionPlayer.refreshName();
            auctionPlayer.handleJoin(true);
        }, 10L);
    }
}
