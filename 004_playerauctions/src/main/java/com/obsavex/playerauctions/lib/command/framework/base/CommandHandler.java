package com.obsavex.playerauctions.lib.command.framework.base;

import com.obsavex.playerauctions.lib.command.api.CommandContext;

import java.util.List;

/**
 * A command the manager can run by class, for example when one subcommand hands its work to
 * another.
 */
public interface CommandHandler {

    void execute(CommandContext context);

    /**
     * Null means the server's default completion.
     */
    List<String> tabComplete(CommandContext context);
}
