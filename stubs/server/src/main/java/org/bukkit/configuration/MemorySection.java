// Stand-in for the Bukkit API: org.bukkit.configuration.MemorySection, a section kept in an ordered map.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final ConfigurationSection parent;
    private final String path;
    private final String fullPath;

    /** Root constructor: only a Configuration may be a root. */
    protected MemorySection() {
        if (!(this instanceof Configuration)) {
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        }
        this.root = (Configuration) this;
        this.parent = null;
        this.path = "";
        this.fullPath = "";
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        this.parent = parent;
        this.path = path;
        // A null parent fails here with NullPointerException; Bukkit checks it first and throws
        // IllegalArgumentException.
        this.root = parent.getRoot();
        this.fullPath = join(parent.getCurrentPath(), path);
    }

    private char separator() {
        return root.options().pathSeparator();
    }

    private String join(String base, String key) {
        return base.isEmpty() ? key : base + separator() + key;
    }

    /** The value stored at path in this tree, ignoring defaults; null if absent. */
    private Object raw(String path) {
        if (path.isEmpty()) return this;
        char sep = separator();
        MemorySection section = this;
        int start = 0;
        int index;
        while ((index = path.indexOf(sep, start)) != -1) {
            Object child = section.map.get(path.substring(start, index));
            if (!(child instanceof MemorySection next)) return null;
            section = next;
            start = index + 1;
        }
        return section.map.get(path.substring(start));
    }

    /** Walks to the section holding the last path element, creating sections when create is set. */
    private MemorySection holder(String path, boolean create) {
        char sep = separator();
        MemorySection section = this;
        int start = 0;
        int index;
        while ((index = path.indexOf(sep, start)) != -1) {
            String node = path.substring(start, index);
            Object child = section.map.get(node);
            if (child instanceof MemorySection next) {
                section = next;
            } else {
                if (!create) return null;
                MemorySection created = new MemorySection(section, node);
                section.map.put(node, created);
                section = created;
            }
            start = index + 1;
        }
        return section;
    }

    private static String lastNode(String path, char sep) {
        return path.substring(path.lastIndexOf(sep) + 1);
    }

    protected Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(join(fullPath, path));
    }

    private ConfigurationSection getDefaultSection() {
        Configuration defaults = root.getDefaults();
        if (defaults == null) return null;
        return fullPath.isEmpty() ? defaults : defaults.getConfigurationSection(fullPath);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        // Own keys come first here; Bukkit adds the defaults' keys first, so keys found in both
        // keep the defaults' position and the iteration order differs.
        Set<String> keys = new LinkedHashSet<>();
        collect(this, "", deep, keys, null);
        if (root.options().copyDefaults()) {
            ConfigurationSection defaults = getDefaultSection();
            if (defaults != null) keys.addAll(defaults.getKeys(deep));
        }
        return keys;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        // Same order difference as getKeys: Bukkit puts the defaults' entries first and then
        // overwrites them with this section's values, so entries keep the defaults' order.
        Map<String, Object> values = new LinkedHashMap<>();
        collect(this, "", deep, null, values);
        if (root.options().copyDefaults()) {
            ConfigurationSection defaults = getDefaultSection();
            if (defaults != null) {
                for (Map.Entry<String, Object> entry : defaults.getValues(deep).entrySet()) {
                    values.putIfAbsent(entry.getKey(), entry.getValue());
                }
            }
        }
        return values;
    }

    private void collect(MemorySection section, String prefix, boolean deep, Set<String> keys, Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : section.map.entrySet()) {
            String key = prefix + entry.getKey();
            if (keys != null) keys.add(key);
            if (values != null) values.put(key, entry.getValue());
            if (deep && entry.getValue() instanceof MemorySection child) {
                collect(child, key + separator(), true, keys, values);
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? raw(path) : get(path)) != null;
    }

    @Override
    public boolean isSet(String path) {
        return root.options().copyDefaults() ? contains(path) : raw(path) != null;
    }

    @Override
    public String getCurrentPath() {
        return fullPath;
    }

    @Override
    public String getName() {
        return path;
    }

    @Override
    public Configuration getRoot() {
        return root;
    }

    @Override
    public ConfigurationSection getParent() {
        return parent;
    }

    @Override
    public Object get(String path) {
        Object value = raw(path);
        return value != null ? value : getDefault(path);
    }

    @Override
    public Object get(String path, Object def) {
        Object value = raw(path);
        return value != null ? value : def;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection section = holder(path, value != null);
        if (section == null) return;
        String key = lastNode(path, separator());
        if (value == null) {
            section.map.remove(key);
        } else {
            section.map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection section = holder(path, true);
        String key = lastNode(path, separator());
        MemorySection created = new MemorySection(section, key);
        section.map.put(key, created);
        return created;
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> child) {
                section.createSection(key, child);
            } else {
                section.set(key, entry.getValue());
            }
        }
        return section;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean isDouble(String path) {
        return get(path) instanceof Double;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public boolean isLong(String path) {
        return get(path) instanceof Long;
    }

    @Override
    public List<?> getList(String path) {
        return getList(path, getDefault(path) instanceof List<?> list ? list : null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> list ? list : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    /** Strings and simple values as text; never null. */
    @Override
    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        List<String> result = new ArrayList<>();
        if (list == null) return result;
        for (Object object : list) {
            if (object instanceof String || object instanceof Number || object instanceof Boolean
                    || object instanceof Character) {
                result.add(String.valueOf(object));
            }
        }
        return result;
    }

    @Override
    public ItemStack getItemStack(String path) {
        return getItemStack(path, getDefault(path) instanceof ItemStack item ? item : null);
    }

    @Override
    public ItemStack getItemStack(String path, ItemStack def) {
        return get(path, def) instanceof ItemStack item ? item : def;
    }

    /** A missing section falls back to the defaults' section at the same path. */
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = raw(path);
        if (value != null) return value instanceof ConfigurationSection section ? section : null;
        // Here the defaults' own section is returned, so writes through it change the defaults;
        // Bukkit instead creates and returns a new empty section at this path in this
        // configuration.
        return getDefault(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "', root='" + root.getClass().getSimpleName() + "']";
    }
}
