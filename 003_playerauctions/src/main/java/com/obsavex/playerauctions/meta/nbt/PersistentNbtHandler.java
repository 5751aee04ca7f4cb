package com.obsavex.playerauctions.meta.nbt;

import com.obsavex.playerauctions.api.OlziePluginAPI;
import com.obsavex.playerauctions.utils.MessageUtils;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Keeps the tags in the item meta's persistent data container, under this plug-in's namespace
 * unless a name gives its own.
 */
public class PersistentNbtHandler extends NbtHandler<NamespacedKey> {

    private final NamespacedKey menuItemKey;

    public PersistentNbtHandler(OlziePluginAPI plugin) {
        super(plugin);
        this.menuItemKey = new NamespacedKey(plugin, "menu-item");
    }

    @Override
    public NamespacedKey getKey(String name) {
        return name == null ? this.menuItemKey : MessageUtils.pluginKey(name.toLowerCase());
    }

    @Override
    public boolean hasTag(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer().has(this.menuItemKey, PersistentDataType.STRING);
    }

    @Override
    public ItemStack setString(ItemStack item, String name, String value) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        meta.getPersistentDataContainer().set(this.getKey(name), PersistentDataType.STRING, value == null ? "" : value);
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
