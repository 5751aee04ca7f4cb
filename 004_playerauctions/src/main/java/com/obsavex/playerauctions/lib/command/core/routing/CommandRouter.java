package com.obsavex.playerauctions.lib.command.core.routing;

import com.obsavex.playerauctions.framework.command.core.message.CommandType;
import com.obsavex.playerauctions.lib.command.CommandManager;
import com.obsavex.playerauctions.lib.command.api.CommandContext;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Routes each CommandType to the handler the plugin set for it. A type without a handler is
 * ignored.
 */
public class CommandRouter {

    private final CommandManager manager;
    private final Map<CommandType, Function<CommandContext, CommandContext>> handlers = new EnumMap<>(CommandType.class);

    public CommandRouter(CommandManager manager) {
        this.manager = manager;
    }

    public CommandRouter on(CommandType type, Consumer<CommandContext> handler) {
        this.handlers.put(type, context -> {
            handler.accept(context);
            return context;
        });
        return this;
    }

    /**
     * For ARGS_PARSE, whose handler returns the context the command then runs with.
     */
    public CommandRouter on(CommandType type, Function<CommandContext, CommandContext> handler) {
        this.handlers.put(type, handler);
        return this;
    }

    public CommandManager build() {
        return this.manager;
    }

    /**
     * Returns the context the handler gave back, or the same context when the type has no
     * handler. The type's values are cleared afterwards.
     */
    public CommandContext send(CommandType type, CommandContext context) {
        Function<CommandContext, CommandContext> handler = this.handlers.get(type);
        try {
            return handler == null ? context : handler.apply(context);
        } finally {
            type.clearValues();
        }
    }
}
