// Stand-in for the Bukkit API: org.bukkit.Keyed, something with a namespaced key.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
