/*
 * Handles the open sub-command, which reads the words after the sub-command name as a menu,
 * category or recent-auction type and opens the match for a player. The constructor reads the
 * command's name, aliases and enabled flag from config and records which registered menus require
 * a selected auction. On execute, parseOptions first turns the dash options into typed values,
 * with the target player and the viewed auction player defaulting to the sender. Those values are
 * stored on the target's GuiPlayer, then the registry's menus are walked in order and the first
 * match is opened. tabComplete offers the same names and option flags that execute accepts.
 */
package com.obsavex.playerauctions.commands.sub;

import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.AuctionSortType;
import com.obsavex.playerauctions.api.auction.recent.RecentAuctionType;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.commands.Config;
import com.obsavex.playerauctions.gui.BaseMenu;
import com.obsavex.playerauctions.gui.GuiItem;
import com.obsavex.playerauctions.gui.MenuItem;
import com.obsavex.playerauctions.gui.framework.menu.GuiElement;
import com.obsavex.playerauctions.gui.menus.AuctionsMenu;
import com.obsavex.playerauctions.menus.CategoryMenu;
import com.obsavex.playerauctions.menus.PlayerAuctionsMenu;
import com.obsavex.playerauctions.gui.menus.PlayerBidsMenu;
import com.obsavex.playerauctions.gui.menus.RecentMenu;
import com.obsavex.playerauctions.gui.menus.SelectedAuctionMenu;
import com.obsavex.playerauctions.lib.command.core.CommandArgs;
import com.obsavex.playerauctions.lib.command.core.base.CommandBase;
import com.obsavex.playerauctions.lib.command.core.base.CommandExecutor;
import com.obsavex.playerauctions.expansion.AuctionManager;
import com.obsavex.playerauctions.expansion.GuiRegistry;
import com.obsavex.playerauctions.player.GuiPlayer;
import com.obsavex.playerauctions.utils.IntParser;
import com.obsavex.playerauctions.utils.Log;
import com.obsavex.playerauctions.utils.PluginConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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

public class OpenCommand extends CommandBase implements CommandExecutor {

    private final AuctionManager plugin;
    /**
     * Keys are the names of menus that need a selected, unexpired auction; execute only checks
     * membership, so opening a listed name fails with an error when no valid -auction was given.
     */
    private final Map<String, Consumer<Player>> guiActions;
    /**
     * Removes one double quote from the start and one from the end of an option value, so -search
     * "diamond sword" yields diamond sword; quotes inside the value are kept.
     */
    private final Pattern quotePattern;

    public OpenCommand() {
        // The command word comes from the open-command-name config entry rather than a fixed
        // string.
        super(PluginConfig.getString(Config.getConfig(), "open-command-name"));
        this.plugin = AuctionManager.getInstance();
        this.guiActions = new HashMap<>();
        this.setAliases(Config.getConfig().getStringList("open-command-aliases")
            .toArray(new String[0]));
        this.setPermission(new String[]{"pa.open"});
        this.setEnabled(Config.getConfig().getBoolean("open-command"));
        this.setDoNotRegister(Config.getDoNotRegister());
        this.quotePattern = Pattern.compile("^\"|\"$");
        //menus that need a selected auction to open
        for (GuiElement guiElement : this.plugin.getGuiRegistry().getMenus()) {
            final GuiItem menuItem = ((GuiItem) guiElement);
            if (!(menuItem instanceof AuctionsMenu) && !(menuItem instanceof PlayerBidsMenu) &&
                !(menuItem instanceof SelectedAuctionMenu))
                continue;
            // Keyed by the same getName value that execute later compares against, so menus
            // sharing a name collapse into one entry.
            this.guiActions.put(menuItem.getName(), guiElement::open);
        }
    }

