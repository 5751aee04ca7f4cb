// Stand-in for Bukkit's serialization wrapper: carries a ConfigurationSerializable's map through Java serialization.
package org.bukkit.util.io;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;

final class Wrapper implements Serializable {
    private static final long serialVersionUID = 1L;

    final LinkedHashMap<String, Object> map;

    private Wrapper(LinkedHashMap<String, Object> map) {
        this.map = map;
    }

    static Wrapper of(ConfigurationSerializable object) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY, ConfigurationSerialization.getAlias(object.getClass()));
        // Here a repeated key overwrites and a null value is kept; Bukkit throws on both.
        for (Map.Entry<String, Object> entry : object.serialize().entrySet()) map.put(entry.getKey(), entry.getValue());
        return new Wrapper(map);
    }
}
