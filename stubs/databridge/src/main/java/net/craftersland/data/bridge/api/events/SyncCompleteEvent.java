// Stand-in for MysqlPlayerDataBridge's API: net.craftersland.data.bridge.api.events.SyncCompleteEvent, fired once
// the bridge has synced a player's data.
package net.craftersland.data.bridge.api.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class SyncCompleteEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;

    public SyncCompleteEvent(Player player) {
        this.player = player;
    }

    /** The player whose data was synced. */
    public Player getPlayer() {
        return player;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
