/*
 * Expired-auction search narrows the given list in place to auctions that have expired. It then
 * shows that list as the requested page of the expired auctions menu, under a colorized title read
 * from the expired auctions config.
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

public class ExpiredAuctionsSearch extends SearchBase {

    public ExpiredAuctionsSearch(LibraryLoaderPlugin plugin, AuctionManager auctionManager, GuiConfig guiConfig) {
        super(plugin, auctionManager, guiConfig);
    }

    @Override
    public String getTitle() {
        return ColorUtils.colorize(ConfigManager.getExpiredAuctionsConfig().getString("expiredauctions.search.title"));
    }

    @Override
    public void show(APlayer player, int page, List<Auction> auctions) {
        // removeIf changes the caller's list, so afterwards it holds only expired auctions.
        auctions.removeIf(auction -> !auction.hasExpired());
        this.menus.getExpiredAuctionsMenu()
                .showExpired(player, auctions, page, this.getTitle(), false);
    }
}
