package com.obsavex.playerauctions.gui.paginator;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.gui.framework.menu.MenuResult;
import com.obsavex.playerauctions.gui.Paginator;
import com.obsavex.playerauctions.gui.menus.SearchResultsMenu;
import com.obsavex.playerauctions.gui.BaseMenu;

import com.obsavex.playerauctions.player.GuiPlayer;

import java.util.List;
import java.util.function.Function;

/**
 * Paginates search results over the default slots and layout. Every page is built from
 * SearchResultsMenu.
 */
public class SearchMenu extends Paginator<Auction> {
    public SearchMenu(BaseMenu menu, final Function<GuiPlayer, List<Auction>> backHandler) {
        super(menu, backHandler,
                DEFAULT_SLOTS,
                DEFAULT_LAYOUT);
    }
    @Override
    public MenuResult createMenu(APlayer player, List<Auction> items) {
        // The page's item list and the title argument are ignored. Each page gets the paginator's
        // current title.
        return this.menus.getMenu(SearchResultsMenu.class).build(player.getPlayer(), s -> this.title);
    }
}
