package com.obsavex.playerauctions.api.events.update;

import com.obsavex.playerauctions.api.player.APlayer;

import javax.annotation.Nonnull;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * This event is called when a player's data is updated.<br>
 * This event is an instance of the {@link AuctionUpdateEvent} event.<br>
 * The old and updated value in this class will have the same values.<br>
 * This also means you cannot get any previous data from this class.<br>
 * <p>
 * The kind of data that was updated is given by {@link #getType()}.
 */
public class AuctionPlayerUpdateEvent extends AuctionUpdateEvent<APlayer> implements Cancellable {

    private static final HandlerList handlerList = new HandlerList();
    private boolean cancelled = false;
    private final Type type;

    public AuctionPlayerUpdateEvent(APlayer player, Type type) {
        // Old and updated values are the same player object, so nothing can be learned by
        // comparing them; the event is asynchronous off the main thread.
        super(player, player, !Bukkit.isPrimaryThread());
        this.type = type;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }

    /** {@inheritDoc} */
    @Nonnull
    public HandlerList getHandlers() {return handlerList;}

    /** {@inheritDoc} */
    public boolean isCancelled() {return cancelled;}

    /** {@inheritDoc} */
    public void setCancelled(boolean cancelled) {this.cancelled = cancelled;}

    /**
     * Returns the type of the update.<br>
     *
     * @return the type of the update.<br>
     */
    public Type getType() {return type;}

    /**
     * Tells listeners which part of the player's data changed, since the two values never differ.
     */
    public enum Type {
        RECENT_AUCTION_UPDATE,
        STATIC_AUCTIONS_UPDATE,
        MESSAGE_UPDATE,
        LOGS_UPDATE,
        MADE_OFFLINE_UPDATE,
        REFRESH_NAME,
        BLACKLISTED_PLAYERS,
        BACKPACK_UPDATE,
        LAST_KNOWN_LIMIT,
        LANGUAGE_UPDATE
    }
}
