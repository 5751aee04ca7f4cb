// Stand-in for ProtocolLib's API: com.comphenix.protocol.PacketType, the kinds of packet this stand-in knows (the
// sign editor's two), each with the fields a PacketContainer of it holds.
package com.comphenix.protocol;

import com.comphenix.protocol.wrappers.BlockPosition;

import java.util.List;

public class PacketType {
    private final String name;
    private final boolean server;
    private final List<Class<?>> fields;

    private PacketType(String name, boolean server, Class<?>... fields) {
        this.name = name;
        this.server = server;
        this.fields = List.of(fields);
    }

    /** True for packets the server sends, false for those the client sends. */
    public boolean isServer() {
        return server;
    }

    public boolean isClient() {
        return !server;
    }

    /** The packet's fields in order, by type. */
    public List<Class<?>> getFields() {
        return fields;
    }

    @Override
    public String toString() {
        return name;
    }

    public static class Play {
        public static class Server {
            /** Opens the sign editor for the sign at the position (the boolean: front text). */
            public static final PacketType OPEN_SIGN_EDITOR = new PacketType("OPEN_SIGN_EDITOR", true, BlockPosition.class, Boolean.class);
        }

        public static class Client {
            /** The lines the player wrote on the sign at the position (the boolean: front text). */
            public static final PacketType UPDATE_SIGN = new PacketType("UPDATE_SIGN", false, BlockPosition.class, String[].class, Boolean.class);
        }
    }
}
