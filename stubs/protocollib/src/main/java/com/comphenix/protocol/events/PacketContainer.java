// Stand-in for ProtocolLib's API: com.comphenix.protocol.events.PacketContainer, a packet's fields (as its type
// lists them), read and written by type and index.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.BlockPosition;
import com.comphenix.protocol.wrappers.WrappedChatComponent;

import java.util.ArrayList;
import java.util.List;

public class PacketContainer {
    private final PacketType type;
    private final List<Object> values;

    public PacketContainer(PacketType type) {
        this.type = type;
        this.values = new ArrayList<>();
        type.getFields().forEach(field -> values.add(null));
    }

    public PacketType getType() {
        return type;
    }

    public StructureModifier<String[]> getStringArrays() {
        return new StructureModifier<>(type, values, String[].class);
    }

    public StructureModifier<WrappedChatComponent[]> getChatComponentArrays() {
        return new StructureModifier<>(type, values, WrappedChatComponent[].class);
    }

    public StructureModifier<BlockPosition> getBlockPositionModifier() {
        return new StructureModifier<>(type, values, BlockPosition.class);
    }
}
