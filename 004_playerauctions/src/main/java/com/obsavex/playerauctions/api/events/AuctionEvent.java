package com.obsavex.playerauctions.api.events;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Base of the plug-in's events. An event made off the main thread is asynchronous, as the server
 * requires. Listeners may queue work with postEvent(Runnable); it runs once the action the event
 * announced is done, when the plug-in calls postEvent().
 */
public abstract class AuctionEvent extends Event implements Cancellable {

    private final List<Runnable> postActions = new ArrayList<>();
    private boolean cancelled;

    public AuctionEvent() {
        this(!Bukkit.isPrimaryThread());
    }

    public AuctionEvent(boolean async) {
        super(async);
    }

    /**
     * Dispatches the event to the listeners, then hands it to the consumer.
     */
    public static <E extends AuctionEvent> void callEvent(E event, Consumer<E> consumer) {
        callEvent(event, consumer, true);
    }

    /**
     * As callEvent(event, consumer), but the listeners hear of it only when fire is set.
     */
    public static <E extends AuctionEvent> void callEvent(E event, Consumer<E> consumer, boolean fire) {
        if (fire) Bukkit.getPluginManager().callEvent(event);
        if (consumer != null) consumer.accept(event);
    }

    public void postEvent(Runnable action) {
        synchronized (this.postActions) {
            this.postActions.add(action);
        }
    }

    /**
     * Runs, once each, the actions the listeners queued.
     */
    public void postEvent() {
        List<Runnable> actions;
        synchronized (this.postActions) {
            actions = new ArrayList<>(this.postActions);
            this.postActions.clear();
        }
        actions.forEach(Runnable::run);
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
