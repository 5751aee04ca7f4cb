// Stand-in for the Bukkit API: org.bukkit.event.Event; each subclass keeps a static HandlerList.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;
    private String name;

    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public String getEventName() {
        if (name == null) name = getClass().getSimpleName();
        return name;
    }

    public abstract HandlerList getHandlers();

    /** Async events must not be called from the main thread. */
    public final boolean isAsynchronous() {
        return async;
    }
}
