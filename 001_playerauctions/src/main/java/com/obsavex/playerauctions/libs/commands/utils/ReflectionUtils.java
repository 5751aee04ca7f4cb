package com.obsavex.playerauctions.libs.commands.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;

public class ReflectionUtils {

	private static final Map<String, Class<?>> nmsClasses = new ConcurrentHashMap<>();
	private static final Map<String, Class<?>> craftClasses = new ConcurrentHashMap<>();
	private static final Map<String, Class<?>> loadedClasses = new ConcurrentHashMap<>();

	private static String versionPrefix;

	/**
	 * Get the prefix for the server version
	 * @return Prefix for the version
	 */
	
	public static String getVersionPrefix() {
		if (versionPrefix == null) {
			final String packageName = Bukkit.getServer().getClass().getPackage().getName();
			// Takes the last segment of the server implementation package. For example,
			// "org.bukkit.craftbukkit.X" gives "X.". It is set lazily without locking, but racing
			// callers compute the same value.
			versionPrefix = packageName.substring(packageName.lastIndexOf('.') + 1) + '.';
		}
		return versionPrefix;
	}

	/**
	 * Get a NMS class
	 * @param name The class name under the versioned server package
	 * @param name2 The class path under net.minecraft, tried if the first is not found
	 * @return Class<?> if found else null
	 */

	public static Class<?> getNmsClass(final String name, final String name2) {
		return findNmsClass(name, name2, 0);
	}

	/**
	 * Attempt 0 tries net.minecraft.server.<prefix><name>, attempt 1 tries net.minecraft.<name2>.
	 * Only the second failure prints and returns null. Either hit is cached under name, and misses
	 * are not cached.
	 */
	private static Class<?> findNmsClass(final String name, final String name2, int i) {
		if (nmsClasses.containsKey(name)) return nmsClasses.get(name);
		final String clazz = "net.minecraft." + (i == 1? name2 :
				"server." + getVersionPrefix() + name);
		Class<?> nmsClass;
		try {
			nmsClass = Class.forName(clazz);
		} catch (final Throwable ex) {
			if (++i == 2) {
				ex.printStackTrace();
				return null;
			} else {
				return findNmsClass(name, name2, i);
			}
		}
		nmsClasses.put(name, nmsClass);
		return nmsClass;
	}

	/**
	 * Get a method by a return type
	 * @param clazz The class name
	 * @param returnType the return type
	 * @param parameterTypes One or multuple parameter types
	 * @return Method if found else null
	 */

	public static Method findMethodByReturnType(final String clazz, final Class<?> returnType, final Class<?>... parameterTypes) {
		// Classes already loaded through loadClass, possibly by another loader, are checked before
		// Class.forName.
		if (loadedClasses.containsKey(clazz)) return findMethodByReturnType(loadedClasses.get(clazz), returnType, parameterTypes);
		try {
			final Class<?> forName = Class.forName(clazz);
			return findMethodByReturnType(forName, returnType, parameterTypes);
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Get a method by a return type
	 * @param clazz The class
	 * @param returnType the return type
	 * @param parameterTypes One or multuple parameter types
	 * @return Method if found else null
	 */

	public static Method findMethodByReturnType(final Class<?> clazz, final Class<?> returnType, final Class<?>... parameterTypes) {
		if (clazz == null) return null;
		for (final Method m : clazz.getMethods()) {
			final Class<?>[] params = m.getParameterTypes();
			// Null parameterTypes accepts any parameters. An empty varargs call matches only
			// parameterless methods. The first public method, inherited ones included, with this
			// exact return type is returned.
			if (!m.getReturnType().equals(returnType) || (parameterTypes != null && !Arrays.equals(params, parameterTypes))) {
				continue;
			}
			return m;
		}
		return null;
	}

	/**
	 * Get an accessible method
	 * @param clazz The class
	 * @param name The name of the method
	 * @param parameterTypes The parameter type
	 * @return Method if found else null
	 */

	public static Method getAccessibleMethod(final Class<?> clazz, final String name, final Class<?> parameterTypes) {
		if (clazz == null) return null;
		Method m;
		try {
			// getMethod finds public methods only, including inherited ones, taking exactly one
			// parameter of this type.
			m = clazz.getMethod(name, parameterTypes);
			m.setAccessible(true);
		} catch (final Exception ex) {
			ex.printStackTrace();
			return null;
		}
		return m;
	}

	/**
	 * Find a field from a class name
	 * @param clazz The class name
	 * @param type The type
	 * @return Field if found else null
	 */

	public static Field findField(final String clazz, final Class<?> type) {
		if (loadedClasses.containsKey(clazz)) return findFieldByType(loadedClasses.get(clazz), type);
		try {
			final Class<?> forName = Class.forName(clazz);
			return findFieldByType(forName, type);
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Find a field from a class
	 * @param clazz The class
	 * @param type The type
	 * @return Field if found else null
	 */

	public static Field findFieldByType(final Class<?> clazz, final Class<?> type) {
		if (clazz == null) return null;
		// Declared fields only, so inherited fields are not found. The first field of exactly this
		// type is returned.
		for (final Field f : clazz.getDeclaredFields()) {
			if (!f.getType().equals(type)) {
				continue;
			}
			f.setAccessible(true);
			return f;
		}
		return null;
	}

	/**
	 * Get a craft class
	 * @param name The class name under the versioned craftbukkit package
	 * @return Class<?> if found else null
	 */

	public static Class<?> getCraftClass(final String name) {
		if (craftClasses.containsKey(name)) return craftClasses.get(name);
		final String clazz = "org.bukkit.craftbukkit." + ReflectionUtils.getVersionPrefix() + name;
		Class<?> craftClass;
		try {
			craftClass = Class.forName(clazz);
		} catch (final Throwable ex) {
			// a ConcurrentHashMap cannot hold null, so misses are not cached
			return null;
		}
		craftClasses.put(name, craftClass);
		return craftClass;
	}
	
	/**
	 * Load a class by a name
	 * @param name The class name
	 * @param loader The class loader
	 * @return Class<?> if found else null
	 */

	public static Class<?> loadClass(final String name, final ClassLoader loader) {
		if (loadedClasses.containsKey(name)) return loadedClasses.get(name);
		Class<?> clazz;
		try {
			clazz = Class.forName(name, true, loader);
		} catch (final Throwable ex) {
			// a ConcurrentHashMap cannot hold null, so misses are not cached
			return null;
		}
		loadedClasses.put(name, clazz);
		return clazz;
	}

}
