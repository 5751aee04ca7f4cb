/*
 * Typed keys pair an input class with an optional output class, an optional converter from input
 * to output, and a map of string properties. The static instances are shared keys, and MenuHolder
 * posts values to the plugin's event bus under the open, close, item-click and string keys. A key
 * built from the input class alone has a null output type, and only code in this package can read
 * or set the converter.
 */
package com.obsavex.playerauctions.gui.key;

import com.obsavex.playerauctions.gui.core.item.ItemWrapper;
import com.obsavex.playerauctions.gui.menu.MenuHolder;

import java.util.HashMap;
import java.util.function.Function;

import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;

public class TypedKey<E, T> {

    public static final TypedKey<ItemWrapper.SlotClick, ?> itemClickKey
            = new TypedKey<>(ItemWrapper.SlotClick.class);
    public static final TypedKey<?, String> messageKey
            = new TypedKey<>(Void.class, String.class);
    public static final TypedKey<MenuHolder.PlayerView, ?> openMenuKey
            = new TypedKey<>(MenuHolder.PlayerView.class);
    public static final TypedKey<MenuHolder.PlayerView, ?> closeMenuKey
            = new TypedKey<>(MenuHolder.PlayerView.class);
    public static final TypedKey<InventoryCloseEvent, ?> closeEventKey
            = new TypedKey<>(InventoryCloseEvent.class);
    public static final TypedKey<InventoryClickEvent, ?> clickEventKey
            = new TypedKey<>(InventoryClickEvent.class);
    public static final TypedKey<String, ?> stringKey
            = new TypedKey<>(String.class);
    /**
     * Both skip keys carry a converter that ignores its input and returns false.
     */
    public static final TypedKey<?, Boolean> skipClickKey
            = new TypedKey<>(Void.class, Boolean.class).setConverter(t -> false);
    public static final TypedKey<?, Boolean> skipCloseKey
            = new TypedKey<>(Void.class, Boolean.class).setConverter(t -> false);

    /**
     * Each static key is one shared instance, so a property set on it is seen by every user of
     * that key.
     */
    private final HashMap<String, String> properties = new HashMap<>();
    private final Class<E> inputType;
    private final Class<T> outputType;
    private Function<E, T> converter;

    private TypedKey(Class<E> inputType) {
        this(inputType, null);
    }

    private TypedKey(Class<E> inputType, Class<T> outputType) {
        this.inputType = inputType;
        this.outputType = outputType;
    }

    public Class<?> getInputType() {
        return this.inputType;
    }

    public Class<T> getOutputType() {
        return this.outputType;
    }

    /**
     * Returns the removed value, or null when the key had none.
     */
    public String removeProperty(String key) {
        return this.properties.remove(key);
    }

    public TypedKey<E, T> setProperty(String key, String value) {
        this.properties.put(key, value);
        return this;
    }

    Function<E, T> getConverter() {
        return this.converter;
    }

    TypedKey<E, T> setConverter(Function<E, T> converter) {
        this.converter = converter;
        return this;
    }
}
