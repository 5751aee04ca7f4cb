package com.obsavex.playerauctions.menu.gui.builder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named settings of a menu, such as "needed_page_items".
 */
public class MenuPane {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    /**
     * Returns the stored value, or the default when the name was never set.
     */
    public Object getValue(String name, Object defaultValue) {
        return this.values.getOrDefault(name, defaultValue);
    }

    public MenuPane set(String name, Object value) {
        this.values.put(name, value);
        return this;
    }
}
