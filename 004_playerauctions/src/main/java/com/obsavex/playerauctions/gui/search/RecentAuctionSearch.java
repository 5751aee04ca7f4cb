/*
 * Runs the shared SearchGui flow, with its standard filter and sorter, over the player's recent
 * auction entries.
 */
package com.obsavex.playerauctions.gui.search;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.gui.ClickState;
import com.obsavex.playerauctions.gui.SearchGui;
import com.obsavex.playerauctions.gui.auction.RecentGui;
import com.obsavex.playerauctions.menu.AuctionMenu;
import com.obsavex.playerauctions.menu.gui.builder.GuiMenuView;

import java.util.List;
import java.util.function.Function;

/**
 * Searches recent auctions. Every page is built from RecentGui.
 */
public class RecentAuctionSearch extends SearchGui<Auction> {
    public RecentAuctionSearch(AuctionMenu menu, final Function<ClickState, List<Auction>> backHandler) {
        super(menu, backHandler,
                SEARCH_FILTER,
                SORTER);
    }
    @Override
    public GuiMenuView createGui(APlayer player, List<Auction> items) {
        // RecentGui.open passes control back to its search only while a search is set and no
        // results are stored; this page uses the search's title in place of the menu's own.
        return registry.getMenu(RecentGui.class).open(player.getPlayer(), null, s -> this.title);
    }
}
