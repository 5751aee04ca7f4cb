package com.obsavex.playerauctions.expansions.internal;

import com.obsavex.playerauctions.api.expansion.PluginExpansion;
import com.obsavex.playerauctions.expansion.PlaceholderExpansion;

/**
 * Registers the optional links: PlaceholderAPI for the placeholders of messages and menus.
 */
public class UtilityExpansion extends PluginExpansion {

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String getName() {
        return "Utility";
    }

    @Override
    public void onLoad() {
        this.registry.registerExpansion(new PlaceholderExpansion());
    }
}
