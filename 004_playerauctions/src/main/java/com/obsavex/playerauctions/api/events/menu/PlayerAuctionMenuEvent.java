/*
 * Event carrying the player, the kind of menu and a title for an auction menu. Listeners
 * registered through Bukkit see the player and menu type as fixed values but may replace the title
 * with setTitle, and any later getTitle call sees the new value.
 */
package com.obsavex.playerauctions.api.events.menu;

import com.obsavex.playerauctions.api.events.AuctionEvent;
import com.obsavex.playerauctions.api.player.APlayer;

import javax.annotation.Nonnull;

import org.bukkit.event.HandlerList;

public class PlayerAuctionMenuEvent extends AuctionEvent {

    /**
     * One list per event class, returned by both the static getHandlerList and the instance
     * getHandlers, as Bukkit's event registration requires.
     */
    private static final HandlerList handlers = new HandlerList();

    private final APlayer player;
    private final MenuType type;
    private String title;

    public PlayerAuctionMenuEvent(APlayer player, String title, MenuType type) {
        this.player = player;
        this.type = type;
        this.title = title;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    @Nonnull
    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public APlayer getPlayer() {
        return player;
    }

    public MenuType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public enum MenuType {
        BACKPACK, BIDDING, CATEGORY, PURCHASE_CONFIRM, AUCTION_CONFIRM, EXPIRED_AUCTIONS, MY_AUCTIONS, PLAYER_AUCTION, PREVIEW, RECENT, START_AUCTION
    }
}
