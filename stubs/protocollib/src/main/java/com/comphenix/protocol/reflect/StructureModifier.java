// Stand-in for ProtocolLib's API: com.comphenix.protocol.reflect.StructureModifier, the fields of one type in a
// packet, by index among the fields of that type; a field the packet lacks is a FieldAccessException.
package com.comphenix.protocol.reflect;

import com.comphenix.protocol.PacketType;

import java.util.List;

public class StructureModifier<T> {
    private final PacketType packetType;
    private final List<Object> values;
    private final Class<T> fieldType;

    public StructureModifier(PacketType packetType, List<Object> values, Class<T> fieldType) {
        this.packetType = packetType;
        this.values = values;
        this.fieldType = fieldType;
    }

    public T read(int index) {
        return fieldType.cast(values.get(position(index)));
    }

    public StructureModifier<T> write(int index, T value) {
        values.set(position(index), value);
        return this;
    }

    /** The place in the packet of the index-th field of this type. */
    private int position(int index) {
        List<Class<?>> fields = packetType.getFields();
        for (int i = 0, seen = 0; i < fields.size(); i++) {
            if (fields.get(i) == fieldType && seen++ == index) return i;
        }
        throw new FieldAccessException("No field with type " + fieldType.getName() + " exists in class " + packetType);
    }
}
