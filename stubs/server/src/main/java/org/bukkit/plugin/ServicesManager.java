// Stand-in for the Bukkit API: org.bukkit.plugin.ServicesManager, services (e.g. Vault's Economy) by interface.
package org.bukkit.plugin;

import java.util.List;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    void unregisterAll(Plugin plugin);

    /** The highest-priority provider, or null. */
    <T> T load(Class<T> service);

    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);

    <T> List<RegisteredServiceProvider<T>> getRegistrations(Class<T> service);

    <T> boolean isProvidedFor(Class<T> service);
}
