/*
 * Removes a player from the sending player's blacklist and offers the blacklisted names for tab
 * completion. The target name is args[2]. The target must have played before or be online and must
 * already be on the list. Otherwise an error message is sent and the list is left as it was.
 */
package com.obsavex.playerauctions.commands.sub.blacklist;

import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.command.CommandRegistryKeys;
import com.obsavex.playerauctions.core.AuctionPlugin;
import com.obsavex.playerauctions.lib.command.api.CommandContext;
import com.obsavex.playerauctions.lib.command.api.base.SubCommand;
import com.obsavex.playerauctions.utils.ItemUtils;
import com.obsavex.playerauctions.utils.LangConfig;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class BlacklistRemoveCommand extends SubCommand {

    private final AuctionPlugin plugin = AuctionPlugin.getImplementation();

    public BlacklistRemoveCommand() {
        super(LangConfig.getMessage(CommandRegistryKeys.getConfig(), "blacklist-command-name") + " " + LangConfig.getMessage(CommandRegistryKeys.getConfig(), "blacklist-remove-command-name"));
        this.setSyntax(LangConfig.getMessage(CommandRegistryKeys.getConfig(), "blacklist-remove-command-syntax"));
        BlacklistCommand.configure(this);

    }

    @Override
    public void execute(CommandContext context) {
        String[] args = context.getArgs();
        if (args.length < 3) {
            this.sendUsage(context);
            return;
        }
        CommandSender commandSender = context.getSender();
        // The cast holds because configure marks this command PLAYER_ONLY.
        APlayer auctionPlayer = this.plugin.getAuctionPlayer(((Player) commandSender).getUniqueId());
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(args[2]);
        if (!offlinePlayer.hasPlayedBefore() && !offlinePlayer.isOnline()) {
            ItemUtils.sendMessage(commandSender, LangConfig.getMessage(LangConfig.getLang(commandSender), "lang.errors.no-player-joined"));
            return;
        }
        List < UUID > blacklistedPlayers = auctionPlayer.getBlacklistedPlayers();
        if (!blacklistedPlayers.contains(offlinePlayer.getUniqueId())) {
            ItemUtils.sendMessage(commandSender, LangConfig.getMessage(LangConfig.getLang(commandSender), "lang.errors.not-blacklisted-player"));
            return;
        }
        // getUniqueId returns a UUID, so this calls List.remove(Object) and drops the first
        // matching entry rather than removing by index.
        blacklistedPlayers.remove(offlinePlayer.getUniqueId());
        // The shortened list is written back through setBlacklistedPlayers before the confirmation
        // is sent.
        auctionPlayer.setBlacklistedPlayers(blacklistedPlayers);
        ItemUtils.sendMessage(commandSender, LangConfig.getMessage(LangConfig.getLang(commandSender), "lang.successfully-unblacklisted-player").replace("%player%", offlinePlayer.getName()));
    }

    @Override
    public List < String > tabComplete(CommandContext context) {
        // Completion is offered only while the third word, the target name, is being typed; every
        // other position returns null.
        if (context.getArgs().length != 3) return null;
        CommandSender commandSender = context.getSender();
        APlayer aPlayer = this.plugin.getAuctionPlayer(((Player) commandSender).getUniqueId());
        // Each stored UUID is mapped to a player name through Bukkit.getOfflinePlayer, so
        // suggestions follow the list's order.
        return aPlayer.getBlacklistedPlayers().stream().map(uuid -> Bukkit.getOfflinePlayer(uuid).getName()).collect(Collectors.toList());
    }
}
