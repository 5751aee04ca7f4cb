/*
 * Runs a text search for a menu. startSearch asks the player for text on a sign, stores the
 * cleaned text on their GUI player, reopens the menu and calls createFilteredMenu. That method
 * filters items from itemSource with searchMatcher, hands the hits to filterAction, and lets the
 * subclass build the result through buildMenu. searchFilter and auctionConsumer are ready-made
 * matcher and store steps for auctions.
 */
package com.obsavex.playerauctions.gui;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.commands2.SignPromptIntegration;
import com.obsavex.playerauctions.core.AuctionManager;
import com.obsavex.playerauctions.core.EntryRegistry;
import com.obsavex.playerauctions.gui.base.menu.InventoryMenu;
import com.obsavex.playerauctions.model.GuiPlayer;
import com.obsavex.playerauctions.utils.AuctionUtils;
import com.obsavex.playerauctions.utils.ConfigUtils;
import com.obsavex.playerauctions.utils.text.ColorFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public abstract class SearchableMenuBase<T> {

    /**
     * Matches when either lower-cased pretty name contains the search, when the search equals the
     * seller's name ignoring case, or when it is exactly the auction ID. For example, dia hits
     * Diamond Sword and 12 hits auction 12. Name matching expects a lower-case search, which is
     * how startSearch stores it.
     */
    protected static BiPredicate<String, Auction> searchFilter = (search, auction) ->
                       auction.getPrettyItemName(false).toLowerCase().startsWith(search)
                    || auction.getPrettyItemName(false).toLowerCase().contains(search)
                    || auction.getPrettyItemName(true).toLowerCase().startsWith(search)
                    || auction.getPrettyItemName(true).toLowerCase().contains(search)
                    || auction.getAuctionPlayer() != null && search.equalsIgnoreCase(auction.getAuctionPlayer().getName())
                    || search.equals(String.valueOf(auction.getID()));
    protected static BiConsumer<GuiPlayer, List<Auction>> auctionConsumer = GuiPlayer::setAuctions;
    protected static AuctionManager manager;
    protected static EntryRegistry settings;
    protected final ConfiguredSearchMenu menu;
    protected final String title;
    private final Function<GuiPlayer, List<T>> itemSource;
    private final BiPredicate<String, T> searchMatcher;
    private final BiConsumer<GuiPlayer, List<T>> filterAction;

    public SearchableMenuBase(ConfiguredSearchMenu menu, Function<GuiPlayer, List<T>> itemSource,
                              BiPredicate<String, T> searchMatcher, BiConsumer<GuiPlayer, List<T>> filterAction) {
        this.menu = menu;
        this.title = ColorFormatter.colorize(menu.getConfig().getString("search.title"));
        this.itemSource = itemSource;
        this.searchMatcher = searchMatcher;
        this.filterAction = filterAction;
        manager = AuctionManager.getInstance2();
        settings = manager.getMenuHandler();
    }

    public void startSearch(Player player) {
        // The sign prompt is set up off the main thread. Any Throwable, such as ProtocolLib being
        // absent, sends the player a message to contact an admin.
        Bukkit.getScheduler().runTaskAsynchronously(manager.getPlugin(), () -> {
            try {
                List<String> lines = this.menu.getConfig().getStringList("search.lines");
                int x = !lines.contains("%search%") ? 0 : lines.indexOf("%search%");
                SignPromptIntegration.openSignInput(lines, x, player, updatedLines -> {
                    APlayer aPlayer = manager.getAuctionPlayer(player.getUniqueId());
                    // The answer is lower-cased and stripped of colour codes to suit
                    // searchFilter's lower-case matching. The menu is reopened before the filtered
                    // menu is built.
                    aPlayer.getGUIPlayer().setSearch(ChatColor.stripColor(updatedLines[x].toLowerCase()));
                    this.menu.reopen(player);
                    this.createFilteredMenu(aPlayer);
                    return true;
                }, this.menu.getConfig().getBoolean("search.fix-old-flashing"));
            } catch (Throwable e) {
                AuctionUtils.sendMessage(player, "&cPlease contact an admin. The search feature needs ProtocolLib for this to work.");
                // The stack trace is printed only when ConfigUtils.debugSink is set.
                if (ConfigUtils.debugSink == null) return;
                e.printStackTrace();
            }
        });
    }

    public InventoryMenu createFilteredMenu(APlayer aPlayer) {
        Player player = aPlayer.getPlayer();
        String search = aPlayer.getGUIPlayer().getSearch();
        GuiPlayer guiPlayer = (GuiPlayer) aPlayer.getGUIPlayer();
        try {
            // An empty search yields no results rather than every item, and the hits are copied
            // into a new ArrayList. A null search throws inside the try, so the error is printed
            // and null is returned.
            List<T> dataList = new ArrayList<>(search.isEmpty() ? Collections.emptyList() :
                    itemSource.apply(guiPlayer).stream()
                            .filter(item -> searchMatcher.test(search, item))
                            .collect(Collectors.toList())
            );

            this.menu.updateInventory(player);
            filterAction.accept(guiPlayer, dataList);
            return buildMenu(aPlayer, dataList);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public abstract InventoryMenu buildMenu(APlayer player, List<T> data);
}
