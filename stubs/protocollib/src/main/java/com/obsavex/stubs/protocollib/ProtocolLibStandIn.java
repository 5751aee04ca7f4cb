// Stand-in for the ProtocolLib plug-in: loaded like the real one, so that plug-ins which look for it (or use its
// classes, e.g. StreamSerializer) find it; it has nothing to set up.
package com.obsavex.stubs.protocollib;

import org.bukkit.plugin.java.JavaPlugin;

public class ProtocolLibStandIn extends JavaPlugin {
}
