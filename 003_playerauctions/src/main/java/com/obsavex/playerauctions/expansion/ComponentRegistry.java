/*
 * Keeps a shared list of integration hooks, seeded with a VaultHook, which other code replaces,
 * looks up by class and enables. register and registerAll first remove an existing hook matching
 * the class, then append the new one. Hooks added after enableAll are not enabled by it.
 */
package com.obsavex.playerauctions.expansion;

import com.obsavex.playerauctions.AuctionPlugin;
import com.obsavex.playerauctions.integration.Hook;
import com.obsavex.playerauctions.integration.hooks.VaultHook;

import java.util.ArrayList;
import java.util.List;

public class ComponentRegistry {
    private final List<Hook> components = new ArrayList<>();
    private static ComponentRegistry instance;

    public ComponentRegistry() {
        this.components.add(new VaultHook(AuctionPlugin.getInstance()));
        // Every new registry becomes the shared instance.
        instance = this;
    }

    public void register(Hook hook) {
        // The lookup matches subclasses too, so a hook of a subclass type may be the one removed.
        this.unregister(hook.getClass());
        this.components.add(hook);
    }

    private void unregister(Class<? extends Hook> type) {
        Hook hook = this.getComponent(type);
        if (hook != null) {
            this.components.remove(hook);
        }
    }

    public void registerAll(Class<? extends Hook> ... types) {
        for (Class type : types) {
            try {
                this.unregister(type);
                // Each type needs a constructor taking AuctionPlugin. A type that throws is
                // skipped after its old hook was already removed.
                Hook hook = (Hook)type.getDeclaredConstructor(AuctionPlugin.class).newInstance(AuctionPlugin.getInstance());
                this.components.add(hook);
            } catch (Throwable throwable) {
            }
        }
    }

    public void enableAll() {
        this.components.stream().filter(Hook::isAvailable).forEach(Hook::enable);
    }

    public <T extends Hook> T getComponent(Class<T> type) {
        // Returns the first hook in list order whose class is the type or a subtype, or null.
        return (T)this.components.stream().filter(component -> type.isAssignableFrom(component.getClass())).map(component -> component).findFirst().orElse(null);
    }

    public List<Hook> getComponents() {
        // This is the live list, so changes made by callers affect the registry.
        return this.components;
    }

    public static ComponentRegistry getInstance() {
        if (instance == null) {
            instance = new ComponentRegistry();
        }
        return instance;
    }
}
