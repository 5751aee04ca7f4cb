// Stand-in for ProtocolLib's API: com.comphenix.protocol.events.PacketListener, told of the packets it listens for.
package com.comphenix.protocol.events;

import org.bukkit.plugin.Plugin;

public interface PacketListener {
    /** A packet on its way from the server to a player. */
    void onPacketSending(PacketEvent event);

    /** A packet from a player, before the server handles it. */
    void onPacketReceiving(PacketEvent event);

    ListeningWhitelist getSendingWhitelist();

    ListeningWhitelist getReceivingWhitelist();

    Plugin getPlugin();
}
