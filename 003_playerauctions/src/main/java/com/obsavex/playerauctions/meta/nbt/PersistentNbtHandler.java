package com.obsavex.playerauctions.meta.nbt;

import com.obsavex.playerauctions.BasePlugin;
import com.obsavex.playerauctions.utils.MessageUtils;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Keeps the tags in the item meta's persistent data container, under this plug-in's namespace
 * unless a name or namespace gives its own; a null name stands for the menu-item tag.
 */
public class PersistentNbtHandler extends NbtHandler<NamespacedKey> {

    private final NamespacedKey menuItemKey;

    public PersistentNbtHandler(BasePlugin plugin) {
        super(plugin);
        this.menuItemKey = new NamespacedKey(plugin, "menu-item");
    }

    @Override
    public NamespacedKey getKey(String name) {
        return name == null ? this.menuItemKey : MessageUtils.pluginKey(name.toLowerCase());
    }

    /**
     * Whether the item carries the named tag; it sets nothing.
     */
    @Override
    public boolean hasTag(ItemStack item, String name) {
        if (!item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer().has(this.getKey(name), PersistentDataType.STRING);
    }

    @Override
    public String getString(ItemStack item, String name) {
        ItemMeta meta = item.getItemMeta();
        return meta == null ? null : meta.getPersistentDataContainer().get(this.getKey(name), PersistentDataType.STRING);
    }

    /**
     * Sets the tag on the item in place and returns it; a null value is stored as an empty string.
     */
    @Override
    public ItemStack setStringWithNamespace(ItemStack item, String name, String value, String namespace) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        NamespacedKey key = namespace == null ? this.getKey(name) : new NamespacedKey(namespace, name);
        meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, value == null ? "" : value);
        item.setItemMeta(meta);
        return item;
    }

    @Override
    public ItemStack removeTags(ItemStack item, String... names) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        for (String name : names) {
            meta.getPersistentDataContainer().remove(this.getKey(name));
        }
        item.setItemMeta(meta);
        return item;
    }
}
