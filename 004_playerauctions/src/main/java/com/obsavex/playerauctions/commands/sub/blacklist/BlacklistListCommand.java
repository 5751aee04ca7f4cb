/*
 * Shows the sender's blacklist one page at a time, ten names per page. execute turns an optional
 * 1-based page number from args[2] into a 0-based index and defaults to the first page. sendPage
 * rejects an empty list or an out-of-range page. It then renders the lang.blacklist-list template
 * around the slice of UUIDs for that page.
 */
package com.obsavex.playerauctions.commands.sub.blacklist;

import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.command.CommandRegistryKeys;
import com.obsavex.playerauctions.core.AuctionPlugin;
import com.obsavex.playerauctions.lib.command.api.CommandContext;
import com.obsavex.playerauctions.lib.command.api.base.SubCommand;
import com.obsavex.playerauctions.placeholder.Placeholders;
import com.obsavex.playerauctions.utils.ItemUtils;
import com.obsavex.playerauctions.utils.LangConfig;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class BlacklistListCommand extends SubCommand {

    private final AuctionPlugin plugin = AuctionPlugin.getImplementation();
    /**
     * Entries per page; both the page count and the slice bounds in sendPage are derived from this
     * value.
     */
    private final int pageSize = 10;

    public BlacklistListCommand() {
        super(LangConfig.getMessage(CommandRegistryKeys.getConfig(), "blacklist-command-name") + " " + LangConfig.getMessage(CommandRegistryKeys.getConfig(), "blacklist-list-command-name"));
        BlacklistCommand.configure(this);
    }

    @Override
    public void execute(CommandContext context) {
        CommandSender commandSender = context.getSender();
        APlayer auctionPlayer = this.plugin.getAuctionPlayer(((Player) commandSender).getUniqueId());
        String[] strings = context.getArgs();
        List < UUID > blacklistedPlayers = auctionPlayer.getBlacklistedPlayers();
        if (strings.length < 3) {
            this.sendPage(commandSender, 0, blacklistedPlayers);
            return;
        }
        int page;
        try {
            // Players type 1-based pages, and subtracting 1 makes them 0-based, so a typed "0"
            // becomes -1 and is rejected in sendPage as page not found.
            page = Integer.parseInt(strings[2]) - 1;
        } catch (Throwable throwable) {
            ItemUtils.sendMessage(commandSender, LangConfig.getMessage(LangConfig.getLang(commandSender), "lang.errors.not-a-number"));
            return;
        }
        this.sendPage(commandSender, page, blacklistedPlayers);
    }

    private void sendPage(CommandSender commandSender, int page, List < UUID > blacklistedPlayers) {
        if (blacklistedPlayers.isEmpty()) {
            ItemUtils.sendMessage(commandSender, LangConfig.getMessage(LangConfig.getLang(commandSender), "lang.errors.no-blacklisted-players"));
            return;
        }
        // Float division before ceil rounds a partial page up, so 23 entries give ceil(2.3) = 3
        // pages; an empty list never reaches this line because of the check above.
        int pages = (int) Math.ceil(blacklistedPlayers.size() / (float) this.pageSize);
        // Valid indexes run from 0 to pages - 1; with 3 pages, a typed page 4 (index 3) fails the
        // page + 1 > pages test.
        if (page + 1 > pages || page < 0) {
            ItemUtils.sendMessage(commandSender, LangConfig.getMessage(LangConfig.getLang(commandSender), "lang.errors.page-not-found"));
            return;
        }
        // For index 2 the slice is 20 to 30, and the size check in the entry loop stops it after
        // entry 23.
        int start = page * this.pageSize;
        int end = start + this.pageSize;
        for (String s : LangConfig.getLang(commandSender).getStringList("lang.blacklist-list")) {
            // %next% is always page + 2, even on the last page.
            s = s.replace("%page%", String.valueOf(page + 1))
                    .replace("%pages%", String.valueOf(pages))
                    .replace("%next%", String.valueOf(page + 2))
                    .replace("%total%", String.valueOf(blacklistedPlayers.size()));
            // A template line that contains %blacklisted% is not sent itself; it is replaced by
            // one lang.blacklist-entry message per player on the page, where %position% is the
            // 1-based index in the whole list.
            if (s.contains("%blacklisted%")) {
                for (int i = start; i < end && i < blacklistedPlayers.size(); i++) {
                    String name = Bukkit.getOfflinePlayer(blacklistedPlayers.get(i)).getName();
                    ItemUtils.sendFormattedMessage(commandSender, LangConfig.getMessage(LangConfig.getLang(commandSender), "lang.blacklist-entry"), new Placeholders().addPlaceholder("%name%", name).addPlaceholder("%position%", String.valueOf((i + 1))));
                }
                continue;
            }
            ItemUtils.sendMessage(commandSender, s);
        }
    }
}
