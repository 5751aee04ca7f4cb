/*
 * Opens one of the auction menus for a target player, optionally as seen by another player and
 * with a search term. execute first calls parseArguments, which fills a map keyed by the names
 * from getOptionNames. It then stores the search and the viewed UUID on the target's
 * AuctionGuiPlayer before choosing a menu from the second argument. That argument is tried in turn
 * as myauctions, expiredauctions, category, a recent-auction type name from the GUI config, and
 * finally as free text naming a category. tabComplete offers the same choices, and gives player
 * names and option flags to holders of pa.admin.open.
 */
package com.obsavex.playerauctions.commands;

import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.recent.RecentAuctionType;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.commands.PluginConfig;
import com.obsavex.playerauctions.framework.command.core.CommandContext;
import com.obsavex.playerauctions.framework.command.core.base.Command;
import com.obsavex.playerauctions.framework.command.core.base.CommandHandler;
import com.obsavex.playerauctions.manager.AuctionManager;
import com.obsavex.playerauctions.manager.CommandToggles;
import com.obsavex.playerauctions.player.AuctionGuiPlayer;
import com.obsavex.playerauctions.utils.ChatUtils;
import com.obsavex.playerauctions.utils.ConfigManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class OpenCommand extends Command implements CommandHandler {

    private final AuctionManager auctionManager = AuctionManager.getInstance();

    /**
     * The name, aliases and enabled flag all come from plugin config keys; running the command
     * needs pa.open.
     */
    public OpenCommand() {
        super(ConfigManager.getString(PluginConfig.getConfig(), "open-command-name"));
        setAliases(PluginConfig.getConfig().getStringList("open-command-aliases").toArray(new String[0]));
        setPermissions(new String[]{"pa.open"});
        setEnabled(PluginConfig.getConfig().getBoolean("open-command"));
        setCommandOptions(PluginConfig.getCommandOptions());
    }

    @Override
    public void execute(CommandContext c) {
        CommandSender sender = c.getSender();
        String[] args = c.getArgs();

        CommandToggles toggles = auctionManager.getCommandToggles();
        HashMap<String, Object> parsed = parseArguments(sender, args);

        // A console sender has no default target or view, so it gets this message unless a -player
        // option names an online player. A player name that has never joined and is not online
        // also leaves the view null.
        if(parsed.get("player") == null || parsed.get("view") == null) {
            ChatUtils.sendMessage(sender, ConfigManager.getString(ConfigManager.getLanguageConfig(), "lang.errors.no-player-joined"));
            return;
        }

        // Search and viewed UUID are stored on the target's GUI player, and the target may differ
        // from the sender.
        AuctionGuiPlayer guiPlayer = (AuctionGuiPlayer) this.auctionManager.getAuctionPlayer(((Player) parsed.get("player")).getUniqueId()).getGUIPlayer();

        guiPlayer.setSearch((String) parsed.get("search"));
        guiPlayer.setViewing(((APlayer) parsed.get("view")).getUUID());

        ChatUtils.log("Viewing the GUI as: " + ((APlayer) parsed.get("view")).getName());
        ChatUtils.log("Opening the GUI for: " + ((Player) parsed.get("player")).getName());

        // With only the sub command given, the category menu opens without a toggle check.
        if (args.length <= 1) {
            toggles.getCategoryMenu().open((Player) parsed.get("player"), true);
            return;
        }

        // Each named menu opens only when its toggle is on; otherwise the word falls through to
        // the later checks. The final flag is true only when no -search was given.
        if(args[1].equalsIgnoreCase("myauctions") && toggles.getMyAuctionsMenu().isEnabled()) {
            toggles.getMyAuctionsMenu().open(
                    (APlayer) parsed.get("view"),
                    (Player) parsed.get("player"),
                    0, guiPlayer.getSearch() == null
            );
            return;
        }

        if(args[1].equalsIgnoreCase("expiredauctions") && toggles.getExpiredAuctionsMenu().isEnabled()) {
            toggles.getExpiredAuctionsMenu().open(
                    (APlayer) parsed.get("view"),
                    (Player) parsed.get("player"),
                    0, guiPlayer.getSearch() == null
            );
            return;
        }

        if(args[1].equalsIgnoreCase("category") && toggles.getCategoryMenu().isEnabled()) {
            toggles.getCategoryMenu().open(
                    (Player) parsed.get("player"),
                    true);
            return;
        }


        // Recent types are matched case-insensitively against their display names from the GUI
        // config, so editing those names changes what must be typed.
        RecentAuctionType recentType = Arrays.stream(RecentAuctionType.values())
                .filter(val -> args[1].equalsIgnoreCase(val.getName(ConfigManager.getGuiConfig())))
                .findFirst().orElse(null);
        if(recentType != null && toggles.getRecentAuctionsMenu().isEnabled()) {
            toggles.getRecentAuctionsMenu().open(
                    (APlayer) parsed.get("view"),
                    (Player) parsed.get("player"),
                    recentType,
                    0, guiPlayer.getSearch() == null);
            return;
        }

        // Example: "open Tool Kit -search "iron"" gives "Tool Kit -search iron" once quotes are
        // removed, and the loop below strips "-search iron" to leave "Tool Kit".
        if (toggles.getCategoryMenu().isEnabled()) {
            // The remaining text without the parsed options is the category name
            String categoryName = String.join(" ", args).substring(args[0].length() + 1).replace("\"", "");
            // The sender and view entries are objects, so their player names are matched instead.
            for (Map.Entry<String, Object> entry : parsed.entrySet()) {
                Object value = entry.getValue() instanceof Player ? ((Player) entry.getValue()).getName()
                        : entry.getValue() instanceof APlayer ? ((APlayer) entry.getValue()).getName() : entry.getValue();
                // Pattern.quote makes the value match literally. (?i) is needed because
                // parseArguments accepts option names in any case.
                categoryName =
                        categoryName.replaceAll("(?i)" + Pattern.quote("-" + entry.getKey() + " " + value), "").trim();
            }
            ACategory category = this.auctionManager.getAuctionCategory(categoryName);
            if (category == null) {
                ChatUtils.sendMessage(sender, ConfigManager.getString(ConfigManager.getLanguageConfig(), "lang.errors.invalid-category"));
                return;
            }
            // The category menu is opened with the target's APlayer, not the viewed player's.
            toggles.getCategoryAuctionsMenu().open(this.auctionManager.getAuctionPlayer(((Player) parsed.get("player")).getUniqueId()), category, 0, guiPlayer.getSearch()==null);
            return;
        }

        // Reached only when the category menu toggle is off.
        toggles.getCategoryMenu().open((Player) parsed.get("player"), true);
    }

    @Override
    public List<String> tabComplete(CommandContext c) {
        List<String> completeList = new ArrayList<>();

        String[] args = c.getArgs();

        // args[0] is the sub command, so a length of 2 means the first argument is being typed. At
        // lengths 0 and 1 the default branch's check leaves the list empty.
        switch (args.length) {
            case 2:
                if (this.auctionManager.getCommandToggles().getMyAuctionsMenu().isEnabled()) {
                    completeList.add("myauctions");
                }
                if (this.auctionManager.getCommandToggles().getExpiredAuctionsMenu().isEnabled()) {
                    completeList.add("expiredauctions");
                }
                if(this.auctionManager.getCommandToggles().getRecentAuctionsMenu().isEnabled()) {
                    completeList.addAll(Arrays.stream(RecentAuctionType.values()).map(val -> val.getName(ConfigManager.getGuiConfig())).collect(Collectors.toList()));
                }
                if(this.auctionManager.getCommandToggles().getCategoryMenu().isEnabled()) {
                    completeList.addAll(this.auctionManager.getCategories().stream().map(ACategory::getName).collect(Collectors.toList()));
                    completeList.add("category");
                }
                break;
            default:
                if (args.length >= 2 && c.getSender().hasPermission("pa.admin.open")) {
                    completeList.addAll(Bukkit.getOnlinePlayers().stream().map(OfflinePlayer::getName).collect(Collectors.toList()));
                    // Each flag keeps a trailing space so the value can follow directly.
                    completeList.addAll(getOptionNames().stream().map(val -> "-" + val + " ").collect(Collectors.toList()));
                }
                break;
        }

        return completeList;
    }

    // Reads "-option value" pairs after the second argument; quoted values may contain spaces.
    public HashMap<String, Object> parseArguments(CommandSender sender, String[] args) {
        HashMap<String, Object> arguments = new HashMap<>();

        // By default the sender is both target and viewed player; a console sender gets null for
        // both. Indexes 0 and 1 rely on the order in getOptionNames.
        arguments.put(getOptionNames().get(0), sender instanceof Player ? sender : null);
        arguments.put(getOptionNames().get(1), sender instanceof Player ? this.auctionManager.getAuctionPlayer(((Player) sender).getUniqueId()) : null);

        // Once -view is given, later player options no longer change the viewed player
        boolean viewUsed = false;

        // The substring drops args[0], args[1] and one space. For "open myauctions -player Bob"
        // the offset is 4+10+1=15, so rest is " -player Bob".
        if(args.length > 2 && sender.hasPermission("pa.admin.open")) {
            String rest =
                    String.join(
                            " ",
                            args).substring(args[0].length() + args[1].length() + 1);
            // Piece 0 is the text before the first flag and is skipped; each other piece is one
            // flag with its value, such as "player Bob".
            String[] split = rest.split("-");

            Pattern p = Pattern.compile("\"([^\"]*)\"");


            for (int i = 0, splitLength = split.length; i < splitLength; i++) {
                if(i == 0) continue;

                String str = split[i];
                // A piece with no space, such as a trailing "-search", carries no value and is
                // ignored.
                if (str.split(" ").length > 1) {
                    String optionText = str.split(" ")[0];
                    String option = optionText.toLowerCase();
                    str = str.replace(optionText + " ", "");

                    Matcher m = p.matcher(str);
                    String value;

                    // A quoted value keeps its spaces: the piece search "iron sword" yields iron
                    // sword. An unquoted value keeps only its first word.
                    if (m.find()) {
                        value = m.group(1);
                    } else {
                        value = str.split(" ")[0];
                    }
                    switch (option) {
                        case "search":
                            arguments.put("search", value);
                            break;
                        default:
                            // Every option other than search is read as a player name.
                            OfflinePlayer player = Bukkit.getOfflinePlayer(value);
                            boolean invalidPlayer = !player.hasPlayedBefore() && !player.isOnline();
                            // With "-player Bob -view Ann", the view becomes Bob and then Ann.
                            // With "-view Ann -player Bob", Bob becomes the target and the view
                            // stays Ann.
                            if(!viewUsed) {
                                arguments.put("view", invalidPlayer ? null : this.auctionManager.getAuctionPlayer(player.getUniqueId()));
                            }
                            switch (option) {
                                case "player":
                                    // getPlayer returns null for an offline player, so execute
                                    // then stops with the no-player message.
                                    arguments.put("player", player.getPlayer());
                                    break;
                                case "view":
                                    viewUsed = true;
                            }
                    }
                }
            }
        }

        return arguments;
    }

    /**
     * parseArguments reads index 0 as the target and index 1 as the view.
     */
    public List<String> getOptionNames() {
        return Arrays.asList("player", "view", "search");
    }
}
