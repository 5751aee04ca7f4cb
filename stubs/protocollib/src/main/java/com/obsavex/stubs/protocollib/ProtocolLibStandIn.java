// Stand-in for the ProtocolLib plug-in: loaded like the real one, so that plug-ins which look for it (or use its
// classes, e.g. StreamSerializer, the protocol manager) find it. It adds the console host line `sign NAME LINE…`:
// the player writes the lines (split at `|`, e.g. `sign Steve diamond sword|second line`) on the sign whose editor
// is open and sends them, as the client's UPDATE_SIGN packet.
package com.obsavex.stubs.protocollib;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.BlockPosition;
import com.obsavex.stubs.consolehost.ConsoleHost;

import java.util.Arrays;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class ProtocolLibStandIn extends JavaPlugin {

    @Override
    public void onEnable() {
        if (ConsoleHost.current() == null) return;
        ConsoleHost.registerLine("sign", (host, args) -> {
            if (args.length < 1) throw new IllegalArgumentException("usage: sign NAME LINE…");
            Player player = host.requirePlayer(args[0]);
            HostProtocolManager manager = (HostProtocolManager) ProtocolLibrary.getProtocolManager();
            BlockPosition position = manager.closeSignEditor(player);
            if (position == null) throw new IllegalArgumentException(args[0] + " has no sign editor open");
            String line = host.currentLine().strip();
            String text = line.substring(line.indexOf(args[0], "sign".length()) + args[0].length()).strip();
            String[] lines = Arrays.copyOf(text.split("\\|", 4), 4);
            for (int i = 0; i < lines.length; i++) lines[i] = lines[i] == null ? "" : lines[i].strip();
            PacketContainer packet = new PacketContainer(PacketType.Play.Client.UPDATE_SIGN);
            packet.getBlockPositionModifier().write(0, position);
            packet.getStringArrays().write(0, lines);
            manager.receiveClientPacket(player, packet);
        });
    }
}
