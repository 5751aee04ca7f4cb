package com.obsavex.playerauctions.internal.menu.event;

import java.util.HashMap;
import java.util.Map;

/**
 * The events of the menu framework a plugin can handle through InventoryTracker.handlers(). An event
 * with no handler gives its default value: -1 for CLICK_DELAY (no delay), false for
 * HANDLE_EMPTY_CLICKS and PASS_OTHER_INVENTORY_CLICKS, null for the others.
 */
public enum GuiEventType {

    CACHE_KEY,
    BUTTON_CLICK,
    OPEN_BEFORE,
    OPEN_AFTER,
    DEBUG,
    CLOSE,
    MENU_CLICKED,
    PASS_OTHER_INVENTORY_CLICKS(false),
    CLICK_DELAY(-1),
    HANDLE_EMPTY_CLICKS(false);

    private final Object defaultValue;
    /**
     * Arguments given with withArguments for the next call of this event on the same thread. The
     * call clears them once its handlers have run, so a handler reading getValue sees only its own
     * call's arguments, also while another thread calls the same event.
     */
    private final ThreadLocal<Map<String, Object>> arguments = ThreadLocal.withInitial(HashMap::new);

    GuiEventType() {
        this(null);
    }

    GuiEventType(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Object getDefaultValue() {
        return this.defaultValue;
    }

    public GuiEventType withArguments(String key, Object value) {
        this.arguments.get().put(key, value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(String key) {
        return (T) this.arguments.get().get(key);
    }

    public void clearArguments() {
        this.arguments.get().clear();
    }
}
