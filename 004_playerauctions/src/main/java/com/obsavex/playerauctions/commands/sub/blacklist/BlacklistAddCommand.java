/*
 * Adds another player to the sending player's blacklist. The command name is two words, so args[2]
 * holds the target. The target must have played before or be online, and a UUID already on the
 * list is refused. Otherwise the UUID is appended, the list is written back, and a confirmation
 * naming the player is sent.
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

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class BlacklistAddCommand extends SubCommand {

    private final AuctionPlugin plugin = AuctionPlugin.getImplementation();

    public BlacklistAddCommand() {
        super(LangConfig.getMessage(CommandRegistryKeys.getConfig(), "blacklist-command-name") + " " + LangConfig.getMessage(CommandRegistryKeys.getConfig(), "blacklist-add-command-name"));
        this.setSyntax(LangConfig.getMessage(CommandRegistryKeys.getConfig(), "blacklist-add-command-syntax"));
        // Shared setup from BlacklistCommand gives this command the same parent, permission,
        // player-only sender type and config switch as the other blacklist commands.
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
        // The cast to Player relies on the PLAYER_ONLY sender type set by configure.
        APlayer aPlayer = this.plugin.getAuctionPlayer(((Player) commandSender).getUniqueId());
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(args[2]);
        if (!offlinePlayer.hasPlayedBefore() && !offlinePlayer.isOnline()) {
            ItemUtils.sendMessage(commandSender, LangConfig.getMessage(LangConfig.getLang(commandSender), "lang.errors.no-player-joined"));
            return;
        }
        List < UUID > blacklistedPlayers = aPlayer.getBlacklistedPlayers();
        // Checking contains first keeps this command from appending the same UUID twice.
        if (blacklistedPlayers.contains(offlinePlayer.getUniqueId())) {
            ItemUtils.sendMessage(commandSender, LangConfig.getMessage(LangConfig.getLang(commandSender), "lang.errors.already-blacklisted-player"));
            return;
        }
        blacklistedPlayers.add(offlinePlayer.getUniqueId());
        // The list with the new UUID is handed back through setBlacklistedPlayers before the
        // confirmation is sent.
        aPlayer.setBlacklistedPlayers(blacklistedPlayers);
        ItemUtils.sendMessage(commandSender, LangConfig.getMessage(LangConfig.getLang(commandSender), "lang.successfully-blacklisted-player").replace("%player%", offlinePlayer.getName()));
    }
}
