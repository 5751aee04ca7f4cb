/*
 * Recent-auction search applies no filtering. It passes the given list unchanged to the recent
 * menu, along with the viewer's player, their recent action type, the page and a colorized title
 * from the recent config.
 */
package com.obsavex.playerauctions.gui.search;

import com.obsavex.playerauctions.LibraryLoaderPlugin;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.gui.SearchBase;
import com.obsavex.playerauctions.manager.AuctionManager;
import com.obsavex.playerauctions.manager.GuiConfig;
import com.obsavex.playerauctions.utils.ConfigManager;
import com.obsavex.playerauctions.utils.text.ColorUtils;

import java.util.List;

public class RecentAuctionsSearch extends SearchBase {

    public RecentAuctionsSearch(LibraryLoaderPlugin plugin, AuctionManager auctionManager, GuiConfig guiConfig) {
        super(plugin, auctionManager, guiConfig);
    }

    @Override
    public String getTitle() {
        return ColorUtils.colorize(ConfigManager.getRecentConfig().getString("recent.search.title"));
    }

    @Override
    public void show(APlayer player, int page, List<Auction> auctions) {
        // Unlike the other searches, the list is shown as received, expired auctions included.
        this.menus.getRecentMenu()
                .showRecent(auctions, player.getPlayer(), player.getGUIPlayer().getRecentActionType(), page, this.getTitle(), false);
    }
}
