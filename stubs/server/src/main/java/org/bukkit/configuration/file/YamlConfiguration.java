// Stand-in for the Bukkit API: org.bukkit.configuration.file.YamlConfiguration, backed by the real snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    private YamlConfigurationOptions options;

    @Override
    public YamlConfigurationOptions options() {
        if (options == null) options = new YamlConfigurationOptions();
        return options;
    }

    private static Yaml yaml() {
        LoaderOptions loader = new LoaderOptions();
        loader.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loader.setCodePointLimit(Integer.MAX_VALUE);
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Fixed at 2 here; Bukkit takes the indent from options().indent().
        dumper.setIndent(2);
        dumper.setWidth(4096);
        dumper.setSplitLines(false);
        dumper.setAllowUnicode(true);
        return new Yaml(new SafeConstructor(loader), new Representer(dumper), dumper, loader);
    }

    @Override
    public String saveToString() {
        Map<String, Object> values = toPlain(this);
        String header = options().header() == null ? "" : "# " + options().header().replace("\n", "\n# ") + "\n";
        return header + (values.isEmpty() ? "" : yaml().dump(values));
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = yaml().load(contents);
        } catch (YAMLException ex) {
            throw new InvalidConfigurationException(ex.getMessage(), ex);
        } catch (ClassCastException ex) {
            throw new InvalidConfigurationException("Top level is not a Map.", ex);
        }
        map.clear();
        if (loaded == null) return;
        if (!(loaded instanceof Map<?, ?> top)) throw new InvalidConfigurationException("Top level is not a Map.");
        // Header comments in the text are not read back into options() here, while Bukkit takes
        // the leading comment block as the loaded header.
        fill(this, top);
    }

    /** Nested maps become sections; maps with a "==" key become their serialized objects. */
    private static void fill(ConfigurationSection section, Map<?, ?> input) {
        for (Map.Entry<?, ?> entry : input.entrySet()) {
            String key = String.valueOf(entry.getKey());
            Object value = entry.getValue();
            if (value instanceof Map<?, ?> child && !child.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)) {
                fill(section.createSection(key), child);
            } else {
                section.set(key, fromPlain(value));
            }
        }
    }

    private static Object fromPlain(Object value) {
        if (value instanceof Map<?, ?> input) {
            Map<String, Object> converted = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : input.entrySet()) {
                converted.put(String.valueOf(entry.getKey()), fromPlain(entry.getValue()));
            }
            if (converted.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)) {
                Object object = ConfigurationSerialization.deserializeObject(converted);
                // A null result keeps the plain map here; in Bukkit an IllegalArgumentException
                // from deserializeObject becomes InvalidConfigurationException, while here it
                // escapes loadFromString as is.
                return object != null ? object : converted;
            }
            return converted;
        }
        if (value instanceof List<?> list) {
            List<Object> converted = new ArrayList<>(list.size());
            for (Object element : list) converted.add(fromPlain(element));
            return converted;
        }
        return value;
    }

    private static Map<String, Object> toPlain(ConfigurationSection section) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
            result.put(entry.getKey(), toPlain(entry.getValue()));
        }
        return result;
    }

    private static Object toPlain(Object value) {
        if (value instanceof ConfigurationSection section) return toPlain(section);
        if (value instanceof ConfigurationSerializable serializable) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY,
                    ConfigurationSerialization.getAlias(serializable.getClass()));
            for (Map.Entry<String, Object> entry : serializable.serialize().entrySet()) {
                result.put(entry.getKey(), toPlain(entry.getValue()));
            }
            return result;
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) result.put(String.valueOf(entry.getKey()), toPlain(entry.getValue()));
            return result;
        }
        if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>(list.size());
            for (Object element : list) result.add(toPlain(element));
            return result;
        }
        return value;
    }

    /** A missing file gives an empty configuration; other problems are logged. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // Nothing saved yet.
        } catch (Exception ex) {
            log("Cannot load " + file, ex);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (Exception ex) {
            log("Cannot load configuration from stream", ex);
        }
        return config;
    }

    private static void log(String message, Exception ex) {
        // Without a server this falls back to standard error; Bukkit logs through
        // Bukkit.getLogger(), which needs a server to be set.
        if (Bukkit.getServer() != null) {
            Bukkit.getLogger().log(Level.SEVERE, message, ex);
        } else {
            System.err.println(message + ": " + ex);
        }
    }
}
