// Stand-in for Bukkit's plug-in class loader: one per plug-in jar; falls back to the other plug-ins' classes.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

import org.bukkit.plugin.PluginDescriptionFile;

final class PluginClassLoader extends URLClassLoader {
    static {
        ClassLoader.registerAsParallelCapable();
    }

    /** Served by the server (parent) first, whatever a plug-in jar bundles. */
    private static final String[] SERVER_PACKAGES = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.w3c.", "org.xml.",
            "org.bukkit.", "io.papermc.", "net.md_5.bungee.", "org.yaml.snakeyaml.", "com.google.gson.",
            "com.google.common.", "com.obsavex.stubs.consolehost."};

    private final JavaPluginLoader loader;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final File file;
    private volatile JavaPlugin plugin;
    private JavaPlugin pluginInit;

    PluginClassLoader(JavaPluginLoader loader, ClassLoader parent, PluginDescriptionFile description, File dataFolder,
                      File file) throws IOException {
        super(new URL[]{file.toURI().toURL()}, parent);
        this.loader = loader;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
    }

    /** Creates the main class's instance. */
    void createPlugin() throws Exception {
        Class<?> jarClass;
        try {
            jarClass = Class.forName(description.getMain(), true, this);
        } catch (ClassNotFoundException ex) {
            throw new IllegalArgumentException("Cannot find main class `" + description.getMain() + "'", ex);
        }
        Class<? extends JavaPlugin> pluginClass;
        try {
            pluginClass = jarClass.asSubclass(JavaPlugin.class);
        } catch (ClassCastException ex) {
            throw new IllegalArgumentException("main class `" + description.getMain() + "' does not extend JavaPlugin", ex);
        }
        plugin = pluginClass.getDeclaredConstructor().newInstance();
    }

    JavaPlugin plugin() {
        return plugin;
    }

    synchronized void initialize(JavaPlugin javaPlugin) {
        if (plugin != null || pluginInit != null) throw new IllegalArgumentException("Plugin already initialized!");
        pluginInit = javaPlugin;
        javaPlugin.init(loader.server, description, dataFolder, file, this);
    }

    /**
     * Server packages: the server first, then this jar, then the other plug-ins. Everything else:
     * this jar, then the other plug-ins, then the server (so a plug-in's classes come from its own
     * loader even when a test also has them on the class path).
     */
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> result;
            if (isServerPackage(name)) {
                result = fromParent(name);
                if (result == null) result = findOwn(name);
                if (result == null) result = loader.findInOtherPlugins(name, this);
            } else {
                result = findOwn(name);
                if (result == null) result = loader.findInOtherPlugins(name, this);
                if (result == null) result = fromParent(name);
            }
            if (result == null) throw new ClassNotFoundException(name);
            if (resolve) resolveClass(result);
            return result;
        }
    }

    private static boolean isServerPackage(String name) {
        for (String prefix : SERVER_PACKAGES) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    private Class<?> fromParent(String name) {
        try {
            return getParent().loadClass(name);
        } catch (ClassNotFoundException ex) {
            return null;
        }
    }

    /** A class from this plug-in's jars only, or null; takes the class lock only for classes it holds. */
    Class<?> findOwn(String name) {
        Class<?> result = findLoadedClass(name);
        if (result != null) return result;
        if (findResource(name.replace('.', '/') + ".class") == null) return null;
        synchronized (getClassLoadingLock(name)) {
            result = findLoadedClass(name);
            if (result != null) return result;
            try {
                return findClass(name);
            } catch (ClassNotFoundException ex) {
                return null;
            }
        }
    }

    @Override
    public URL getResource(String name) {
        URL url = findResource(name);
        return url != null ? url : super.getResource(name);
    }
}
