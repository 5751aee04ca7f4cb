package com.obsavex.playerauctions.lib.command.api;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Who may run a command. The two limited constants share their names with the API's
 * ACommand.ExecutorType, so one converts to the other by name.
 */
public enum SenderType {

    ANY,
    PLAYER_ONLY,
    CONSOLE_ONLY;

    /**
     * Anything that is not a player counts as the console.
     */
    public boolean isAllowed(CommandSender sender) {
        switch (this) {
            case PLAYER_ONLY:
                return sender instanceof Player;
            case CONSOLE_ONLY:
                return !(sender instanceof Player);
            default:
                return true;
        }
    }
}