    @Override
    public void execute(CommandArgs args) {
        final CommandSender sender = args.getSender();
        final String[] arguments = args.getArguments();
        final GuiRegistry guiRegistry = this.plugin.getGuiRegistry();
        // Always holds player and view entries, possibly null, because parseOptions fills both
        // from the sender before it looks at any options.
        final HashMap<String, Object> options = this.parseOptions(sender, arguments);

        //This check is to make sure that there is a player to be opening this gui
        //If this fails the player or the view option is missing, both are required.
        if (!(options.get("player") == null || options.get("view") == null)) {

            // The state is set on the target player's GuiPlayer, not the sender's, so an admin
            // using -player prepares and opens the menu for someone else.
            final GuiPlayer player = (GuiPlayer) this.plugin.getAuctionPlayer(((Player) options.get("player"))
                .getUniqueId()).getGUIPlayer();
            // Search, view UUID and auction are overwritten on every call, so an option left out
            // sets the stored value to null rather than keeping one from an earlier open.
            player.setSearch((String) options.get("search"));
            player.setViewUUID(((APlayer) options.get("view")).getUUID());
            player.setPlayerAuction((Auction) options.get("auction"));
            Log.debug("Viewing the GUI as: " + ((APlayer) options.get("view")).getName());
            Log.debug("Opening the GUI for: " + ((Player) options.get("player")).getName());
            // arguments[0] is the sub-command word itself, so a length of 1 means no menu name was
            // typed and the category menu opens by default.
            if (arguments.length <= 1) {
                ((CategoryMenu) guiRegistry.getMenu(CategoryMenu.class)).open(
                    (Player) options.get("player"));
                return;
            }

            //applies the requested page, if one was given
            final Consumer<BaseMenu> after = (gui) -> {
                if (!options.containsKey("page")) return;
                // -page is one-based for the user: -page 3 calls setPage with 2.
                gui.setPage((Player) options.get("player"), ((int) options.get("page")) - 1);
            };

            //strip the options off the menu name
            String optionString = String.join(" ", arguments).substring(arguments[0].length() + 1);
            // The joined arguments minus the sub-command word are cut at each option flag found:
            // open Weapons -page 2 -sort price gives Weapons -page 2 -sort price, then Weapons.
            // Every cut shortens the string further, so the result is the text before the earliest
            // flag whatever the key order.
            for (String arg : this.getOptions().keySet()) {
                if (!optionString.contains("-" + arg)) continue;
                optionString = optionString.substring(0, optionString.indexOf(("-" + arg))).trim();
            }

            //figure out which gui
            for (final GuiElement guiElement : guiRegistry.getMenus()) {
                // Menus are tried in registry order and the first match returns, so the category
                // menu's position decides whether a menu whose name equals a category name wins.
                final GuiItem guiItem = ((GuiItem) guiElement);

                //build the category menu
                if (guiItem instanceof CategoryMenu) {
                    // Typing the category menu's own name opens the category overview itself,
                    // provided that menu is enabled.
                    if (guiItem.getName().equalsIgnoreCase(optionString) &&
                        ((CategoryMenu) guiItem).isEnabled()) {
                        player.setOpenMenu(guiElement);
                        guiElement.open((Player) options.get("player"));
                        return;
                    }

                    // Any other text is looked up as an auction category at the category menu's
                    // turn in the loop; when no category has that name the loop moves on and tries
                    // the remaining menus by name.
                    final ACategory category = this.plugin
                        .getAuctionCategory(optionString);
                    if (category == null) continue;
                    player.setCategory(category);
                    // A missing or invalid -sort passes null as the sort type.
                    player.setSortType((AuctionSortType) options.get("sort"), null);
                    final PlayerAuctionsMenu playerAuctionsMenu = guiRegistry
                        .getMenu(PlayerAuctionsMenu.class);
                    // The player is marked as opening before the page is applied and the category
                    // opened, and the id is removed from getOpeningPlayers right after, so the
                    // mark spans exactly this openCategory call.
                    playerAuctionsMenu.markOpening((Player) options.get("player"));
                    after.accept(playerAuctionsMenu);
                    guiItem.openCategory(playerAuctionsMenu, player, category);
                    playerAuctionsMenu.getOpeningPlayers().remove(((Player) options.get("player")).getUniqueId());
                    return;
                }

                // An enabled recent menu is never matched by its own name; the text must equal a
                // RecentAuctionType name in the default language, and a miss skips the menu. A
                // disabled recent menu falls through to the name checks below.
                if (guiElement instanceof RecentMenu && ((BaseMenu) guiElement).isEnabled()) {
                    for (final RecentAuctionType type : RecentAuctionType.values()) {
                        if (!type.getName(PluginConfig.getDefaultLanguage())
                            .equalsIgnoreCase(optionString)) continue;
                        player.setRecentActionType(type);
                        after.accept(((BaseMenu) guiElement));
                        guiElement.open((Player) options.get("player"));
                        return;
                    }
                    continue;
                }

                //if its not a category, it must be a gui if it exists
                if (!guiItem.getName().equalsIgnoreCase(optionString)) continue;

                //menus that need an auction can't be opened without a valid one
                final Auction playerAuction = player.getPlayerAuction();
                // When a menu listed in guiActions has no auction, or -auction named an expired
                // one, the stored auction is cleared and an error is sent instead of opening.
                if (this.guiActions.containsKey(guiItem.getName()) &&
                    (playerAuction == null || playerAuction.hasExpired())) {
                    player.setPlayerAuction(null);
                    Log.send(sender, PluginConfig.getString(PluginConfig.getLanguageConfig(sender),
                        "lang.errors.auction-dont-exist"));
                    return;
                }

                //check if the guiElement is a menu item
                if ((guiElement instanceof MenuItem) && ((MenuItem) guiElement).isEnabled()) {
                    guiElement.open((Player) options.get("player"));
                    return;
                }

                //check if the guiElement is a full menu
                if ((guiElement instanceof BaseMenu) && ((BaseMenu) guiElement).isEnabled()) {
                    player.setSortType((AuctionSortType) options.get("sort"), null);
                    after.accept((BaseMenu) guiElement);
                    guiElement.open((Player) options.get("player"));
                    return;
                }

                //otherwise just open it, unless it is a disabled menu or menu item
                if ((guiElement instanceof MenuItem) || (guiElement instanceof BaseMenu)) continue;
                guiElement.open((Player) options.get("player"));
                return;
            }

            // Reached when nothing in the registry matched the text as a menu name, category or
            // recent type.
            Log.send(sender, PluginConfig.getString(PluginConfig.getLanguageConfig(sender),
                "lang.errors.invalid-category"));
            return;
        }
        // Reached when the console sends without -player, or when -player or -view names someone
        // who has never joined, or -player names someone who is offline.
        Log.send(sender, PluginConfig.getString(PluginConfig.getLanguageConfig(sender),
            "lang.errors.no-player-joined"));
    }

