// Stand-in for the Bukkit API: org.bukkit.event.HandlerList, the listeners of one event type by priority.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/**
 * Lacks Bukkit's public bake() and getRegisteredListeners(Plugin); the call array is rebuilt
 * lazily on the next read instead.
 */
public class HandlerList {
    private static final List<HandlerList> ALL = new ArrayList<>();

    private final EnumMap<EventPriority, List<RegisteredListener>> slots = new EnumMap<>(EventPriority.class);
    private volatile RegisteredListener[] baked;

    public HandlerList() {
        for (EventPriority priority : EventPriority.values()) slots.put(priority, new ArrayList<>());
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public synchronized void register(RegisteredListener listener) {
        // A duplicate is added again, where Bukkit throws IllegalStateException for a listener
        // already registered at that priority.
        slots.get(listener.getPriority()).add(listener);
        baked = null;
    }

    public synchronized void registerAll(Iterable<RegisteredListener> listeners) {
        for (RegisteredListener listener : listeners) register(listener);
    }

    public synchronized void unregister(RegisteredListener listener) {
        if (slots.get(listener.getPriority()).remove(listener)) baked = null;
    }

    public synchronized void unregister(Plugin plugin) {
        for (List<RegisteredListener> list : slots.values()) {
            if (list.removeIf(l -> l.getPlugin().equals(plugin))) baked = null;
        }
    }

    public synchronized void unregister(Listener listener) {
        for (List<RegisteredListener> list : slots.values()) {
            if (list.removeIf(l -> l.getListener().equals(listener))) baked = null;
        }
    }

    /** Listeners in call order: LOWEST first, MONITOR last, registration order within a priority. */
    public RegisteredListener[] getRegisteredListeners() {
        RegisteredListener[] result = baked;
        if (result == null) {
            synchronized (this) {
                List<RegisteredListener> all = new ArrayList<>();
                for (Map.Entry<EventPriority, List<RegisteredListener>> entry : slots.entrySet()) all.addAll(entry.getValue());
                baked = result = all.toArray(new RegisteredListener[0]);
            }
        }
        return result;
    }

    public static void unregisterAll() {
        for (HandlerList list : lists()) {
            synchronized (list) {
                for (List<RegisteredListener> slot : list.slots.values()) slot.clear();
                list.baked = null;
            }
        }
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : lists()) list.unregister(plugin);
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList list : lists()) list.unregister(listener);
    }

    public static List<HandlerList> getHandlerLists() {
        return lists();
    }

    private static List<HandlerList> lists() {
        synchronized (ALL) {
            return new ArrayList<>(ALL);
        }
    }
}
