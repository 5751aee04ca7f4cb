// Stand-in for the Bukkit API: org.bukkit.plugin.PluginDescriptionFile, the parsed plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Keys such as api-version, load, website and provides are not read, unlike Bukkit.
 */
public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final String description;
    private final String prefix;
    private final List<String> authors;
    private final List<String> depend;
    private final List<String> softDepend;
    private final List<String> loadBefore;
    private final Map<String, Map<String, Object>> commands;
    private final List<Permission> permissions;

    public PluginDescriptionFile(InputStream stream) {
        // Malformed or incomplete YAML fails here with IllegalArgumentException, where Bukkit's
        // constructors throw the checked InvalidDescriptionException.
        this((Object) new Yaml(new SafeConstructor(new LoaderOptions())).load(stream));
    }

    public PluginDescriptionFile(Reader reader) {
        this((Object) new Yaml(new SafeConstructor(new LoaderOptions())).load(reader));
    }

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this((Object) Map.of("name", pluginName, "version", pluginVersion, "main", mainClass));
    }

    private PluginDescriptionFile(Object loaded) {
        if (!(loaded instanceof Map<?, ?> map)) throw new IllegalArgumentException("plugin.yml is not a map");
        this.name = required(map, "name").replace(' ', '_');
        if (!name.matches("^[A-Za-z0-9 _.-]+$")) throw new IllegalArgumentException("name '" + name + "' contains invalid characters.");
        this.main = required(map, "main");
        this.version = required(map, "version");
        this.description = map.get("description") == null ? null : map.get("description").toString();
        this.prefix = map.get("prefix") == null ? null : map.get("prefix").toString();
        List<String> authorList = new ArrayList<>();
        if (map.get("author") != null) authorList.add(map.get("author").toString());
        // Author names under authors get spaces turned into underscores by strings here, while
        // Bukkit keeps them as written.
        authorList.addAll(strings(map.get("authors")));
        this.authors = Collections.unmodifiableList(authorList);
        this.depend = strings(map.get("depend"));
        this.softDepend = strings(map.get("softdepend"));
        this.loadBefore = strings(map.get("loadbefore"));
        Map<String, Map<String, Object>> commandMap = new LinkedHashMap<>();
        if (map.get("commands") instanceof Map<?, ?> entries) {
            for (Map.Entry<?, ?> entry : entries.entrySet()) {
                Map<String, Object> values = new LinkedHashMap<>();
                if (entry.getValue() instanceof Map<?, ?> commandValues) {
                    for (Map.Entry<?, ?> value : commandValues.entrySet()) values.put(value.getKey().toString(), value.getValue());
                }
                commandMap.put(entry.getKey().toString(), Collections.unmodifiableMap(values));
            }
        }
        this.commands = Collections.unmodifiableMap(commandMap);
        List<Permission> permissionList = new ArrayList<>();
        if (map.get("permissions") instanceof Map<?, ?> entries) {
            for (Map.Entry<?, ?> entry : entries.entrySet()) {
                PermissionDefault def = PermissionDefault.OP;
                String text = null;
                if (entry.getValue() instanceof Map<?, ?> values) {
                    PermissionDefault parsed = PermissionDefault.getByName(String.valueOf(values.get("default")));
                    // An unknown default silently stays OP here, where Bukkit throws; permission
                    // children are not read either.
                    if (parsed != null) def = parsed;
                    if (values.get("description") != null) text = values.get("description").toString();
                }
                permissionList.add(new Permission(entry.getKey().toString(), text, def));
            }
        }
        this.permissions = Collections.unmodifiableList(permissionList);
    }

    private static String required(Map<?, ?> map, String key) {
        Object value = map.get(key);
        if (value == null) throw new IllegalArgumentException(key + " is not defined");
        return value.toString();
    }

    private static List<String> strings(Object value) {
        List<String> result = new ArrayList<>();
        if (value instanceof List<?> list) {
            for (Object element : list) result.add(element.toString().replace(' ', '_'));
        } else if (value != null) {
            result.add(value.toString().replace(' ', '_'));
        }
        return Collections.unmodifiableList(result);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public String getDescription() {
        return description;
    }

    public String getPrefix() {
        return prefix;
    }

    public List<String> getAuthors() {
        return authors;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    public List<String> getLoadBefore() {
        return loadBefore;
    }

    /** Command name to its plugin.yml values (description, aliases, permission, usage, ...). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }

    /** "Name vVersion". */
    public String getFullName() {
        return name + " v" + version;
    }
}
