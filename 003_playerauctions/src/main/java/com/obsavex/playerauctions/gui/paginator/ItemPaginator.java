package com.obsavex.playerauctions.gui.paginator;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.gui.framework.menu.MenuResult;
import com.obsavex.playerauctions.gui.Paginator;
import com.obsavex.playerauctions.menus.PlayerAuctionsMenu;
import com.obsavex.playerauctions.gui.BaseMenu;

import com.obsavex.playerauctions.player.GuiPlayer;

import java.util.List;
import java.util.function.Function;

/**
 * Paginates a player's auctions over the default slots and layout. Every page is built from
 * PlayerAuctionsMenu.
 */
public class ItemPaginator extends Paginator<Auction> {
    public ItemPaginator(BaseMenu menu, final Function<GuiPlayer, List<Auction>> backHandler) {
        super(menu, backHandler,
                DEFAULT_SLOTS,
                DEFAULT_LAYOUT);
    }
    @Override
    public MenuResult createMenu(APlayer player, List<Auction> items) {
        // The page's item list and the title argument are ignored. Each page gets the paginator's
        // current title.
        return this.menus.getMenu(PlayerAuctionsMenu.class).build(player.getPlayer(), s -> this.title);
    }
}
