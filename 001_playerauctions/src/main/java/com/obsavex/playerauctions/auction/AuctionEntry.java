/*
 * Holds an auction together with an item stack, an amount and a menu view. Only the view can be
 * replaced after construction.
 */
package com.obsavex.playerauctions.auction;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.menu.gui.builder.GuiMenuView;

import org.bukkit.inventory.ItemStack;

public class AuctionEntry {
    private final Auction auction;
    private final int amount;
    private final ItemStack item;
    /**
     * The only non-final field, swapped through setHandler. Neither the constructor nor the setter
     * checks any argument for null.
     */
    private GuiMenuView handler;

    public AuctionEntry(Auction auction, int amount, ItemStack item, GuiMenuView handler) {
        this.auction = auction;
        this.amount = amount;
        this.item = item;
        this.handler = handler;
    }

    public Auction getAuction() {
        return this.auction;
    }

    public int getAmount() {
        return this.amount;
    }

    public ItemStack getItem() {
        return this.item;
    }

    public GuiMenuView getHandler() {
        return this.handler;
    }

    public void setHandler(GuiMenuView handler) {
        this.handler = handler;
    }
}
