// Stand-in for the server's plug-in manager (PluginManager): loads plugins/*.jar in dependency order, runs events, keeps permissions.
package com.obsavex.stubs.consolehost;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.command.PluginCommandYamlParser;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPluginLoader;

final class HostPluginManager implements PluginManager {
    private final HostServer server;
    private final JavaPluginLoader loader;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();

    HostPluginManager(HostServer server) {
        this.server = server;
        this.loader = new JavaPluginLoader(server, HostPluginManager.class.getClassLoader());
    }

    // ---- loading ----------------------------------------------------------------------------------

    /** Loads every jar in the folder (in name order, then by depend/softdepend) and calls onLoad on each. */
    void loadPlugins(File folder) {
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return;
        // Sorting makes the load order follow file names, while Bukkit walks the folder listing as
        // it is returned, in no promised order.
        Arrays.sort(jars, Comparator.comparing(File::getName));
        Map<String, PluginDescriptionFile> descriptions = new LinkedHashMap<>();
        Map<String, File> files = new LinkedHashMap<>();
        for (File jar : jars) {
            PluginDescriptionFile description;
            try {
                description = loader.getPluginDescription(jar);
            } catch (Exception ex) {
                server.getLogger().severe("Could not load '" + jar.getPath() + "' in folder '" + folder.getPath() + "': " + ex.getMessage());
                continue;
            }
            if (descriptions.containsKey(description.getName())) {
                server.getLogger().severe("Ambiguous plugin name `" + description.getName() + "' for files `"
                        + files.get(description.getName()).getPath() + "' and `" + jar.getPath() + "' in `" + folder.getPath() + "'");
                continue;
            }
            descriptions.put(description.getName(), description);
            files.put(description.getName(), jar);
        }

        for (String name : order(descriptions, files, folder)) {
            PluginDescriptionFile description = descriptions.get(name);
            File jar = files.get(name);
            List<String> missing = new ArrayList<>();
            for (String depend : description.getDepend()) {
                if (getPlugin(depend) == null) missing.add(depend);
            }
            if (!missing.isEmpty()) {
                server.getLogger().severe("Could not load '" + jar.getPath() + "' in folder '" + folder.getPath()
                        + "': Unknown/missing dependency plugins: " + missing);
                continue;
            }
            try {
                plugins.add(loader.loadPlugin(jar, description, new File(folder, description.getName())));
            } catch (Throwable ex) {
                server.getLogger().log(Level.SEVERE, "Could not load '" + jar.getPath() + "' in folder '" + folder.getPath() + "'", ex);
            }
        }

        for (Plugin plugin : plugins) {
            try {
                plugin.getLogger().info("Loading " + plugin.getDescription().getFullName());
                plugin.onLoad();
            } catch (Throwable ex) {
                server.getLogger().log(Level.SEVERE, "Error initializing " + plugin.getDescription().getFullName()
                        + " (Is it up to date?)", ex);
            }
        }
    }

    /** Dependencies first; among plug-ins that are ready, the earlier file first. Missing depends are dropped here. */
    private List<String> order(Map<String, PluginDescriptionFile> descriptions, Map<String, File> files, File folder) {
        Map<String, Set<String>> hard = new LinkedHashMap<>();
        Map<String, Set<String>> soft = new LinkedHashMap<>();
        for (PluginDescriptionFile description : descriptions.values()) {
            hard.put(description.getName(), new LinkedHashSet<>(description.getDepend()));
            soft.computeIfAbsent(description.getName(), k -> new LinkedHashSet<>()).addAll(description.getSoftDepend());
            for (String before : description.getLoadBefore()) {
                soft.computeIfAbsent(before, k -> new LinkedHashSet<>()).add(description.getName());
            }
        }
        List<String> order = new ArrayList<>();
        Set<String> remaining = new LinkedHashSet<>(descriptions.keySet());
        while (!remaining.isEmpty()) {
            String next = null;
            for (String name : remaining) {
                List<String> missing = new ArrayList<>();
                for (String depend : hard.get(name)) {
                    if (!descriptions.containsKey(depend) || (!remaining.contains(depend) && !order.contains(depend))) missing.add(depend);
                }
                if (!missing.isEmpty()) {
                    server.getLogger().severe("Could not load '" + files.get(name).getPath() + "' in folder '"
                            + folder.getPath() + "': Unknown/missing dependency plugins: " + missing);
                    remaining.remove(name);
                    next = "";
                    break;
                }
                boolean ready = true;
                for (String depend : hard.get(name)) ready &= !remaining.contains(depend);
                for (String depend : soft.getOrDefault(name, Set.of())) ready &= !remaining.contains(depend) || depend.equals(name);
                if (ready) {
                    next = name;
                    break;
                }
            }
            if (next == null) {
                // A cycle: take the first plug-in whose hard dependencies are done, ignoring soft ones.
                for (String name : remaining) {
                    boolean ready = true;
                    for (String depend : hard.get(name)) ready &= !remaining.contains(depend);
                    if (ready) {
                        next = name;
                        break;
                    }
                }
                if (next == null) {
                    for (String name : remaining) {
                        server.getLogger().severe("Could not load '" + files.get(name).getPath() + "' in folder '"
                                + folder.getPath() + "': circular dependency detected");
                    }
                    break;
                }
            }
            if (!next.isEmpty()) {
                order.add(next);
                remaining.remove(next);
            }
        }
        return order;
    }

