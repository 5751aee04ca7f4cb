package com.obsavex.playerauctions.meta.nbt;

import com.obsavex.playerauctions.api.OlziePluginAPI;

import org.bukkit.inventory.ItemStack;

/**
 * Reads and writes string tags on items. The plug-in tags the items it builds for its menus, so
 * that such an item found in a player's inventory can be told apart and taken out.
 */
public abstract class NbtHandler<K> {

    protected final OlziePluginAPI plugin;

    protected NbtHandler(OlziePluginAPI plugin) {
        this.plugin = plugin;
    }

    /**
     * The key of a tag name; a null name stands for the menu-item tag.
     */
    public abstract K getKey(String name);

    /**
     * Whether the item carries the menu-item tag. A null item never does.
     */
    public abstract boolean hasTag(ItemStack item);

    /**
     * Sets the tag on the item in place and returns it; a null value is stored as an empty string.
     */
    public abstract ItemStack setString(ItemStack item, String name, String value);

    /**
     * Removes the named tags from the item in place and returns it.
     */
    public abstract ItemStack removeTags(ItemStack item, String... names);

    public static NbtHandler<?> create(OlziePluginAPI plugin) {
        return new PersistentNbtHandler(plugin);
    }
}
