// Stand-in for ProtocolLib's API: com.comphenix.protocol.events.PacketAdapter, a listener for the given packet types
// (server packets when sent, client packets when received) that ignores the others.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.bukkit.plugin.Plugin;

public abstract class PacketAdapter implements PacketListener {
    protected Plugin plugin;
    private final ListeningWhitelist sendingWhitelist;
    private final ListeningWhitelist receivingWhitelist;

    public PacketAdapter(Plugin plugin, PacketType... types) {
        this.plugin = plugin;
        this.sendingWhitelist = new ListeningWhitelist(Arrays.stream(types).filter(PacketType::isServer).collect(Collectors.toSet()));
        this.receivingWhitelist = new ListeningWhitelist(Arrays.stream(types).filter(PacketType::isClient).collect(Collectors.toSet()));
    }

    @Override
    public void onPacketSending(PacketEvent event) {
    }

    @Override
    public void onPacketReceiving(PacketEvent event) {
    }

    @Override
    public ListeningWhitelist getSendingWhitelist() {
        return sendingWhitelist;
    }

    @Override
    public ListeningWhitelist getReceivingWhitelist() {
        return receivingWhitelist;
    }

    @Override
    public Plugin getPlugin() {
        return plugin;
    }
}
