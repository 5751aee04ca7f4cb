package com.obsavex.playerauctions.listeners;

import com.obsavex.playerauctions.AuctionPlugin;

import org.bukkit.event.Listener;

public abstract class ManagerListener<T> implements Listener {
    public final AuctionPlugin plugin;
    public final T auctionManager;

    public ManagerListener(AuctionPlugin plugin, T manager) {
        this.plugin = plugin;
        this.auctionManager = manager;
    }
}
