// Stand-in for ProtocolLib's API: com.comphenix.protocol.ProtocolLibrary, the way to the protocol manager.
package com.comphenix.protocol;

import com.obsavex.stubs.protocollib.HostProtocolManager;

public final class ProtocolLibrary {
    private static final ProtocolManager MANAGER = new HostProtocolManager();

    private ProtocolLibrary() {
    }

    public static ProtocolManager getProtocolManager() {
        return MANAGER;
    }
}
