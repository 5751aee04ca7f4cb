package com.obsavex.playerauctions.database;

import com.obsavex.playerauctions.BasePlugin;
import com.obsavex.playerauctions.expansions.VaultExpansion;

/**
 * The load-time step of PlayerAuctions: registers the Vault hook with the expansion registry while
 * the plugin loads, so that the Vault check at the start of onEnable finds it before the core and
 * its internal expansions exist.
 */
public class Bootstrapper {

    private final BasePlugin plugin;

    public Bootstrapper(BasePlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        this.plugin.getExpansionRegistry().registerExpansion(new VaultExpansion());
    }
}
