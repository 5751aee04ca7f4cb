// Stand-in for the MysqlPlayerDataBridge plug-in: the console host line `bridgesync NAME` reports the player's data
// synced (a SyncCompleteEvent). It is present only when its jar is in plugins/ under a .jar name at the start.
package com.obsavex.stubs.databridge;

import com.obsavex.stubs.consolehost.ConsoleHost;

import net.craftersland.data.bridge.api.events.SyncCompleteEvent;

import org.bukkit.plugin.java.JavaPlugin;

public class DataBridgeStandIn extends JavaPlugin {

    @Override
    public void onEnable() {
        if (ConsoleHost.current() == null) return;
        ConsoleHost.registerLine("bridgesync", (host, args) -> {
            if (args.length != 1) throw new IllegalArgumentException("usage: bridgesync NAME");
            getServer().getPluginManager().callEvent(new SyncCompleteEvent(host.requirePlayer(args[0])));
        });
    }
}
