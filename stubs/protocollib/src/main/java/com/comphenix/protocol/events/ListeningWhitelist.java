// Stand-in for ProtocolLib's API: com.comphenix.protocol.events.ListeningWhitelist, the packet types a listener hears.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import java.util.Set;

public class ListeningWhitelist {
    private final Set<PacketType> types;

    public ListeningWhitelist(Set<PacketType> types) {
        this.types = Set.copyOf(types);
    }

    public Set<PacketType> getTypes() {
        return types;
    }
}