    @Override
    public List<String> tabComplete(CommandArgs args) {
        List<String> list = new ArrayList<>();
        String[] arguments = args.getArguments();
        // Counts follow execute: arguments[0] is the sub-command, so length 2 completes the menu
        // name and every later position completes options.
        switch (arguments.length) {
            case 2:
                // Recent menus are left out by name because execute matches them by recent type
                // name, which is added below.
                list.addAll(this.plugin.getGuiRegistry().getMenus().stream()
                    .filter(element -> !(element instanceof RecentMenu))
                    .map(element -> ((GuiItem) element).getName()).collect(Collectors.toList()));
                list.addAll(this.plugin.getAuctionCategories().stream().map(ACategory::getName)
                    .collect(Collectors.toList()));
                list.addAll(Arrays.stream(RecentAuctionType.values())
                    .map(recent -> recent.getName(PluginConfig.getDefaultLanguage())).collect(Collectors.toList()));
                break;
            default:
                if (arguments.length < 2) break;
                // Player names are offered only to senders holding the permission parseOptions
                // requires before it accepts -player and -view.
                if (args.getSender().hasPermission("pw.admin.open"))
                    list.addAll(Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName).collect(Collectors.toList()));
                // An option whose permission in getOptions is null is offered to everyone; the
                // trailing space lets the value be typed straight after the flag.
                list.addAll(this.getOptions().entrySet().stream()
                    .filter(option -> option.getValue() == null ||
                        args.getSender().hasPermission(option.getValue()))
                    .map(option -> "-" + option.getKey() + " ")
                    .collect(Collectors.toList()));
                break;
        }
        return list;
    }

    //parses all the sub args that are used in the command like:
    //-auction, -search, -page, etc.
    public HashMap<String, Object> parseOptions(CommandSender sender, String[] arguments) {
        // An option that was not given has no key in this map, which is how execute detects a
        // missing page.
        final HashMap<String, Object> optionMap = new HashMap<>();
        // Index 0 and 1 are player and view because getOptions inserts them first into a
        // LinkedHashMap.
        final List<String> options = new ArrayList<>(this.getOptions().keySet());
        //parse the base gui args, always check if its a player, might be console
        optionMap.put(options.get(0),
            (sender instanceof Player) ? sender : null);
        optionMap.put(options.get(1),
            (sender instanceof Player) ?
                this.plugin.getAuctionPlayer(((Player) sender).getUniqueId()) : null);
        // With only the sub-command and the menu name there are no options, so the sender defaults
        // are the result.
        if (arguments.length <= 2) return optionMap;

        //parse sub args, like open <gui> <options>
        String optionString = String.join(" ", arguments)
            .substring(arguments[0].length() + arguments[1].length() + 1);
        // The cut above keeps the space before the first option: for open Weapons -page 2 it
        // starts at 4 + 7 + 1 = 12 and leaves " -page 2".
        final List<String> optionKeys = new ArrayList<>(this.getOptions().keySet());
        // Set once -view has been handled; since player is iterated before view, a -view value
        // replaces the view that -player stored.
        boolean isView = false;
        for (final String key : optionKeys) {
            // Each key is handled at most once and only its first occurrence is read, because
            // indexOf finds the earliest match.
            if (!optionString.contains("-" + key)) continue;
            //parse the key to a java value so we can use it in the plugin
            try {
                // The value starts past the dash, the key and one space: in " -page 2" indexOf
                // gives 1, plus 4 + 2 gives 7, so data is "2". A flag at the very end puts the
                // start past the string's length, which throws the exception caught below and
                // skips that option.
                String data = optionString.substring(optionString
                        .indexOf("-" + key) + key.length() + 2);

                //cut the value off at the next option
                for (final String subKey : optionKeys) {
                    // Cutting at any other flag in the remainder ends the value before the next
                    // option, so -search red wool -page 2 yields red wool.
                    final int index = data.indexOf("-" + subKey);
                    if (index == -1) continue;
                    data = data.substring(0, index).trim();
                }
                data = this.quotePattern.matcher(data).replaceAll("");
                switch (key) {
                    case "player":
                        // fall through
                    case "view":
                        //only admins may choose the player or the view
                        if (!sender.hasPermission("pw.admin.open")) continue;
                        //if its a player then assign the player from string
                        final OfflinePlayer bukkitPlayer = Bukkit.getOfflinePlayer(data);
                        // Without the admin permission the continue above jumps to the next key of
                        // the outer loop, leaving the sender defaults. A name that has never
                        // joined and is not online sets view to null.
                        final boolean error = !bukkitPlayer.hasPlayedBefore() && !bukkitPlayer.isOnline();
                        if (!isView)
                            optionMap.put("view", !error ?
                                this.plugin.getAuctionPlayer(bukkitPlayer.getUniqueId()) : null);
                        // getPlayer returns null for an offline player, which makes execute report
                        // no-player-joined even when view was found.
                        if (key.equals("player")) optionMap.put("player", bukkitPlayer.getPlayer());
                        else isView = true;
                        break;
                    // A non-numeric id becomes -1 for the lookup; a null result makes
                    // auction-requiring menus report that the auction does not exist.
                    case "auction":
                        //assign the auction
                        optionMap.put("auction", this.plugin
                            .getPlayerAuction(IntParser.parseLong(data, -1L)));
                        break;
                    // The raw one-based number is stored; execute subtracts one when applying it.
                    case "page":
                        //assign the page
                        optionMap.put("page", IntParser.parseInt(data, 0));
                        break;
                    case "sort":
                        //the sort args
                        try {
                            // The value is upper-cased before valueOf, so any casing of a constant
                            // name matches; an unknown name throws, is ignored and leaves sort
                            // absent.
                            optionMap.put("sort", AuctionSortType.valueOf(data.toUpperCase()));
                        } catch (Exception ignored) {
                            //invalid enum option, just go with the default
                        }
                        break;
                    // The search text keeps its inner spaces; only the outer quotes were removed.
                    case "search":
                        //assign the search string
                        optionMap.put("search", data);
                        break;
                }
            } catch (StringIndexOutOfBoundsException ignored) {
                //the option has no value after it
            }
        }
        return optionMap;
    }

    /**
     * A new map is built on each call, in an insertion order that parseOptions relies on; each
     * value is the permission a sender needs to see that flag in tab completion, null meaning
     * none.
     */
    public Map<String, String> getOptions() {
        return new LinkedHashMap<String, String>() {{
            put("player", "pw.admin.open");
            put("view", "pw.admin.open");
            put("search", null);
            put("auction", null);
            put("page", null);
            put("sort", null);
        }};
    }
}
