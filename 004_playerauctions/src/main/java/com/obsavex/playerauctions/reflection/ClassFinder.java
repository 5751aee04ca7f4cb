/*
 * Scans the jar holding a reference class for class files under a package, and groups those that
 * extend or implement any of the given types. It opens the jar at the reference class's code
 * source location. It loads each matching entry through a new URLClassLoader whose parent is the
 * first given type's loader, and files the class under every given type it is assignable to.
 */
package com.obsavex.playerauctions.reflection;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ClassFinder {

    public static HashMap<Class<?>, List<Class<?>>> findSubclasses(Class<?> reference,
                                                                   String pkg,
                                                                   Class<?>... clazz) throws Exception {

        // The reference class must come from a jar, because the JarFile constructor fails on
        // anything else and that exception goes to the caller.
        File file = new File(reference.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());

        HashMap<Class<?>, List<Class<?>>> allClasses = new HashMap<>();

        String finalPath = pkg.replace(".", "/");

        URL localUrl = file.toURI().toURL();

        // At least one type must be passed, since clazz[0] supplies the parent loader; both
        // resources close when the loop ends.
        try (URLClassLoader classLoader = new URLClassLoader(new URL[]{localUrl}, clazz[0].getClassLoader());
             JarFile jarFile = new JarFile(file)) {

            for (JarEntry entry : Collections.list(jarFile.entries())) {

                String path = entry.getName();
                // The last test skips the given types themselves: "a/b/C.class" becomes
                // "a.b.C.class", which is compared with each type name plus ".class".
                if (path == null || path.isEmpty()
                        || !path.startsWith(finalPath)
                        || !path.endsWith(".class")
                        || Arrays.stream(clazz).anyMatch(f -> (f.getName() + ".class").equals(path.replace("/", ".")))) {
                    continue;
                }

                // Any entry that cannot be loaded or linked is skipped silently and the scan goes
                // on.
                try {
                    String className = path.substring(0, path.lastIndexOf('.')).replace('/', '.');
                    Class<?> c = classLoader.loadClass(className);
                    for (Class<?> sub : clazz) {
                        if (sub.isAssignableFrom(c)) {
                            Class<?> castedClass = c.asSubclass(sub);
                            // A new list is created on the first match for a type and stored back
                            // by the put below.
                            List<Class<?>> subClazz = allClasses.getOrDefault(sub, new ArrayList<>());
                            subClazz.add(castedClass);
                            allClasses.put(sub, subClazz);
                        }
                    }
                } catch (Throwable ignored) {

                }
            }

        }
        return allClasses;
    }
}
