// Stand-in for the Bukkit API: org.bukkit.plugin.java.JavaPluginLoader, reads plugin.yml and creates, enables and disables jar plug-ins.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {
    final Server server;
    private final ClassLoader parent;
    private final List<PluginClassLoader> loaders = new CopyOnWriteArrayList<>();

    /** Plug-in class loaders get the parent's classes (the server API and its libraries). */
    public JavaPluginLoader(Server server, ClassLoader parent) {
        this.server = server;
        this.parent = parent;
    }

    public PluginDescriptionFile getPluginDescription(File file) throws IOException {
        try (JarFile jar = new JarFile(file)) {
            JarEntry entry = jar.getJarEntry("plugin.yml");
            if (entry == null) throw new IOException("Jar does not contain plugin.yml");
            try (InputStream stream = jar.getInputStream(entry)) {
                return new PluginDescriptionFile(stream);
            }
        }
    }

    /** Creates the plug-in's class loader and main class instance (onLoad is not called here). */
    public Plugin loadPlugin(File file, PluginDescriptionFile description, File dataFolder) throws Exception {
        if (dataFolder.exists() && !dataFolder.isDirectory()) {
            throw new IllegalArgumentException("Projected datafolder: `" + dataFolder + "' exists and is not a directory");
        }
        PluginClassLoader loader = new PluginClassLoader(this, parent, description, dataFolder, file);
        loaders.add(loader);
        try {
            loader.createPlugin();
        } catch (Throwable ex) {
            loaders.remove(loader);
            loader.close();
            throw ex;
        }
        return loader.plugin();
    }

    /** Marks the plug-in enabled and calls onEnable; an exception from onEnable is passed on. */
    public void enablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(true);
    }

    /** Marks the plug-in disabled and calls onDisable; an exception from onDisable is passed on. */
    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
    }

    /** Drops the plug-in's classes from the shared lookup and closes its jar. */
    public void unload(Plugin plugin) {
        for (PluginClassLoader loader : loaders) {
            if (loader.plugin() == plugin) {
                loaders.remove(loader);
                try {
                    loader.close();
                } catch (IOException ignored) {
                    // Nothing more to release.
                }
            }
        }
    }

    Class<?> findInOtherPlugins(String name, PluginClassLoader requester) {
        for (PluginClassLoader loader : loaders) {
            if (loader == requester) continue;
            Class<?> found = loader.findOwn(name);
            if (found != null) return found;
        }
        return null;
    }
}
