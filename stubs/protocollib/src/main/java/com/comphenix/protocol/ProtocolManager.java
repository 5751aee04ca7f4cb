// Stand-in for ProtocolLib's API: com.comphenix.protocol.ProtocolManager, sends packets and calls the listeners.
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketListener;

import org.bukkit.entity.Player;

public interface ProtocolManager {
    /** Calls the listener for the packets of its whitelists from now on. */
    void addPacketListener(PacketListener listener);

    /** A packet of the type with its fields unset. */
    PacketContainer createPacket(PacketType type);

    /** Sends the packet to the player, unless a sending listener cancels it. */
    void sendServerPacket(Player player, PacketContainer packet);
}
