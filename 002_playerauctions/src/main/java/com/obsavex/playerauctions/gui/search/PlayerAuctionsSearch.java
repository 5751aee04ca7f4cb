/*
 * Player-auction search filters the given list in place by the viewer's chosen category, removes
 * expired auctions, and shows the requested page of the player auctions menu with a colorized
 * title from config.
 */
package com.obsavex.playerauctions.gui.search;

import com.obsavex.playerauctions.LibraryLoaderPlugin;
import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.gui.SearchBase;
import com.obsavex.playerauctions.manager.AuctionManager;
import com.obsavex.playerauctions.manager.GuiConfig;
import com.obsavex.playerauctions.utils.ConfigManager;
import com.obsavex.playerauctions.utils.text.ColorUtils;

import java.util.List;

public class PlayerAuctionsSearch extends SearchBase {

    public PlayerAuctionsSearch(LibraryLoaderPlugin plugin, AuctionManager auctionManager, GuiConfig guiConfig) {
        super(plugin, auctionManager, guiConfig);
    }

    @Override
    public String getTitle() {
        return ColorUtils.colorize(ConfigManager.getPlayerAuctionsConfig().getString("pauction.search.title"));
    }

    @Override
    public void show(APlayer player, int page, List<Auction> auctions) {
        ACategory category = player.getGUIPlayer().getCategory();
        // The first category shows every auction, so no category filter applies to it
        if (!category.equals(((AuctionManager) this.manager).getCategories().get(0))) {
            auctions.removeIf(auction -> !auction.getAuctionCategories()
                    .contains(category));
        }
        // Expired auctions are dropped after the category filter, whichever category is chosen.
        auctions.removeIf(Auction::hasExpired);
        this.menus.getPlayerAuctionsMenu()
                .showPlayerAuctions(player, auctions, page, this.getTitle(), false);
    }
}
