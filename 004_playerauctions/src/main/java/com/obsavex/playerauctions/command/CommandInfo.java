package com.obsavex.playerauctions.command;

/**
 * The plugin's main command as other parts see it: its name (also the %cmd% placeholder) and the
 * prefix of its permissions ("pa" for "pa.open").
 */
public interface CommandInfo {

    String getName();

    String getPermissionPrefix();
}
