package com.obsavex.playerauctions.api.events.update;

import com.obsavex.playerauctions.api.events.AuctionEvent;

/**
 * This event is called when data is updated.<br>
 * This event is an instance of the {@link com.obsavex.playerauctions.api.events.AuctionEvent} event.<br>
 * It holds the updated value and the old value.
 *
 * @param <T> the type of the updated value but also the type of the old value.<br>
 */
public abstract class AuctionUpdateEvent<T> extends AuctionEvent {

    private final T updatedValue;
    private final T oldValue;

    /**
     * This constructor always makes a synchronous event; an event fired off the main thread needs
     * the three-argument constructor with async set to true.
     */
    public AuctionUpdateEvent(T updatedValue, T oldValue) {
        this(updatedValue, oldValue, false);
    }

    public AuctionUpdateEvent(T updatedValue, T oldValue, boolean async) {
        super(async);
        this.updatedValue = updatedValue;
        this.oldValue = oldValue;
    }

    /**
     * Returns the updated value.<br>
     *
     * @return the updated value.<br>
     */
    public T getUpdatedValue() {
        return updatedValue;
    }

    /**
     * Returns the old value.<br>
     *
     * @return the old value.<br>
     */
    public T getOldValue() {
        return oldValue;
    }
}
