// Stand-in for ProtocolLib's protocol manager: there is no network, so a packet "sent" to a player is handed to the
// sending listeners and then noted (an opened sign editor prints `[NAME] (sign editor at X Y Z)`), and the console
// host plays the player's packets (see ProtocolLibStandIn) through the receiving listeners.
package com.obsavex.stubs.protocollib;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;
import com.comphenix.protocol.wrappers.BlockPosition;
import com.obsavex.stubs.consolehost.ConsoleHost;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;

public class HostProtocolManager implements ProtocolManager {
    private final List<PacketListener> listeners = new CopyOnWriteArrayList<>();
    /** The sign each player has the editor open for. */
    private final Map<UUID, BlockPosition> signEditors = new ConcurrentHashMap<>();

    @Override
    public void addPacketListener(PacketListener listener) {
        listeners.add(listener);
    }

    @Override
    public PacketContainer createPacket(PacketType type) {
        return new PacketContainer(type);
    }

    @Override
    public void sendServerPacket(Player player, PacketContainer packet) {
        PacketEvent event = new PacketEvent(packet, player);
        for (PacketListener listener : listeners) {
            if (listener.getSendingWhitelist().getTypes().contains(packet.getType())) listener.onPacketSending(event);
        }
        if (event.isCancelled() || packet.getType() != PacketType.Play.Server.OPEN_SIGN_EDITOR) return;
        BlockPosition position = packet.getBlockPositionModifier().read(0);
        signEditors.put(player.getUniqueId(), position);
        ConsoleHost host = ConsoleHost.current();
        if (host != null) host.print("[" + player.getName() + "] (sign editor at " + position.getX() + " " + position.getY() + " " + position.getZ() + ")");
    }

    /** The player is done with the sign editor: its sign, or null if none was open. */
    BlockPosition closeSignEditor(Player player) {
        return signEditors.remove(player.getUniqueId());
    }

    /** A packet from the player, handed to the receiving listeners (the host has no server side to apply it to). */
    void receiveClientPacket(Player player, PacketContainer packet) {
        PacketEvent event = new PacketEvent(packet, player);
        for (PacketListener listener : listeners) {
            if (listener.getReceivingWhitelist().getTypes().contains(packet.getType())) listener.onPacketReceiving(event);
        }
    }
}
