/*
 * Shows a player's REST API token. If a token already exists, a "confirm" step comes first. The
 * target is the sending player, or the player named in the third argument for console senders and
 * admin-permission holders. Pending confirmations are stored per sender and expire through a
 * scheduled task after the configured time.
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

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class ApiTokenGenerateCommand extends SubCommand {

    /**
     * Maps each sender to the UUID awaiting "confirm". A later request from the same sender
     * overwrites the entry.
     */
    private final Map<CommandSender, UUID> pendingConfirmations = new ConcurrentHashMap<>();
    private final ApiConfig config;

    public ApiTokenGenerateCommand() {
        super(LangConfig.getConfig() == null ? "GENERATE" : LangConfig.getConfig().getString("settings.sub-commands.apitokens-command-name") + " " + LangConfig.getConfig().getString("settings.sub-commands.generate-subcommand-name"));
        ConfigurationSection section = LangConfig.getConfig() == null ? null : LangConfig.getConfig().getConfigurationSection("settings.sub-commands");
        CommandInfo commandInfo = ((BasePlugin) plugin).getCommandInfo();
        this.config = ((BasePlugin) plugin).getApiConfig();
        if (commandInfo == null) return;

        this.setPermissions(commandInfo.getPermissionPrefix() + ".apitokens.generate");
        // Enabled only while the REST API is on and both the "generate-subcommand" and
        // "apitokens-command" flags are true.
        this.setEnabled(config != null && config.isApiEnabled() && section != null && section.getBoolean("generate-subcommand") && section.getBoolean("apitokens-command"));
        this.setParentCommand(commandInfo.getName());
    }

    @Override
    public void execute(CommandContext context) {
        String[] args = context.getArgs();
        CommandSender sender = context.getSender();
        
        // The entry is removed before the token is shown, so a second "confirm" finds nothing.
        if (args[args.length - 1].equalsIgnoreCase("confirm")) {
            UUID uuid = pendingConfirmations.remove(sender);
            if (uuid == null) {
                MessageUtils.sendMessage(sender, LangConfig.getMessage(LangConfig.getLang(sender), "lang.restapi.no-confirmation"));
                return;
            }
            this.showToken(sender, uuid);
            return;
        }

        // Console senders start with null and must name a target.
        UUID uuid = sender instanceof Player ? ((Player) sender).getUniqueId() : null;
        CommandInfo commandInfo = ((BasePlugin) plugin).getCommandInfo();
        // An admin's named target replaces their own UUID. A name that never joined and is not
        // online sets it to null.
        if (args.length == 3 && uuid == null || args.length >= 3 && sender.hasPermission(commandInfo.getPermissionPrefix() + ".admin.apitokens")) {
            OfflinePlayer player = Bukkit.getOfflinePlayer(args[2]);
            uuid = !player.hasPlayedBefore() && !player.isOnline() ? null : player.getUniqueId();
        }
        // Null covers a console sender without a third argument and an unknown named player.
        if (uuid == null) {
            MessageUtils.sendMessage(sender, LangConfig.getMessage(LangConfig.getLang(sender), "lang.errors.no-player-joined"));
            return;
        }
        // With no existing token, the token is shown at once without a confirmation step.
        boolean existingToken = ApiTokenManager.findToken(uuid.toString()) != null;
        if (!existingToken) {
            this.showToken(sender, uuid);
            return;
        }

        pendingConfirmations.put(sender, uuid);
        // The lambda needs an effectively final copy because uuid may have been reassigned above.
        UUID finalUuid = uuid;
        // The pending confirmation expires after the configured number of seconds (20 ticks each).
        ((BasePlugin) plugin).getPluginScheduler().runTaskLater(run -> {
           // Removing only when the entry still holds this UUID stops an old timer from clearing a
           // newer request.
           if (!pendingConfirmations.remove(sender, finalUuid)) return;
           MessageUtils.sendMessage(sender, LangConfig.getMessage(LangConfig.getLang(sender), "lang.restapi.confirmation-expired"));
        }, LangConfig.getConfig().getInt("settings.confirmation-time") * 20L);

        MessageUtils.sendFormattedMessage(sender, LangConfig.getMessage(LangConfig.getLang(sender), "lang.restapi.confirm-generate"), new Placeholders(Bukkit.getOfflinePlayer(uuid)));
    }
    
    /**
     * Fills "%documentation%" and "%token%" in the generated-token message. The documentation
     * address falls back to a default built from the lowercased plugin name.
     */
    public void showToken(CommandSender sender, UUID uuid) {
        String token = ApiTokenManager.getToken(uuid);
        String url = LangConfig.getConfig().getString("settings.documentation", "https://docs.example/projects/" + plugin.getName().toLowerCase() + "/restapi");
        MessageUtils.sendMessage(sender, LangConfig.getMessage(LangConfig.getLang(sender), "lang.restapi.generated-api-token")
                .replace("%documentation%", url).replace("%token%", token));
    }
    
}
