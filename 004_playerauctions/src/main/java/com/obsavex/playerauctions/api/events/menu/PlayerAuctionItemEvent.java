/*
 * Event for an item about to be shown to a player in a menu. The player is fixed, but the item
 * sits in a mutable field, so a listener can swap it with setItemStack. getItemStack then returns
 * the replacement.
 */
package com.obsavex.playerauctions.api.events.menu;

import com.obsavex.playerauctions.api.events.AuctionEvent;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * An item is about to be shown in a menu; listeners may replace it.
 */
public class PlayerAuctionItemEvent extends AuctionEvent {

    private static final HandlerList handlers = new HandlerList();

    private final Player player;
    private ItemStack itemStack;

    public PlayerAuctionItemEvent(Player player, ItemStack itemStack) {
        this.player = player;
        this.itemStack = itemStack;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public Player getPlayer() {
        return this.player;
    }

    public ItemStack getItemStack() {
        return this.itemStack;
    }

    public void setItemStack(ItemStack itemStack) {
        this.itemStack = itemStack;
    }
}
