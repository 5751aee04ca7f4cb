package com.obsavex.playerauctions.api.events.expansion;

import com.obsavex.playerauctions.api.events.AuctionEvent;
import com.obsavex.playerauctions.api.expansion.PluginExpansion;

import org.bukkit.event.HandlerList;

/**
 * An expansion is about to be registered; cancelling it keeps the expansion out of the registry.
 */
public class AuctionExpansionLoadEvent extends AuctionEvent {

    private static final HandlerList handlers = new HandlerList();

    private final PluginExpansion expansion;

    public AuctionExpansionLoadEvent(PluginExpansion expansion) {
        this.expansion = expansion;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public PluginExpansion getExpansion() {
        return this.expansion;
    }
}
