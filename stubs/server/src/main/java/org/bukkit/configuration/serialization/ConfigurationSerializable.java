// Stand-in for the Bukkit API: org.bukkit.configuration.serialization.ConfigurationSerializable.
package org.bukkit.configuration.serialization;

import java.util.Map;

/**
 * Implementations also offer a static deserialize(Map) or valueOf(Map) method, or a constructor
 * taking the Map, for ConfigurationSerialization to rebuild them.
 */
public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
