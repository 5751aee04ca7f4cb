package com.obsavex.playerauctions.framework.command.core.message;

import java.util.HashMap;
import java.util.Map;

/**
 * The events the command framework hands to the plugin's handlers (see CommandRouter). Values set
 * with format are read back by the handler with getValue and cleared once the event is sent.
 */
public enum CommandType {

    /**
     * Values: "permissions" (the missing permissions joined by ", ") and "reason".
     */
    NO_PERMISSION,
    HELP,
    SYNTAX,
    PLAYER_ONLY,
    CONSOLE_ONLY,
    /**
     * Runs before every command; the handler may change the arguments and returns the context.
     */
    ARGS_PARSE;

    private final Map<String, String> values = new HashMap<>();

    public CommandType format(String key, String value) {
        this.values.put(key, value);
        return this;
    }

    public String getValue(String key) {
        return this.values.get(key);
    }

    public void clearValues() {
        this.values.clear();
    }
}
