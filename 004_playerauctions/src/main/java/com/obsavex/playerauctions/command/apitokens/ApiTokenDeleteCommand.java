/*
 * Deletes a REST API token in two steps. A first call checks that a token exists and stores a
 * pending confirmation for the sender. A later call ending in "confirm" takes that entry and
 * deletes the token. Players target themselves, while console senders and admin-permission holders
 * name a player as the third argument. A scheduled task drops each entry after the configured
 * time, and other argument shapes print the help lines.
 */
package com.obsavex.playerauctions.command.apitokens;

import com.obsavex.playerauctions.BasePlugin;
import com.obsavex.playerauctions.command.CommandInfo;
import com.obsavex.playerauctions.lib.command.api.CommandContext;
import com.obsavex.playerauctions.lib.command.api.base.SubCommand;
import com.obsavex.playerauctions.placeholder.Placeholders;
import com.obsavex.playerauctions.utils.MessageUtils;
import com.obsavex.playerauctions.utils.LangConfig;
import com.obsavex.playerauctions.web.rest.ApiConfig;
import com.obsavex.playerauctions.web.rest.ApiTokenManager;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class ApiTokenDeleteCommand extends SubCommand {

    /**
     * Entries are keyed by sender, so a new request replaces the previous target. The map is
     * concurrent because the expiry task also removes entries.
     */
    private final Map<CommandSender, UUID> pendingConfirmations = new ConcurrentHashMap<>();
    private final ApiConfig config;

    public ApiTokenDeleteCommand() {
        super(LangConfig.getConfig() == null ? "DELETE" : LangConfig.getConfig().getString("settings.sub-commands.apitokens-command-name") + " " + LangConfig.getConfig().getString("settings.sub-commands.delete-subcommand-name"));
        ConfigurationSection section = LangConfig.getConfig() == null ? null : LangConfig.getConfig().getConfigurationSection("settings.sub-commands");
        CommandInfo commandInfo = ((BasePlugin) plugin).getCommandInfo();
        this.config = ((BasePlugin) plugin).getApiConfig();
        if (commandInfo == null) return;

        this.setPermissions(commandInfo.getPermissionPrefix() + ".apitokens.delete");
        this.setEnabled(config != null && config.isApiEnabled() && section != null && section.getBoolean("delete-subcommand") && section.getBoolean("apitokens-command"));
        this.setParentCommand(commandInfo.getName());
    }

    @Override
    public void execute(CommandContext context) {
        String[] args = context.getArgs();
        CommandSender sender = context.getSender();
        
        // "confirm" is checked first, and remove makes each confirmation usable only once.
        if (args[args.length - 1].equalsIgnoreCase("confirm")) {
            UUID uuid = pendingConfirmations.remove(sender);
            if (uuid == null) {
                MessageUtils.sendMessage(sender, LangConfig.getMessage(LangConfig.getLang(sender), "lang.restapi.no-confirmation"));
                return;
            }
            ApiTokenManager.deleteToken(uuid);
            MessageUtils.sendMessage(sender, LangConfig.getMessage(LangConfig.getLang(sender), "lang.restapi.deleted-api-token"));
            return;
        }

        // Two arguments from a player means the player deletes their own token.
        if (args.length == 2 && sender instanceof Player) {
            // requestDelete already reports a missing token, so nothing else is sent when it
            // returns false.
            if (!this.requestDelete(sender, ((Player) sender).getUniqueId(), false)) return;
            MessageUtils.sendMessage(sender, LangConfig.getMessage(LangConfig.getLang(sender), "lang.restapi.confirm-delete"));
            return;
        }
        
        CommandInfo commandInfo = ((BasePlugin) plugin).getCommandInfo();
        // Because && binds tighter than ||, this accepts a non-player with exactly three
        // arguments, or any sender with the admin permission and three or more arguments.
        if (args.length == 3 && !(sender instanceof Player) || args.length >= 3 && sender.hasPermission(commandInfo.getPermissionPrefix() + ".admin.apitokens")) {
            OfflinePlayer player = Bukkit.getOfflinePlayer(args[2]);
            // A name that has never joined and is not online has no usable token owner, so the
            // request stops here.
            if (!player.hasPlayedBefore() && !player.isOnline()) {
                MessageUtils.sendMessage(sender, LangConfig.getMessage(LangConfig.getLang(sender), "lang.errors.no-player-joined"));
                return;
            }
            if (!this.requestDelete(sender, player.getUniqueId(), true)) return;
            MessageUtils.sendFormattedMessage(sender, LangConfig.getMessage(LangConfig.getLang(sender), "lang.restapi.confirm-delete-other"), new Placeholders(player));
            return;
        }

        // Other shapes reach this point, such as a player without the admin permission giving
        // three arguments.
        String documentation = LangConfig.getConfig().getString("settings.documentation", "https://docs.example/projects/" + plugin.getName().toLowerCase() + "/restapi");
        for(String s : LangConfig.getLang(sender).getStringList("lang.restapi.help"))
            MessageUtils.sendMessage(sender, s.replace("%documentation%", documentation));
    }
    
    @Override
    public List<String> tabComplete(CommandContext context) {
        String[] args = context.getArgs();
        CommandSender sender = context.getSender();
        CommandInfo commandInfo = ((BasePlugin) plugin).getCommandInfo();
        // Suggestions appear only for the third argument and only for admin senders.
        if (args.length != 3 || !sender.hasPermission(commandInfo.getPermissionPrefix() + ".admin.apitokens"))
            return null;

        return ApiTokenManager.getAllTokens();
    }
    
    /**
     * Returns true after storing the pending UUID if a token exists. Otherwise it sends the
     * message with the "-other" suffix when the target is another player, and returns false.
     */
    public boolean requestDelete(CommandSender sender, UUID uuid, boolean other) {
        boolean existingToken = ApiTokenManager.findToken(uuid.toString()) != null;
        if (!existingToken) {
            MessageUtils.sendMessage(sender, LangConfig.getMessage(LangConfig.getLang(sender), "lang.restapi.no-api-token" + (other ? "-other" : "")));
            return false;
        }
        pendingConfirmations.put(sender, uuid);
        // The pending confirmation expires after the configured number of seconds (20 ticks each).
        ((BasePlugin) plugin).getPluginScheduler().runTaskLater(run -> {
            // The two-argument remove drops the entry only if it still holds this UUID. An old
            // timer therefore cannot cancel a newer request, and it sends no expiry notice after a
            // confirm.
            if (!pendingConfirmations.remove(sender, uuid)) return;
            MessageUtils.sendMessage(sender, LangConfig.getMessage(LangConfig.getLang(sender), "lang.restapi.confirmation-expired"));
         }, LangConfig.getConfig().getInt("settings.confirmation-time") * 20L);
        return true;
    }
}
