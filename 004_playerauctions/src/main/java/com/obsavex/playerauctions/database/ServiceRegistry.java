/*
 * Keeps services in registration order for a GuiManager host. enableAll enables them in that
 * order. getService returns the first registered service whose class is the requested type or a
 * subtype, and null when there is none. getServices returns the live backing list.
 */
package com.obsavex.playerauctions.database;

import com.obsavex.playerauctions.gui.GuiManager;
import com.obsavex.playerauctions.gui.core.service.Service;

import java.util.ArrayList;
import java.util.List;

public class ServiceRegistry {

    private final List<Service> services;
    private final GuiManager host;

    public ServiceRegistry(GuiManager host) {
        this.services = new ArrayList<>();
        this.host = host;
    }

    public void register(Service service) {
        this.services.add(service);
    }

    public void enableAll() {
        services.forEach(Service::enable);
    }

    public <T extends Service> T getService(Class<T> serviceClass) {
        // The unchecked cast relies on the isAssignableFrom filter just before it, and the
        // identity map leaves each element unchanged.
        return (T) this.services.stream().filter(service -> serviceClass.isAssignableFrom(service.getClass()))
                .map(service -> service).findFirst()
                .orElse(null);
    }

    public List<Service> getServices() {
        return services;
    }

    public GuiManager getHost() {
        return host;
    }
}
