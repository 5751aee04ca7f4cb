package com.obsavex.playerauctions.libs.commands.utils;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public class ClassScanner {

	/**
	 * This will scan the jar for a certain class(s)
	 * @param main The class to get the jar file from
	 * @param packName The package name to check for these classes
	 * @param subClass One or multiple subclasses you want to find
	 * @return A map of all classes & subclasses
	 */

	public static HashMap<Class<?>, List<Class<?>>> findSubclasses(final Class<?> main, final String packName, final Class<?>...subClass) throws Exception {
		// Locates the jar containing main. Its path is decoded and turned back into a URL to open
		// the jar.
		URL url = main.getProtectionDomain().getCodeSource().getLocation();
		File file = new File(url.toURI().getPath());
		HashMap<Class<?>, List<Class<?>>> classes = new HashMap<>();
		String packageName = packName.replace(".", "/");
		url = file.toURI().toURL();
		// The parent is the first base type's loader, so the scanned classes share those types and
		// isAssignableFrom works. subClass must have at least one entry.
		try (final URLClassLoader classLoader = new URLClassLoader(new URL[] {url}, subClass[0].getClassLoader())) {
			try (final JarInputStream stream = new JarInputStream(url.openStream())) {
				JarEntry entry;
				while ((entry = stream.getNextJarEntry()) != null) {
					final String name = entry.getName();

					if (name == null || name.isEmpty() ||
							!name.startsWith(packageName) ||
							!name.endsWith(".class")) {
						continue;
					}
					// The base types themselves are skipped. With slashes made dots, "a/b/C.class"
					// becomes "a.b.C.class".
					if (Arrays.stream(subClass).anyMatch(clazz -> (clazz.getName() + ".class").equals(name.replace("/", ".")))) {
						continue;
					}
					try {
						// "a/b/C.class" loads as "a.b.C". Classes that fail to load, including
						// linkage errors, are ignored.
						final Class<?> myClass = classLoader.loadClass(name.substring(0, name.lastIndexOf('.')).replace('/', '.'));
						for (final Class<?> clazz : subClass) {
							if (clazz.isAssignableFrom(myClass)) {
								final Class<?> casted = myClass.asSubclass(clazz);
								// A class can be listed under several base types. A base type with
								// no matches gets no entry, so callers must expect null.
								final List<Class<?>> classeslist = classes.getOrDefault(clazz, new ArrayList<>());
								classeslist.add(casted);
								classes.put(clazz, classeslist);
							}
						}
					} catch (final Throwable ignored) {}
				}
			}
		}
		return classes;
	}
}
