// Stand-in for the Bukkit API: org.bukkit.persistence.PersistentDataContainer, values kept by namespaced key (on an item's meta).
package org.bukkit.persistence;

import java.util.Set;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {
    /** Stores the value (converted by the type); replaces any value under the key. */
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** True if a value of the type's primitive type is stored under the key. */
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    /** The value, or null if none (or one of another type) is stored under the key. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    /** The keys in the order they were set. */
    Set<NamespacedKey> getKeys();

    void remove(NamespacedKey key);
}
