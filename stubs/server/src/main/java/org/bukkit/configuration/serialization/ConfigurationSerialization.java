// Stand-in for the Bukkit API: org.bukkit.configuration.serialization.ConfigurationSerialization, maps with a "==" type key to objects.
package org.bukkit.configuration.serialization;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;

public class ConfigurationSerialization {
    public static final String SERIALIZED_TYPE_KEY = "==";
    private static final Map<String, Class<? extends ConfigurationSerializable>> ALIASES = new ConcurrentHashMap<>();

    static {
        // Only ItemStack is registered at class load here, while Bukkit also registers its other
        // serializable API types, such as Vector, Color and Location.
        registerClass(ItemStack.class);
    }

    protected ConfigurationSerialization() {
    }

    public static void registerClass(Class<? extends ConfigurationSerializable> clazz) {
        // This stub ignores @SerializableAs and @DelegateDeserialization here; Bukkit registers
        // under the annotated alias and the class name, and skips delegating classes.
        registerClass(clazz, clazz.getName());
    }

    public static void registerClass(Class<? extends ConfigurationSerializable> clazz, String alias) {
        ALIASES.put(alias, clazz);
    }

    public static void unregisterClass(String alias) {
        ALIASES.remove(alias);
    }

    public static Class<? extends ConfigurationSerializable> getClassByAlias(String alias) {
        return ALIASES.get(alias);
    }

    /** The registered alias of the class (its first one), or of its @DelegateDeserialization class, or its class name. */
    public static String getAlias(Class<? extends ConfigurationSerializable> clazz) {
        DelegateDeserialization delegate = clazz.getAnnotation(DelegateDeserialization.class);
        if (delegate != null && delegate.value() != clazz) return getAlias(delegate.value());
        for (Map.Entry<String, Class<? extends ConfigurationSerializable>> entry : ALIASES.entrySet()) {
            if (entry.getValue() == clazz && !entry.getKey().equals(clazz.getName())) return entry.getKey();
        }
        return clazz.getName();
    }

    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        Object alias = args.get(SERIALIZED_TYPE_KEY);
        if (alias == null) {
            throw new IllegalArgumentException("Args doesn't contain type key ('" + SERIALIZED_TYPE_KEY + "')");
        }
        Class<? extends ConfigurationSerializable> clazz = ALIASES.get(alias.toString());
        if (clazz == null) {
            // Falls back to loading the alias as a class name, where Bukkit throws as soon as the
            // alias is unregistered.
            try {
                Class<?> found = Class.forName(alias.toString(), true, Thread.currentThread().getContextClassLoader());
                clazz = found.asSubclass(ConfigurationSerializable.class);
            } catch (ClassNotFoundException | ClassCastException | NullPointerException ex) {
                throw new IllegalArgumentException("Specified class does not exist ('" + alias + "')");
            }
        }
        return deserializeObject(args, clazz);
    }

    public static ConfigurationSerializable deserializeObject(Map<String, ?> args, Class<? extends ConfigurationSerializable> clazz) {
        try {
            for (String name : new String[]{"deserialize", "valueOf"}) {
                try {
                    Method method = clazz.getDeclaredMethod(name, Map.class);
                    if (Modifier.isStatic(method.getModifiers())
                            && ConfigurationSerializable.class.isAssignableFrom(method.getReturnType())) {
                        method.setAccessible(true);
                        return (ConfigurationSerializable) method.invoke(null, args);
                    }
                } catch (NoSuchMethodException ignored) {
                    // Try the next form.
                }
            }
            Constructor<? extends ConfigurationSerializable> constructor = clazz.getDeclaredConstructor(Map.class);
            constructor.setAccessible(true);
            return constructor.newInstance(args);
        } catch (NoSuchMethodException ex) {
            // Bukkit returns null when no deserialize form exists; this stub throws.
            throw new IllegalArgumentException("Class " + clazz.getName() + " has no deserialize(Map), valueOf(Map) or Map constructor");
        } catch (ReflectiveOperationException ex) {
            Throwable cause = ex instanceof InvocationTargetException ite ? ite.getCause() : ex;
            if (Bukkit.getServer() != null) {
                Bukkit.getLogger().log(Level.SEVERE, "Could not deserialize " + clazz.getName(), cause);
            }
            return null;
        }
    }
}
