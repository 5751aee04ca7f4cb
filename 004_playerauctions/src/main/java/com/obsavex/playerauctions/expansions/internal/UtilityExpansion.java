package com.obsavex.playerauctions.expansions.internal;

import com.obsavex.playerauctions.BasePlugin;
import com.obsavex.playerauctions.api.expansion.PluginExpansion;
import com.obsavex.playerauctions.expansion.PlayerPlaceholders;
import com.obsavex.playerauctions.expansions.sign.SignPrompt;
import com.obsavex.playerauctions.integration.MysqlHook;

import org.bukkit.Bukkit;

/**
 * Registers the optional links: PlaceholderAPI for the placeholders of messages and menus,
 * ProtocolLib for the sign search of the menus, and the MySQL player-data bridge, whose sync
 * complete refreshes a joining player.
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
        this.registry.registerExpansion(new PlayerPlaceholders());
        this.registry.registerExpansion(new MysqlHook(BasePlugin.getInstance()));
        if (Bukkit.getPluginManager().getPlugin("ProtocolLib") != null) {
            this.registry.registerExpansion(new SignPrompt());
        }
    }
}
