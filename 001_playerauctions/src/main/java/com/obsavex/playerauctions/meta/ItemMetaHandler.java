/*
 * Applies the shared item settings from a config section: name, lore, glow, unbreakable, flags,
 * enchantments, custom model data, persistent values and NBT data. Settings are first made on the
 * meta, which is then stored on the context item. The NBT helpers may return a different item, so
 * the result is tracked separately and its meta is copied back into the context item at the end.
 */
package com.obsavex.playerauctions.meta;

import com.obsavex.playerauctions.utils.ConfigUtils2;
import com.obsavex.playerauctions.utils.Debug;
import com.obsavex.playerauctions.utils.LogLevel;
import com.obsavex.playerauctions.utils.color.ColorFormatter;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemMetaHandler extends MetaHandler<ItemMeta> {

    @Override
    public Class<ItemMeta> getMetaType() {
        return ItemMeta.class;
    }

    @Override
    public void applyMeta(MetaHandler.MetaContext context, ItemMeta meta, ConfigurationSection section) {
        // Without a context there is no item to write to, so nothing is applied.
        if (context == null) return;
        ItemStack item = context.item;
        Debug.logDebugLevel("Adding base meta to item " + item, LogLevel.MAJOR);
        String displayName = ColorFormatter.format(section.getString("name"));
        meta.setDisplayName(context.nameFormatter == null ? displayName : context.nameFormatter.apply(displayName));
        List<String> itemLore = section.getStringList("lore");
        // Unlike the name, which is colour-formatted before its formatter runs, lore goes through
        // the context formatter first and is colour-formatted afterwards.
        meta.setLore(Debug.splitLines((context.loreFormatter == null ? itemLore : context.loreFormatter.apply(itemLore)).stream()
                .map(ColorFormatter::format).collect(Collectors.toList())));

        if (section.getBoolean("glowing")) {
            // Glow is a hidden level-1 durability enchantment.
            meta.addEnchant(Enchantment.DURABILITY, 1, true);
            try { meta.addItemFlags(ItemFlag.HIDE_ENCHANTS); } catch (Throwable ignored) {}
        }
        // Each guarded block is wrapped so that a failure in one setting does not stop the later
        // settings from being applied.
        try {
            meta.setUnbreakable(section.getBoolean("unbreakable"));
        } catch (Throwable ignored) {}
        try {
            section.getStringList("item-flags").forEach(flag -> {
                try {
                    meta.addItemFlags(ItemFlag.valueOf(flag.toUpperCase()));
                } catch (IllegalArgumentException e) {
                    // An unknown flag name is only logged, and the other flags in the list still
                    // apply.
                    Debug.logDebugLevel("Unknown item flag " + flag + " for item " + item, LogLevel.MAJOR);
                }
            });
        } catch (Throwable ignored) {}
        try {
            // Entries use name:level, so "abc:3" looks up "ABC" at level 3; the true flag allows
            // levels above the normal maximum. The catch sits outside forEach, so one bad entry
            // ends the rest of the list.
            section.getStringList("enchantments").forEach(enchantment -> meta.addEnchant(Enchantment.getByName(enchantment
                    .split(":")[0].toUpperCase()), Integer.parseInt(enchantment.split(":")[1]), true));
        } catch (Throwable ignored) {}
        try {
            // -1 is the unset default, so custom model data is only set when the key holds another
            // value.
            int customModelData = section.getInt("custom-model-data", -1);
            if (customModelData != -1) meta.setCustomModelData(customModelData);
        } catch (Throwable ignored) {}
        for (String text : section.getStringList("pbv")) {
            ConfigUtils2.applyPersistentValue(meta, text);
        }
        Debug.logDebugLevel("Adding item meta to item " + item, LogLevel.MAJOR);
        // The meta must be on the item before the NBT steps, because they work on the item rather
        // than the meta.
        item.setItemMeta(meta);
        for (String nbtDataList : section.getStringList("nbt-data")) {
            // Only the first two colon parts are used, so "a:b:c" gives key a and value b.
            item = ConfigUtils2.applyNbtData(item, nbtDataList.split(":")[0], nbtDataList.split(":")[1]);
        }
        // SkullMetaHandler clears wrapItem for an "[owner]" skull, which skips this step if that
        // handler ran first.
        item = context.wrapItem ? ConfigUtils2.applyNbtData(item, null, null) : item;
        // When a helper returned a new item, its meta is copied back so the caller's context item
        // carries the NBT changes.
        if (item != context.item) context.item.setItemMeta(item.getItemMeta());
        Debug.logDebugLevel("Finished setting item tags with result of item " + item, LogLevel.MAJOR);
        Debug.logDebugLevel("Cloning item tags with result of item " + item.clone(), LogLevel.MAJOR);
    }
}
