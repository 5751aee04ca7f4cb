package com.obsavex.playerauctions.expansions.internal;

import com.obsavex.playerauctions.api.expansion.PluginExpansion;
import com.obsavex.playerauctions.expansions.VaultExpansion;

/**
 * Registers what the plug-in cannot run without: the Vault link (money, permissions, chat). The
 * expansion registry registers the item products itself.
 */
public class CoreExpansion extends PluginExpansion {

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String getName() {
        return "Core";
    }

    @Override
    public void onLoad() {
        this.registry.registerExpansion(new VaultExpansion());
    }
}
