/*
 * Opens auction GUIs by name from a command line, either for the sender or, with the admin
 * permission, for another player while viewing as a third. parseArguments turns trailing -option
 * values into a map. execute stores search, viewer and auction on the target's ClickState, strips
 * the options to get a menu or category name, then walks the registered menus for a match.
 * tabComplete offers names first and option flags after them. getOptions decides from config which
 * flags exist.
 */
package com.obsavex.playerauctions.command.player;

import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.AuctionSortType;
import com.obsavex.playerauctions.api.auction.recent.RecentAuctionType;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.command.CommandRegistryKeys;
import com.obsavex.playerauctions.core.AuctionPlugin;
import com.obsavex.playerauctions.core.GuiHandler;
import com.obsavex.playerauctions.menu.AuctionMenu;
import com.obsavex.playerauctions.menu.AuctionMenu2;
import com.obsavex.playerauctions.menu.BaseMenu;
import com.obsavex.playerauctions.gui.auction.BiddingMenu;
import com.obsavex.playerauctions.gui.auction.CategoryModule;
import com.obsavex.playerauctions.gui.auction.ExpiredGui;
import com.obsavex.playerauctions.gui.auction.PlayerAuctionsMenu;
import com.obsavex.playerauctions.gui.auction.PurchaseConfirmMenu;
import com.obsavex.playerauctions.gui.auction.RecentGui;
import com.obsavex.playerauctions.lib.command.api.CommandContext;
import com.obsavex.playerauctions.lib.command.framework.base.CommandHandler;
import com.obsavex.playerauctions.lib.command.api.base.SubCommand;
import com.obsavex.playerauctions.gui.ClickState;
import com.obsavex.playerauctions.internal.menu.view.GuiMenu;
import com.obsavex.playerauctions.utils.ItemUtils;
import com.obsavex.playerauctions.utils.LangConfig;
import com.obsavex.playerauctions.utils.NumberParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class OpenCommand extends SubCommand implements CommandHandler {

    private final AuctionPlugin plugin;
    /**
     * Maps menu name to open action, holding only the bidding, purchase-confirm and expired menus.
     * execute uses it to refuse opening those menus without a live auction.
     */
    private final Map<String, Consumer<Player>> commandActions;
    private final Pattern quotePattern;

    public OpenCommand() {
        super(LangConfig.getMessage(CommandRegistryKeys.getConfig(), "open-command-name"));
        this.plugin = AuctionPlugin.getImplementation();
        this.commandActions = new HashMap<>();
        setAliases(CommandRegistryKeys.getConfig().getStringList("custom-command-aliases.open-command-aliases").toArray(new String[0]));
        setPermissions(new String[]{"pa.open"});
        setEnabled(CommandRegistryKeys.getConfig().getBoolean("open-command"));
        setParentCommand(CommandRegistryKeys.getMainCommandName());
        // Captures the text inside double quotes, so an option value such as "red wool" keeps its
        // space and loses its quotes.
        this.quotePattern = Pattern.compile("\"([^\"]*)\"");
        for (GuiMenu menu : this.plugin.getGuiHandler().getMenus()) {
            // Every registered menu is cast to AuctionMenu2, so a menu of any other type would
            // throw ClassCastException here.
            AuctionMenu2 auctionMenu = (AuctionMenu2) menu;
            if (!(auctionMenu instanceof BiddingMenu) && !(auctionMenu instanceof PurchaseConfirmMenu) && !(auctionMenu instanceof ExpiredGui)) {
                continue;
            }
            this.commandActions.put(auctionMenu.getMenuName(), menu::open);
        }
    }

    @Override
    public void execute(final CommandContext context) {
        CommandSender sender = context.getSender();
        String[] args = context.getArgs();
        // Passed on to getOptions. When it is false, the search option is kept regardless of its
        // config switch.
        boolean searchPresent = !context.isHandled();
        GuiHandler guiHandler = this.plugin.getGuiHandler();
        HashMap<String, Object> map = this.parseArguments(sender, args, searchPresent);
        // Fails when no target resolved (a console sender without -player, or -player naming
        // someone offline) or when no viewer could be resolved.
        if (map.get("player") == null || map.get("view") == null) {
            ItemUtils.sendMessage(sender, LangConfig.getMessage(LangConfig.getLang(sender), "lang.errors.no-player-joined"));
            return;
        }
        ClickState guiPlayer = (ClickState) this.plugin.getAuctionPlayer(((Player) map.get("player")).getUniqueId()).getGUIPlayer();
        guiPlayer.setSearch((String) map.get("search"));
        guiPlayer.setSearchResults(null);
        guiPlayer.setViewer(((APlayer) map.get("view")).getUUID());
        Auction auction = (Auction) map.get("auction");
        // An -auction id that matched nothing still leaves the key present with a null value. In
        // that case the auction already stored on the state is reused.
        if (auction == null && map.containsKey("auction") && guiPlayer.getPlayerAuction() != null) {
            auction = guiPlayer.getPlayerAuction();
        }
        guiPlayer.setPlayerAuction(auction);
        ItemUtils.logInfo("Viewing the GUI as: " + ((APlayer) map.get("view")).getName());
        ItemUtils.logInfo("Opening the GUI for: " + ((Player) map.get("player")).getName());
        // With only the subcommand word there is no name to match, so the category module opens
        // directly.
        if (args.length <= 1) {
            CategoryModule categoryModule = guiHandler.getMenu(CategoryModule.class);
            categoryModule.open((Player) map.get("player"));
            return;
        }
        // Shared setup for list menus: records the menu as the previous one, runs its search for
        // the target, and turns the one-based -page into a zero-based page, so -page 3 sets page
        // 2.
        Consumer<AuctionMenu> setupMenu = menu -> {
            guiPlayer.setPreviousMenu(menu);
            menu.onSearch((Player) map.get("player"));
            if (!map.containsKey("page")) {
                return;
            }
            menu.setPage((Player) map.get("player"), (Integer) map.get("page") - 1);
        };
        // Queues a delayed task (delay 10) that drops the target's id from the menu's viewers.
        Consumer<GuiMenu> removeViewer = menu -> this.plugin.getPlugin().getPluginScheduler().runTaskLater(
                task -> menu.getViewers().remove(((Player) map.get("player")).getUniqueId()), 10L);
        // Everything after the subcommand word, cut before any option flag, so "open Weapons -page
        // 2" gives "Weapons".
        String categoryName = String.join(" ", args).substring(args[0].length() + 1);
        for (String key : OpenCommand.getOptions(searchPresent).keySet()) {
            if (!categoryName.contains("-" + key)) {
                continue;
            }
            categoryName = categoryName.substring(0, categoryName.indexOf("-" + key)).trim();
        }
        for (GuiMenu menu : guiHandler.getMenus()) {
            AuctionMenu2 auctionMenu = (AuctionMenu2) menu;
            // A CategoryModule matches by its own menu name. Failing that, an auction category
            // with this name opens the player auctions menu filtered to that category.
            if (auctionMenu instanceof CategoryModule) {
                if (auctionMenu.getMenuName().equalsIgnoreCase(categoryName) && ((CategoryModule) auctionMenu).isEnabled()) {
                    menu.open((Player) map.get("player"));
                    return;
                }
                ACategory category = this.plugin.getAuctionCategory(categoryName);
                if (category == null) {
                    continue;
                }
                guiPlayer.setCategory(category);
                PlayerAuctionsMenu playerMenu = guiHandler.getMenu(PlayerAuctionsMenu.class);
                setupMenu.accept(playerMenu);
                // The sort is null when -sort was absent or did not name a sort type.
                guiPlayer.setSort((AuctionSortType) map.get("sort"), null);
                auctionMenu.applyCategory(playerMenu, guiPlayer, category);
                removeViewer.accept(playerMenu);
                return;
            }
            // RecentGui matches by the localized name of a recent type, never by its menu name.
            // With no match the loop moves on to the next menu.
            if (menu instanceof RecentGui && ((AuctionMenu) menu).isEnabled()) {
                for (RecentAuctionType value : RecentAuctionType.values()) {
                    if (!value.getName(LangConfig.getLang()).equalsIgnoreCase(categoryName)) {
                        continue;
                    }
                    guiPlayer.setRecentActionType(value);
                    setupMenu.accept((AuctionMenu) menu);
                    menu.open((Player) map.get("player"));
                    removeViewer.accept(menu);
                    return;
                }
                continue;
            }
            if (!auctionMenu.getMenuName().equalsIgnoreCase(categoryName)) {
                continue;
            }
            if ((menu instanceof BaseMenu && !((BaseMenu) menu).isEnabled())
                    || (menu instanceof AuctionMenu && !((AuctionMenu) menu).isEnabled())) {
                continue;
            }
            // Single-auction menus need a live auction. With none selected, or an expired one, the
            // stored auction is cleared and the sender is told it does not exist.
            if (this.commandActions.containsKey(auctionMenu.getMenuName()) && (auction == null || auction.hasExpired())) {
                guiPlayer.setPlayerAuction(null);
                ItemUtils.sendMessage(sender, LangConfig.getMessage(LangConfig.getLang(sender), "lang.errors.auction-dont-exist"));
                return;
            }
            if (menu instanceof BaseMenu && ((BaseMenu) menu).isEnabled()) {
                menu.open((Player) map.get("player"));
                return;
            }
            if (menu instanceof AuctionMenu && ((AuctionMenu) menu).isEnabled()) {
                setupMenu.accept((AuctionMenu) menu);
                guiPlayer.setSort((AuctionSortType) map.get("sort"), null);
                menu.open((Player) map.get("player"));
                removeViewer.accept(menu);
                return;
            }
            // Other menu types count as opened only when open returns non-null; otherwise the
            // search goes on.
            if (menu.open((Player) map.get("player")) != null) {
                return;
            }
        }
        ItemUtils.sendMessage(sender, LangConfig.getMessage(LangConfig.getLang(sender), "lang.errors.invalid-category"));
    }

    /**
     * The second argument gets enabled menu names (RecentGui excluded, since its types are listed
     * by localized name), category names and recent type names. Any later argument gets the option
     * flags the sender may use; options that need no permission are always offered, written like
     * "-page ".
     */
    @Override
    public List<String> tabComplete(final CommandContext context) {
        String[] args = context.getArgs();
        List<String> list = new ArrayList<>();
        switch (args.length) {
            case 2:
                list.addAll(this.plugin.getGuiHandler().getMenus()
                        .stream()
                        .filter(e -> !(e instanceof RecentGui))
                        .map(e -> (AuctionMenu2) e)
                        .filter(AuctionMenu2::isEnabled)
                        .map(AuctionMenu2::getMenuName).collect(Collectors.toList()));
                list.addAll(this.plugin.getAuctionCategories().stream().map(ACategory::getName).collect(Collectors.toList()));
                list.addAll(Arrays.stream(RecentAuctionType.values()).map(value -> value.getName(LangConfig.getLang())).collect(Collectors.toList()));
                break;
            default:
                if (args.length < 2) break;
                list.addAll(getOptions(true).entrySet().stream().filter(e -> e.getValue() == null || context.getSender().hasPermission(e.getValue())).map(e -> "-" + e.getKey() + " ").collect(Collectors.toList()));
                break;
        }
        return list;
    }

    /**
     * player and view default to the sender, or null for non-players. Scanning starts after the
     * first two words, so options must follow the menu name; with two or fewer arguments only the
     * defaults come back.
     */
    public HashMap<String, Object> parseArguments(final CommandSender sender, final String[] args, boolean searchPresent) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("player", (sender instanceof Player) ? sender : null);
        map.put("view", (sender instanceof Player) ? this.plugin.getAuctionPlayer(((Player) sender).getUniqueId()) : null);
        if (args.length <= 2) return map;
        String categoryName = String.join(" ", args).substring(args[0].length() + args[1].length() + 1);
        List<String> searchNames = new ArrayList<>(OpenCommand.getOptions(searchPresent).keySet());
        boolean setupView = false;
        for (String searchName : searchNames) {
            if (!categoryName.contains("-" + searchName)) continue;
            String argument = null;
            // The start offset skips the dash, the key and one space, so in " -page 3 -sort price"
            // the value begins at 3. A flag at the very end with no space after it throws in
            // substring and leaves argument null.
            try {
                // Take the text after the option, strip quotes and cut it off at the next option
                argument = this.quotePattern.matcher(categoryName.substring(categoryName.indexOf("-" + searchName) + searchName.length() + 2)).replaceAll("$1").trim();
                for (String nextOption : searchNames) {
                    int index = argument.indexOf("-" + nextOption);
                    if (index == -1) continue;
                    argument = argument.substring(0, index).trim();
                }
            } catch (StringIndexOutOfBoundsException ignored) {}
            // Value options store their parsed result and skip the player lookup below. A bad
            // auction id becomes -1, a bad page becomes 0, and an unknown or missing sort name
            // leaves sort unset.
            switch (searchName) {
                case "search":
                    map.put("search", argument);
                    continue;
                case "auction":
                    map.put("auction", this.plugin.getPlayerAuction(NumberParser.parseLongOrDefault(argument, -1L), sender));
                    continue;
                case "page":
                    map.put("page", NumberParser.parseIntOrDefault(argument, 0));
                    continue;
                case "sort":
                    try {
                        map.put("sort", AuctionSortType.valueOf(argument.toUpperCase()));
                    } catch (Throwable ignored) {}
                    continue;
            }
            // Only player and view get past the switch. Without their permission, the sender's
            // defaults stay.
            String perm = getOptions(searchPresent).get(searchName);
            if (perm == null || !sender.hasPermission(perm)) continue;
            OfflinePlayer offlinePlayer = argument == null || argument.trim().isEmpty() ? null : Bukkit.getOfflinePlayer(argument);
            // A name that has never joined and is not online counts as unknown, which sets the
            // viewer to null.
            boolean skip = offlinePlayer == null || !offlinePlayer.hasPlayedBefore() && !offlinePlayer.isOnline();
            // Each player or view option overwrites the viewer until a view option has been
            // handled. Since player is listed before view, an explicit -view wins over the viewer
            // set by -player.
            if (!setupView) map.put("view", skip ? null : this.plugin.getAuctionPlayer(offlinePlayer.getUniqueId()));
            switch (searchName) {
                case "player":
                    map.put("player", offlinePlayer == null ? null : offlinePlayer.getPlayer());
                    break;
                case "view":
                    setupView = true;
                    break;
            }
        }
        return map;
    }

    /**
     * Returns the option keys in a fixed order, each mapped to the permission it needs (null means
     * none). An option is dropped when its open-command-options.<key>-option flag is false
     * (default true), except that search is always kept when searchPresent is false.
     */
    public static Map<String, String> getOptions(boolean searchPresent) {
        Map<String, String> map = new LinkedHashMap<String, String>() {{
            this.put("player", "pa.admin.open");
            this.put("view", "pa.admin.open");
            this.put("search", null);
            this.put("auction", null);
            this.put("page", null);
            this.put("sort", null);
        }};
        for (Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, String> entry = iterator.next();
            String key = entry.getKey();
            if (!searchPresent && key.equals("search") || CommandRegistryKeys.getConfig().getBoolean("open-command-options." + entry.getKey() + "-option", true)) {
                continue;
            }
            iterator.remove();
        }
        return map;
    }
}
