package com.obsavex.playerauctions.gui.paginator;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.gui.framework.menu.MenuResult;
import com.obsavex.playerauctions.gui.Paginator;
import com.obsavex.playerauctions.menus.ExpiredAuctionsMenu;
import com.obsavex.playerauctions.gui.BaseMenu;

import com.obsavex.playerauctions.player.GuiPlayer;

import java.util.List;
import java.util.function.Function;

/**
 * Paginates expired auctions over the default slots and layout. Every page is built from
 * ExpiredAuctionsMenu.
 */
public class ExpiredItemPaginator extends Paginator<Auction> {
    public ExpiredItemPaginator(BaseMenu menu, final Function<GuiPlayer, List<Auction>> backHandler) {
        super(menu, backHandler,
                DEFAULT_SLOTS,
                DEFAULT_LAYOUT);
    }
    @Override
    public MenuResult createMenu(APlayer player, List<Auction> items) {
        // The page's item list and the title argument are ignored. Each page gets the paginator's
        // current title.
        return this.menus.getMenu(ExpiredAuctionsMenu.class).build(player.getPlayer(), s -> this.title);
    }
}
