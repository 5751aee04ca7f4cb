/*
 * Handles the open subcommand, which opens one of the plugin's menus for a player, and lets an
 * admin open it for someone else or view it as someone else. execute first calls parseArguments to
 * turn trailing "-key value" flags into a map. It stores the search, viewed player and selected
 * auction on the target's GuiPlayer. It then strips the flags from the text to get a menu title,
 * category name or recent-type name, and opens the first enabled menu that matches.
 * getArgumentKeys supplies the ordered flag names that parseArguments, execute and tabComplete all
 * share, and the constructor builds the openers map once from the registered menus.
 */
package com.obsavex.playerauctions.commands.subcommands;

import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.AuctionSortType;
import com.obsavex.playerauctions.api.auction.recent.RecentAuctionType;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.commands.MainCommand;
import com.obsavex.playerauctions.core.AuctionManager;
import com.obsavex.playerauctions.core.EntryRegistry;
import com.obsavex.playerauctions.framework.command.core.CommandContext;
import com.obsavex.playerauctions.framework.command.core.base.Handler;
import com.obsavex.playerauctions.framework.command.core.base.SubCommand;
import com.obsavex.playerauctions.gui.AuctionMenu;
import com.obsavex.playerauctions.gui.ConfiguredSearchMenu;
import com.obsavex.playerauctions.gui.MenuRenderer;
import com.obsavex.playerauctions.gui.auction.BiddingMenu;
import com.obsavex.playerauctions.gui.auction.CategoryMenu;
import com.obsavex.playerauctions.gui.auction.ConfirmMenu;
import com.obsavex.playerauctions.gui.auction.PlayerAuctionsMenu;
import com.obsavex.playerauctions.gui.auction.PreviewMenu;
import com.obsavex.playerauctions.gui.auction.RecentMenu;
import com.obsavex.playerauctions.gui.base.entry.ActionEntry;
import com.obsavex.playerauctions.model.GuiPlayer;
import com.obsavex.playerauctions.utils.AuctionUtils;
import com.obsavex.playerauctions.utils.ConfigUtils;
import com.obsavex.playerauctions.utils.NumberParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class OpenCommand extends SubCommand implements Handler {
    private final AuctionManager auctionManager;
    /* Menus that can only be opened while an existing auction is selected */
    private final Map<String, Consumer<Player>> openers;
    /**
     * Captures the text between the first pair of double quotes, so a multi-word flag value such
     * as -search "diamond sword" survives the later split on spaces.
     */
    private final Pattern quotedPattern;

    public OpenCommand() {
        super(ConfigUtils.getString(MainCommand.getSubCommandSettings(), "open-command-name"));
        this.auctionManager = AuctionManager.getInstance2();
        this.openers = new HashMap<>();
        this.setAliases(
                MainCommand.getSubCommandSettings().getStringList("open-command-aliases").toArray(new String[0])
        );
        this.setPermissions(new String[]{"pa.open"});
        this.setEnabled(MainCommand.getSubCommandSettings().getBoolean("open-command"));
        this.setParentCommand(MainCommand.getMainCommandName());
        this.quotedPattern = Pattern.compile("\"([^\"]*)\"");
        // Only bidding, confirm and preview menus are keyed here by title, and execute consults
        // the keys to refuse those titles unless a live auction is selected.
        for (ActionEntry entry : auctionManager.getMenuHandler().getEntries()) {
            MenuRenderer menu = (MenuRenderer) entry;
            if (menu instanceof BiddingMenu || menu instanceof ConfirmMenu || menu instanceof PreviewMenu) {
                this.openers.put(menu.getTitle(), entry::open);
            }
        }
    }

    @Override
    public void execute(CommandContext context) {
        CommandSender sender = context.getSender();
        String[] args = context.getArgs();
        EntryRegistry entryRegistry = auctionManager.getMenuHandler();
        HashMap<String, Object> arguments = this.parseArguments(sender, args);
        // Either value is null when the console runs the command without a -player flag. It is
        // also null when -player names someone who is not online, or when an admin flag names a
        // player who has never joined and is not online.
        if (arguments.get("player") == null || arguments.get("view") == null) {
            AuctionUtils.sendMessage(
                    sender, ConfigUtils.getString(ConfigUtils.getLanguage(sender), "lang.errors.no-player-joined")
            );
            return;
        }
        APlayer player = this.auctionManager.getAuctionPlayer(((Player) arguments.get("player")).getUniqueId());
        GuiPlayer guiPlayer = (GuiPlayer) player.getGUIPlayer();
        // Without a -search or a matching -auction flag these setters receive null, so values from
        // a previous open are not carried over.
        guiPlayer.setSearch((String) arguments.get("search"));
        guiPlayer.setViewingUUID(((APlayer) arguments.get("view")).getUUID());
        guiPlayer.setPlayerAuction((Auction) arguments.get("auction"));
        AuctionUtils.debug("Viewing the GUI as: " + ((APlayer) arguments.get("view")).getName());
        AuctionUtils.debug("Opening the GUI for: " + ((Player) arguments.get("player")).getName());

        // args[0] is the subcommand word itself, so with no further argument the category menu
        // opens.
        if (args.length <= 1) {
            entryRegistry.getEntry(CategoryMenu.class).open((Player) arguments.get("player"));
            return;
        }
        // Page flags are one-based for the user and handleSearchClick gets the zero-based index,
        // so "-page 3" passes 2. Nothing happens if no page flag was parsed.
        Consumer<ConfiguredSearchMenu> configurePage = (menu) -> {
            if (!arguments.containsKey("page")) return;

            menu.handleSearchClick(
                    (Player) arguments.get("player"),
                    ((Integer) arguments.get("page")) - 1
            );
        };

        // Drops the subcommand word and its space, then cuts at each flag found, which leaves the
        // text before the earliest flag. For example, "open Recent Sold -page 2 -player Bob"
        // becomes "Recent Sold".
        String main = String.join(" ", args).substring(args[0].length() + 1);
        for (String str : this.getArgumentKeys().keySet()) {
            if (!main.contains("-" + str)) continue;
            main = main.substring(0, main.indexOf("-" + str)).trim();
        }

        String finalMain = main;
        // Entries are tried in registry order and the first match returns, so a name claimed by
        // two entries resolves to whichever comes first.
        for (ActionEntry entry : entryRegistry.getEntries()) {
            MenuRenderer menu = (MenuRenderer) entry;

            // When the loop reaches a CategoryMenu entry, a name matching an auction category sets
            // that category on the GuiPlayer. It then prepares the PlayerAuctionsMenu and hands it
            // to applyCategorySort, instead of opening a menu by title.
            if (menu instanceof CategoryMenu) {
                if (menu.getTitle().equalsIgnoreCase(finalMain) && ((CategoryMenu) menu).isEnabled()) {
                    guiPlayer.setCurrentMenu(entry);
                    entry.open((Player) arguments.get("player"));
                    return;
                }
                ACategory category = this.auctionManager.getAuctionCategory(finalMain);
                // A name that is neither this menu's title nor a category moves on to later
                // entries.
                if (category == null) continue;

                guiPlayer.setCategory(category);
                PlayerAuctionsMenu playerAuctionsMenu = entryRegistry.getEntry(PlayerAuctionsMenu.class);
                playerAuctionsMenu.prepare((Player) arguments.get("player"));

                configurePage.accept(playerAuctionsMenu);
                menu.applyCategorySort(playerAuctionsMenu, guiPlayer, category);
                return;
            } else if (entry instanceof RecentMenu && ((ConfiguredSearchMenu) entry).isEnabled()) {
                /* recent menus are matched by their recent type names instead of the menu title */
                for (RecentAuctionType recentAuctionType : RecentAuctionType.values()) {
                    // Recent types are matched by their default-language names, not the sender's
                    // language and not the menu title.
                    if (!recentAuctionType.getName(ConfigUtils.getDefaultLanguage()).equalsIgnoreCase(finalMain)) continue;

                    guiPlayer.setRecentActionType(recentAuctionType);
                    configurePage.accept((ConfiguredSearchMenu) entry);
                    entry.open((Player) arguments.get("player"));
                    return;
                }
                continue;
            } else if (!menu.getTitle().equalsIgnoreCase(finalMain)) continue;

            // Disabled menus are skipped rather than rejected, so a later entry with the same
            // title can still match; if none does, invalid-category is sent.
            if ((entry instanceof AuctionMenu && !((AuctionMenu) entry).isEnabled())
                    || (entry instanceof ConfiguredSearchMenu && !((ConfiguredSearchMenu) entry).isEnabled())) continue;

            Auction auction = guiPlayer.getPlayerAuction();

            // Titles in openers need an unexpired auction selected through -auction. Otherwise the
            // selection is cleared and the command stops with auction-dont-exist.
            if (this.openers.containsKey(menu.getTitle()) && (auction == null || auction.hasExpired())) {
                guiPlayer.setPlayerAuction(null);
                AuctionUtils.sendMessage(
                        sender, ConfigUtils.getString(ConfigUtils.getLanguage(sender), "lang.errors.auction-dont-exist")
                );
                return;
            }
            if (entry instanceof AuctionMenu && ((AuctionMenu) entry).isEnabled()) {
                entry.open((Player) arguments.get("player"));
                return;
            }
            if (entry instanceof ConfiguredSearchMenu && ((ConfiguredSearchMenu) entry).isEnabled()) {
                // The sort type is null when no valid -sort flag was parsed.
                guiPlayer.setSortType((AuctionSortType) arguments.get("sort"));
                configurePage.accept((ConfiguredSearchMenu) entry);
                entry.open((Player) arguments.get("player"));
                return;
            }
            entry.open((Player) arguments.get("player"));
            return;
        }
        AuctionUtils.sendMessage(
                sender, ConfigUtils.getString(ConfigUtils.getLanguage(sender), "lang.errors.invalid-category")
        );
    }

    @Override
    public List<String> tabComplete(CommandContext context) {
        // nums holds completion strings, not numbers.
        List<String> nums = new ArrayList<>();
        String[] args = context.getArgs();

        // args[0] is the subcommand, so length 2 means the first argument after it is being typed.
        switch (args.length) {
            case 2:
                // RecentMenu titles are left out because execute matches those menus by recent
                // type names, which are added two lines below.
                nums.addAll(this.auctionManager.getMenuHandler().getEntries().stream().filter(entry -> !(entry instanceof RecentMenu)).map(entry -> ((MenuRenderer) entry).getTitle()).collect(Collectors.toList()));
                nums.addAll(this.auctionManager.getAuctionCategories().stream().map(ACategory::getName).collect(Collectors.toList()));
                nums.addAll(Arrays.stream(RecentAuctionType.values()).map((type) -> type.getName(ConfigUtils.getDefaultLanguage())).collect(Collectors.toList()));
                break;
            default:
                // Later arguments offer online names to admins and each flag the sender has
                // permission for, or every flag with a null permission. Each flag has a trailing
                // space so the value can follow.
                if (args.length < 2) break;

                if (context.getSender().hasPermission("pw.admin.open")) {
                    nums.addAll(Bukkit.getOnlinePlayers().stream().map(Player::getName).collect(Collectors.toList()));
                }
                nums.addAll(this.getArgumentKeys().entrySet().stream().filter((entry) -> entry.getValue() == null || context.getSender().hasPermission(entry.getValue())).map((entry) -> {
                    return "-" + entry.getKey() + " ";
                }).collect(Collectors.toList()));
        }
        return nums;
    }

    /**
     * Defaults both the target and the viewed player to the sender when it is a Player, or to null
     * otherwise, and then lets flags override them.
     */
    public HashMap<String, Object> parseArguments(CommandSender sender, String[] args) {
        HashMap<String, Object> map = new HashMap<>();

        List<String> defaultKeys = new ArrayList<>(this.getArgumentKeys().keySet());
        // getArgumentKeys puts "player" at index 0 and "view" at index 1, which these two lookups
        // depend on.
        map.put(defaultKeys.get(0), sender instanceof Player ? sender : null);
        map.put(defaultKeys.get(1), sender instanceof Player ? this.auctionManager.getAuctionPlayer(((Player) sender).getUniqueId()) : null);

        // Two arguments mean the subcommand and a one-word menu name with no flags.
        if (args.length <= 2) return map;

        /* Skip the first two arguments, the rest are "-key value" flags */
        String[] arguments = String.join(" ", args).substring(args[0].length() + args[1].length() + 1).split("-");
        boolean viewFilled = false;

        for (int i = 0; i < arguments.length; i++) {
            if (i == 0) continue;
            String str = arguments[i];
            // A flag without a value, such as a trailing "-page", splits to one token and is
            // ignored.
            if (str.split(" ").length <= 1) continue;

            String keyText = str.split(" ")[0];
            String key = keyText.toLowerCase();
            // Keys are lowercased so flags are case-insensitive; the value keeps its case.
            String value = str.replace(keyText + " ", "");

            /* Allow values to be surrounded in "" to prevent breaking with multiple words */
            Matcher matcher = this.quotedPattern.matcher(value);
            // Without quotes only the first word counts, so "-search diamond sword" yields
            // "diamond".
            if (matcher.find()) {
                value = matcher.group(1);
            } else {
                value = value.split(" ")[0];
            }

            switch (key) {
                case "page":
                    map.put(key, NumberParser.parseInt(value, 0));
                    break;
                case "auction":
                    // execute treats a null lookup result as no selection and then refuses
                    // auction-only menus.
                    map.put(key, this.auctionManager.getPlayerAuction(NumberParser.parseLong(value, -1L)));
                    break;
                case "search":
                    map.put(key, value);
                    break;
                case "sort":
                    try {
                        // An unknown sort name makes valueOf throw, which is swallowed so the key
                        // stays absent.
                        map.put(key, AuctionSortType.valueOf(value.toUpperCase()));
                    } catch (Exception ignore) {}
                    break;
                default:
                    // Any other key, including player and view, needs the admin permission.
                    // Without it the flag is dropped, and the sender stays both target and viewed
                    // player.
                    if (!sender.hasPermission("pw.admin.open")) break;
                    OfflinePlayer player = Bukkit.getOfflinePlayer(value);
                    // A name that never joined and is not online sets view to null, which makes
                    // execute reject the command.
                    boolean canIgnore = player.hasPlayedBefore() || player.isOnline();

                    // A player flag also sets the viewed player unless a view flag came earlier.
                    // Either order of "-player A -view B" opens for A as B, while "-player A"
                    // alone opens for A as A.
                    if (!viewFilled) map.put("view", canIgnore ? this.auctionManager.getAuctionPlayer(player.getUniqueId()) : null);

                    switch (key) {
                        case "player":
                            // Bukkit's getPlayer returns null for an offline player, so only
                            // online players can be targets.
                            map.put(key, player.getPlayer());
                            break;
                        case "view":
                            viewFilled = true;
                            break;
                    }
                    break;
            }
        }
        return map;
    }

    /**
     * Returns a new ordered map from flag name to the permission that tab completion requires,
     * with null meaning none. parseArguments relies on this order, reading the first two keys as
     * the player and view defaults.
     */
    public Map<String, String> getArgumentKeys() {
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
