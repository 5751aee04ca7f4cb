/*
 * Looks up server internals by name at runtime and caches what it finds. getVersionPrefix takes
 * the versioned package segment from the running server class, and findNmsClass and findCraftClass
 * build fully qualified names from it. findMethod and findField load a class by name, then pick
 * the first public method or declared field whose type matches. A failed lookup prints its stack
 * trace and returns null instead of throwing.
 */
package com.obsavex.playerauctions.reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;

@SuppressWarnings("unused")
public class ReflectionUtil {

    /**
     * Worked out lazily on the first call; concurrent first calls would each compute the same
     * value.
     */
    private static String versionPrefix;
    /**
     * The keys are the names callers pass in: the legacy name for the server and CraftBukkit
     * lookups, and the full name for loaded classes. Failures are not cached, so a missing class
     * is looked up again on every call.
     */
    private static final Map<String, Class<?>> nmsClassCache = new ConcurrentHashMap<>(),
            craftClassCache = new ConcurrentHashMap<>(), loadedClassCache = new ConcurrentHashMap<>();

    public static String getVersionPrefix() {
        if (versionPrefix == null) {
            String pkg = Bukkit.getServer().getClass().getPackage().getName();
            // For a package "org.bukkit.craftbukkit.vX" this gives "vX."; a package ending in
            // "craftbukkit" gives "craftbukkit.", which is cleared so built names carry no version
            // segment.
            versionPrefix = pkg.substring(pkg.lastIndexOf('.') + 1) + ".";
            if (versionPrefix.equals("craftbukkit."))
                versionPrefix = "";
        }
        return versionPrefix;
    }

    public static Class<?> findNmsClass(String legacy, String nmsPackage) {
        return findClass(legacy, nmsPackage, 0);
    }

    /**
     * The first pass (loops 0) tries net.minecraft.server.<prefix><legacy>. On failure it recurses
     * with loops 1 and tries net.minecraft.<nmsPackage>, and a second failure returns null. A
     * class found either way is cached under the legacy key.
     */
    private static Class<?> findClass(String legacy, String nmsPackage, int loops) {
        if (nmsClassCache.containsKey(legacy)) {
            return nmsClassCache.get(legacy);
        }
        String className = "net.minecraft." + (loops == 1 ? nmsPackage : "server." + getVersionPrefix() + legacy);
        Class<?> clazz;
        try {
            clazz = Class.forName(className);
        } catch (Throwable ex) {
            loops++;
            if (loops == 2) {
                ex.printStackTrace();
                return null;
            }
            return findClass(legacy, nmsPackage, loops);
        }
        nmsClassCache.put(legacy, clazz);
        return clazz;
    }

    /**
     * The class is loaded through this utility's own class loader; loadClass checks the same cache
     * again.
     */
    public static Method findMethod(String clazz, Class<?> returnType, Class<?>... params) {
        if (loadedClassCache.containsKey(clazz)) {
            return findMethodByReturnType(loadedClassCache.get(clazz), returnType, params);
        }
        Class<?> loadedClass = ReflectionUtil.loadClass(clazz, ReflectionUtil.class.getClassLoader());
        return findMethodByReturnType(loadedClass, returnType, params);
    }

    public static Method findMethodByReturnType(Class<?> clazz, Class<?> returnType, Class<?>... params) {
        if (clazz == null)
            return null;
        // Class.getMethods has no fixed order, so when several methods match, which one comes back
        // is not fixed.
        for (Method method : clazz.getMethods()) {
            Class<?>[] methodParams = method.getParameterTypes();
            // The return type must be exactly equal, not a subtype. A null params array accepts
            // any parameter list, while a non-null one must match in both order and count.
            if (!method.getReturnType().equals(returnType) || (params != null && !Arrays.equals(methodParams, params)))
                continue;
            return method;
        }
        return null;
    }

    /**
     * Only public methods, inherited ones included, with a single parameter of exactly paramType
     * are found.
     */
    public static Method getAccessibleMethod(Class<?> clazz, String methodName, Class<?> paramType) {
        if (clazz == null)
            return null;
        try {
            Method m = clazz.getMethod(methodName, paramType);
            m.setAccessible(true);
            return m;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static Field findField(String clazz, Class<?> returnType) {
        if (loadedClassCache.containsKey(clazz)) {
            return findFieldByType(loadedClassCache.get(clazz), returnType);
        }
        Class<?> loadedClass = ReflectionUtil.loadClass(clazz, ReflectionUtil.class.getClassLoader());
        return findFieldByType(loadedClass, returnType);
    }

    public static Field findFieldByType(Class<?> clazz, Class<?> returnType) {
        if (clazz == null)
            return null;
        // Only fields declared on this class are searched, private ones included, which is why
        // access is opened before returning.
        for (Field field : clazz.getDeclaredFields()) {
            if (!field.getType().equals(returnType))
                continue;
            field.setAccessible(true);
            return field;
        }
        return null;
    }

    public static Class<?> findCraftClass(String legacy) {
        if (craftClassCache.containsKey(legacy)) {
            return craftClassCache.get(legacy);
        }
        String className = "org.bukkit.craftbukkit." + getVersionPrefix() + legacy;
        Class<?> clazz;
        try {
            clazz = Class.forName(className);
        } catch (Throwable ex) {
            ex.printStackTrace();
            return null;
        }
        craftClassCache.put(legacy, clazz);
        return clazz;
    }

    public static Class<?> loadClass(String className, ClassLoader loader) {
        if (loadedClassCache.containsKey(className)) {
            return loadedClassCache.get(className);
        }
        Class<?> clazz;
        try {
            // Passing true runs the class's static initializers when it is first loaded.
            clazz = Class.forName(className, true, loader);
        } catch (Throwable ex) {
            ex.printStackTrace();
            return null;
        }
        loadedClassCache.put(className, clazz);
        return clazz;
    }
}