    void enablePlugins() {
        for (Plugin plugin : plugins) enablePlugin(plugin);
    }

    /** Disables in reverse load order and closes the plug-ins' jars. */
    void disablePlugins() {
        List<Plugin> reversed = new ArrayList<>(plugins);
        java.util.Collections.reverse(reversed);
        for (Plugin plugin : reversed) disablePlugin(plugin);
        for (Plugin plugin : reversed) loader.unload(plugin);
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        server.getCommandMap().registerAll(plugin.getDescription().getName(), PluginCommandYamlParser.parse(plugin));
        for (Permission permission : plugin.getDescription().getPermissions()) {
            synchronized (permissions) {
                permissions.putIfAbsent(permission.getName(), permission);
            }
        }
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            loader.enablePlugin(plugin);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName()
                    + " (Is it up to date?)", ex);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        // As on Bukkit, listeners hear of the disable before onDisable runs.
        callEvent(new PluginDisableEvent(plugin));
        try {
            loader.disablePlugin(plugin);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName()
                    + " (Is it up to date?)", ex);
        }
        // Tasks, services and listeners are released as on Bukkit, but no plugin-message channels
        // are unregistered here, which Bukkit's manager also does.
        server.scheduler.cancelTasks(plugin, null);
        server.getServicesManager().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        String key = name.replace(' ', '_');
        for (Plugin plugin : plugins) {
            if (plugin.getName().equals(key)) return plugin;
        }
        return null;
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && plugins.contains(plugin) && plugin.isEnabled();
    }

    // ---- events -------------------------------------------------------------------------------------

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        List<Method> sorted = new ArrayList<>(methods);
        // Sorting by name and parameter types fixes the call order of one listener's handlers at
        // the same priority, while Bukkit gathers them in a HashSet, so that order is unspecified
        // there.
        sorted.sort(Comparator.comparing(Method::getName).thenComparing(m -> Arrays.toString(m.getParameterTypes())));
        for (Method method : sorted) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) continue;
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                server.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = parameters[0].asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (target, event) -> {
                if (!eventClass.isInstance(event)) return;
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException ex) {
                    throw new EventException(ex.getCause());
                } catch (Throwable ex) {
                    throw new EventException(ex);
                }
            };
            handlerList(eventClass).register(new RegisteredListener(listener, executor, handler.priority(), plugin,
                    handler.ignoreCancelled()));
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin) {
        registerEvent(event, listener, priority, executor, plugin, false);
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + event + " while not enabled");
        }
        handlerList(event).register(new RegisteredListener(listener, executor, priority, plugin, ignoreCancelled));
    }

    /** The HandlerList from the nearest class (the event's or a superclass) with a static getHandlerList(). */
    private static HandlerList handlerList(Class<? extends Event> clazz) {
        try {
            Method method = clazz.getDeclaredMethod("getHandlerList");
            method.setAccessible(true);
            return (HandlerList) method.invoke(null);
        } catch (NoSuchMethodException ex) {
            Class<?> parent = clazz.getSuperclass();
            if (parent != null && parent != Event.class && Event.class.isAssignableFrom(parent)) {
                return handlerList(parent.asSubclass(Event.class));
            }
            throw new IllegalPluginAccessException("Unable to find handler list for event " + clazz.getName()
                    + ". Static getHandlerList method required!");
        } catch (ReflectiveOperationException ex) {
            throw new IllegalPluginAccessException("Could not read the handler list of " + clazz.getName() + ": " + ex);
        }
    }

    @Override
    public void callEvent(Event event) {
        // Only an asynchronous event on the main thread is refused here, while Bukkit also throws
        // when a synchronous event is fired from another thread.
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            if (!registration.getPlugin().isEnabled()) continue;
            try {
                registration.callEvent(event);
            } catch (Throwable ex) {
                Throwable cause = ex instanceof EventException && ex.getCause() != null ? ex.getCause() : ex;
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + registration.getPlugin().getDescription().getFullName(), cause);
            }
        }
    }

    // ---- permissions ----------------------------------------------------------------------------

    @Override
    public Permission getPermission(String name) {
        synchronized (permissions) {
            return permissions.get(name.toLowerCase(Locale.ROOT));
        }
    }

    @Override
    public void addPermission(Permission permission) {
        synchronized (permissions) {
            if (permissions.containsKey(permission.getName())) {
                throw new IllegalArgumentException("The permission " + permission.getName() + " is already defined!");
            }
            // The name is stored as given, while Bukkit's manager lowercases it before the
            // duplicate check and the put; getPermission here lowercases the name it looks up.
            permissions.put(permission.getName(), permission);
        }
    }

    List<Permission> permissions() {
        synchronized (permissions) {
            return new ArrayList<>(permissions.values());
        }
    }
}
