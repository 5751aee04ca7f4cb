/*
 * Serves as the root auction command and as the registry that outside code uses to add its own
 * sub-commands. When run with no arguments it can open the auction menu through OpenCommand. In
 * every other case it hands the context to the framework's dispatch. Registered ACommand objects
 * are wrapped in framework SubCommand adapters, and the plugin's own commands list and the
 * framework's sub-command list are added to and removed from together, matched by name without
 * regard to case. It also forwards action strings to MessageUtils and placeholder definitions to
 * Placeholder.
 */
package com.obsavex.playerauctions.commands;

import com.obsavex.playerauctions.api.auction.command.ACommand;
import com.obsavex.playerauctions.api.auction.command.CommandRegistry;
import com.obsavex.playerauctions.command.CommandInfo;
import com.obsavex.playerauctions.command.CommandRegistryKeys;
import com.obsavex.playerauctions.command.player.OpenCommand;
import com.obsavex.playerauctions.framework.command.core.message.CommandType;
import com.obsavex.playerauctions.lib.command.api.CommandContext;
import com.obsavex.playerauctions.lib.command.api.SenderType;
import com.obsavex.playerauctions.lib.command.api.base.CommandHandle;
import com.obsavex.playerauctions.lib.command.api.base.SubCommand;
import com.obsavex.playerauctions.placeholder.Placeholder;
import com.obsavex.playerauctions.utils.LangConfig;
import com.obsavex.playerauctions.utils.MessageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class MainCommand extends CommandHandle implements CommandRegistry, CommandInfo {

    /**
     * Holds the ACommand objects passed to addSubCommand, parallel to the wrapped entries in
     * getSubCommands(). It is a Collections.synchronizedList, so single calls are thread-safe, but
     * iterating it still needs a lock on the list itself.
     */
    public final List<ACommand> commands;

    public MainCommand() {
        super(CommandRegistryKeys.getMainCommandName());
        this.commands = Collections.synchronizedList(new ArrayList<>());
        // Aliases are read from the language config once, in the constructor, so a later config
        // change has no effect until a new MainCommand is built.
        setAliases(LangConfig.getConfig().getStringList("settings.command-aliases").toArray(new String[0]));
        setDescription("Main command for PlayerAuctions.");
    }

    @Override
    public void execute(CommandContext context) {
        CommandSender sender = context.getSender();

        if (context.getArgs().length == 0) {
            // The pa.open permission is enforced only when the config flag open-command-permission
            // is true; with the flag off, any sender passes this check.
            if (!sender.hasPermission("pa.open") && CommandRegistryKeys.getConfig().getBoolean("open-command-permission")) {
                getCommandManager().getRouter().send(CommandType.NO_PERMISSION.format("permissions", "pa.open"), context);
                return;
            }
            // A console sender, or a player when override-pauction is off, falls through to
            // dispatch with the empty argument array.
            if (sender instanceof Player) {
                // run the open sub-command when the bare command is used
                if (LangConfig.getPauction().getBoolean("pauction.override-pauction")) {
                    // A new context is built whose only argument is the configured open-command
                    // name. OpenCommand then sees the same shape as if the player had typed that
                    // sub-command, e.g. args {"open"}.
                    commandManager.executeHandler(OpenCommand.class, new CommandContext(sender, context.getCommand(), context.getLabel(), new String[]{LangConfig.getMessage(CommandRegistryKeys.getConfig(), "open-command-name")}));
                    return;
                }
            }
        }
        dispatch(context);

    }

    @Override
    public List<String> tabComplete(CommandContext context) {
        // A sub-command is suggested only if the sender has its permission and its sender type
        // allows this sender; every name from getNames() is then offered. The text typed so far is
        // not used to narrow the list here.
        return this.getSubCommands().stream().filter(cmd -> !this.getCommandManager().lacksPermission(cmd, context.getSender()) && cmd.getSenderType().isAllowed(context.getSender()))
                .flatMap(cmd -> cmd.getNames().stream()).collect(Collectors.toList());
   }

    @Override
    public void addSubCommand(ACommand command) {
        // This adapter passes the sender and raw args straight to the ACommand, so the ACommand
        // receives the same argument array the framework built.
        SubCommand cmd = new SubCommand(command.name) {
            @Override
            public void execute(CommandContext context) {
                command.execute(context.getSender(), context.getArgs());
            }

            @Override
            public List<String> tabComplete(CommandContext context) {
                List<String> str = command.onTabComplete(context.getSender(), context.getArgs());
                // A null result from the ACommand means it has no suggestions of its own, and the
                // framework's default completion is used instead.
                if (str == null)
                    return super.tabComplete(context);
                return str;
            }
        };
        if (command.permissions != null)
            cmd.setPermissions(command.permissions);
        if (command.executorType != null)
            cmd.setSenderType(SenderType.valueOf(command.executorType.name()));
        // Only with override set are earlier entries of the same name removed from both lists.
        // Without it, the old and new commands are both kept.
        if (command.override) {
            this.getSubCommands().removeIf(x -> x.getName().equalsIgnoreCase(command.name));
            this.commands.removeIf(cmd2 -> cmd2.name.equalsIgnoreCase(command.name));
        }
        this.commands.add(command);
        this.getSubCommands().add(cmd);
    }

    @Override
    public void removeSubCommand(String name) {
        this.getSubCommands().removeIf(command -> command.getName().equalsIgnoreCase(name));
        this.commands.removeIf(cmd -> cmd.name.equalsIgnoreCase(name));
    }

    @Override
    public List<ACommand> getCommands() {
        // Returns the shared list itself rather than a copy, so changes made by the caller alter
        // the registry directly.
        return this.commands;
    }

    @Override
    public void executeCommand(Player player, String cmd) {
        MessageUtils.executeAction(player, cmd);
    }

    @Override
    public void registerCommandPlaceholder(String placeholder, Function<Player, String> message) {
        Placeholder.register(new Placeholder(placeholder, message));
    }

    @Override
    public String getPermissionPrefix() {
        return "pa";
    }

}
