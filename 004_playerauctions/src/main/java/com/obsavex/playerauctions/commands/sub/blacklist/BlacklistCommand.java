/*
 * Defines the bare blacklist sub-command, which only shows its usage, and the configure helper
 * called by the constructors of each blacklist sub-command shown here.
 */
package com.obsavex.playerauctions.commands.sub.blacklist;

import com.obsavex.playerauctions.command.CommandRegistryKeys;
import com.obsavex.playerauctions.lib.command.api.CommandContext;
import com.obsavex.playerauctions.lib.command.api.SenderType;
import com.obsavex.playerauctions.lib.command.api.base.SubCommand;
import com.obsavex.playerauctions.utils.LangConfig;

public class BlacklistCommand extends SubCommand {

    public BlacklistCommand() {
        super(LangConfig.getMessage(CommandRegistryKeys.getConfig(), "blacklist-command-name"));
        this.setSyntax(LangConfig.getMessage(CommandRegistryKeys.getConfig(), "blacklist-command-syntax"));
        BlacklistCommand.configure(this);
    }

    @Override
    public void execute(CommandContext context) {
        this.sendUsage(context);
    }

    /**
     * Sets the parent command, the permission pa.blacklist, the player-only sender type and an
     * enabled state read from the blacklist-command config boolean, so turning that flag off
     * disables all four blacklist commands together.
     */
    public static void configure(SubCommand subCommand) {
        subCommand.setParentCommand(CommandRegistryKeys.getMainCommandName());
        subCommand.setPermissions(new String[]{"pa.blacklist"});
        subCommand.setSenderType(SenderType.PLAYER_ONLY);
        subCommand.setEnabled(CommandRegistryKeys.getConfig().getBoolean("blacklist-command"));
    }
}
