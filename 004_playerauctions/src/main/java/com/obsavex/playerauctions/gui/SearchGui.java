/*
 * Runs a sign-based text search over a list of items of type T for an auction menu. openSearch
 * opens a sign prompt off the main thread, stores the typed line as the player's search, notifies
 * the menu and then calls loadItems. loadItems filters itemSource's items with the matcher, resets
 * the page, passes the result to onApply and has the subclass's createGui build the view. A blank
 * search produces a null list and clears the stored search.
 */
package com.obsavex.playerauctions.gui;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.core.AuctionPlugin;
import com.obsavex.playerauctions.core.GuiHandler;
import com.obsavex.playerauctions.expansions.sign.SignPrompt;
import com.obsavex.playerauctions.menu.gui.builder.GuiMenuView;
import com.obsavex.playerauctions.gui.ClickState;
import com.obsavex.playerauctions.menu.AuctionMenu;
import com.obsavex.playerauctions.utils.LangConfig;
import com.obsavex.playerauctions.utils.MessageUtils;
import com.obsavex.playerauctions.utils.color.ColorFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.ItemMeta;

public abstract class SearchGui<T> {

    /**
     * The search arrives lower-cased (loadItems lower-cases it) and is matched against lower-cased
     * item names, so "Dia" matches "Diamond Sword". The seller name is matched ignoring case, and
     * "42" matches auction id 42 exactly.
     */
    protected static BiPredicate<String, Auction> SEARCH_FILTER = (search, auction) ->
            auction.getPrettyItemName(false).toLowerCase().startsWith(search)
                    || auction.getPrettyItemName(false).toLowerCase().contains(search)
                    || auction.getPrettyItemName(true).toLowerCase().startsWith(search)
                    || auction.getPrettyItemName(true).toLowerCase().contains(search)
                    || (auction.getAuctionPlayer() != null
                    && search.equalsIgnoreCase(auction.getAuctionPlayer().getName()))
                    || search.equals(String.valueOf(auction.getID()))
                    || matchesEnchant(auction, search);
    /**
     * Stores the given auctions as the click state's search results.
     */
    protected static BiConsumer<ClickState, List<Auction>> SORTER = ClickState::setSearchResults;
    /**
     * Shared by every instance and overwritten by each constructor call, so the static members can
     * be used only after a SearchGui has been built.
     */
    protected static AuctionPlugin core;
    protected static GuiHandler registry;

    protected final AuctionMenu menu;
    protected final String title;
    private final BiConsumer<ClickState, List<T>> onApply;
    private final BiPredicate<String, T> matcher;
    private final Function<ClickState, List<T>> itemSource;

    public SearchGui(AuctionMenu menu,
                     Function<ClickState, List<T>> itemSource,
                     BiPredicate<String, T> matcher,
                     BiConsumer<ClickState, List<T>> onApply) {
        this.menu = menu;
        this.title = ColorFormatter.colorize(this.menu.getConfig().getString("search.title"));
        this.itemSource = itemSource;
        this.matcher = matcher;
        this.onApply = onApply;
        core = AuctionPlugin.getImplementation();
        registry = core.getGuiHandler();
    }

    /**
     * filteredList is null when the search was blank.
     */
    public abstract GuiMenuView createGui(APlayer player, List<T> filteredList);

    public void openSearch(Player player) {
        core.getPlugin().getPluginScheduler().runTaskAsync(task -> {
            try {
                List<String> lines = this.menu.getConfig().getStringList("search.lines");
                int searchLineIndex = lines.contains("%search%") ? lines.indexOf("%search%") : 0;
                SignPrompt.open(lines, searchLineIndex, player, (lns) -> {
                    APlayer aPlayer = core.getAuctionPlayer(player.getUniqueId());
                    // Colour codes are stripped before the text is stored as the search.
                    String inputString = ChatColor.stripColor(lns[searchLineIndex]);
                    aPlayer.getGUIPlayer().setSearch(inputString);
                    this.menu.onSearch(player);
                    loadItems(aPlayer);
                    return true;
                }, Material.getMaterial(LangConfig
                        .getMessage(this.menu.getConfig(), "search.material")));
            } catch (Throwable e) {
                // Every failure, including a missing packet library, ends in this chat message.
                // The stack trace is printed only when debug is set.
                MessageUtils.sendMessage(player, "&cPlease contact an admin. The search feature needs ProtocolLib/PacketEvents for this to work.");
                if (LangConfig.debug == null) return;
                e.printStackTrace();
            }
        });
    }

    public GuiMenuView loadItems(APlayer player) {
        Player bukkitPlayer = player.getPlayer();
        String search = player.getGUIPlayer().getSearch();
        ClickState guiPlayer = (ClickState) player.getGUIPlayer();
        try {
            // Each item is tested against the lower-cased search. A blank or all-space search
            // skips filtering and yields null.
            List<T> filtered = search.trim().isEmpty() ? null : new ArrayList<>(itemSource.apply(guiPlayer)
                    .stream()
                    .filter(item -> this.matcher.test(search.toLowerCase(), item))
                    .collect(Collectors.toList()));
            // Clears the stored search so that a blank entry leaves no search active.
            if (filtered == null) guiPlayer.setSearch(null);
            this.menu.resetPage(bukkitPlayer);
            this.onApply.accept(guiPlayer, filtered);
            return this.createGui(player, filtered);
        } catch (Exception e) {
            e.printStackTrace();
            // On any error the trace is printed and null is returned instead of a view.
            return null;
        }
    }

    /**
     * Checks only applied enchantments, not stored ones, by key name. The prefix test lower-cases
     * both sides, so "sharp" matches "sharpness". The contains test compares the raw key with the
     * search as passed in.
     */
    private static boolean matchesEnchant(Auction auction, String search) {
        ItemMeta meta = auction.getItem().getItemMeta();
        if (meta == null) return false;
        return meta.getEnchants().keySet().stream().anyMatch(ench ->
                ench.getKey().getKey().toLowerCase().startsWith(search.toLowerCase())
                        || ench.getKey().getKey().contains(search));
    }

}
