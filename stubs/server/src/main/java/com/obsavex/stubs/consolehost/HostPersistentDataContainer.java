// Stand-in for the server's persistent data container (PersistentDataContainer): primitive values by key, in the order set.
package com.obsavex.stubs.consolehost;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

final class HostPersistentDataContainer implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
        values.put(key, type.toPrimitive(value));
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        // A value stored under a different primitive type gives null here, where Bukkit's
        // container throws IllegalArgumentException because the stored tag cannot hold that type.
        return type.getPrimitiveType().isInstance(value) ? type.fromPrimitive(type.getPrimitiveType().cast(value)) : null;
    }

    @Override
    public Set<NamespacedKey> getKeys() {
        return new LinkedHashSet<>(values.keySet());
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    HostPersistentDataContainer copy() {
        HostPersistentDataContainer copy = new HostPersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    /** "namespace:key" to the stored value. */
    Map<String, Object> serialize() {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<NamespacedKey, Object> entry : values.entrySet()) result.put(entry.getKey().toString(), entry.getValue());
        return result;
    }

    static HostPersistentDataContainer deserialize(Map<?, ?> map) {
        HostPersistentDataContainer container = new HostPersistentDataContainer();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            NamespacedKey key = NamespacedKey.fromString(String.valueOf(entry.getKey()));
            if (key != null && entry.getValue() != null) container.values.put(key, entry.getValue());
        }
        return container;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof HostPersistentDataContainer other && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
