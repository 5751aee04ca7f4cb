package com.obsavex.playerauctions.itemmeta;

import com.obsavex.playerauctions.utils.ConfigUtils;
import com.obsavex.playerauctions.utils.ItemUtils;
import com.obsavex.playerauctions.utils.LogLevel;
import com.obsavex.playerauctions.utils.PluginLogger;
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
    public Class<ItemMeta> getMetaClass() {
        return ItemMeta.class;
    }

    @Override
    public ItemMeta apply(MetaContext context, ItemMeta meta, ConfigurationSection section) {
        if (context == null) return meta;
        ItemStack item = context.item;
        PluginLogger.logDebug("Adding base meta to item " + item, LogLevel.MAJOR);
        String name = ColorFormatter.colorize(section.getString("name"));
        meta.setDisplayName(context.nameModifier == null ? name : context.nameModifier.apply(name));
        List<String> list = section.getStringList("lore");
        List<String> lore = context.loreModifier == null ? list : context.loreModifier.apply(list);
        list = lore.stream().map(ColorFormatter::colorize).collect(Collectors.toList());
        meta.setLore(PluginLogger.splitLines(list));
        if (section.getBoolean("glowing")) {
            meta.addEnchant(Enchantment.DURABILITY, 1, true);
            try {
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            } catch (Throwable ignored) { }
        }

        // Each optional feature is guarded separately, since older server versions may lack it
        try {
            meta.setUnbreakable(section.getBoolean("unbreakable"));
        } catch (Throwable ignored) { }
        try {
            section.getStringList("item-flags").forEach(flag -> meta.addItemFlags(ItemFlag.valueOf(flag.toUpperCase())));
        } catch (Throwable ignored) { }
        try {
            section.getStringList("enchantments").forEach(enchant ->
                    meta.addEnchant(Enchantment.getByName(enchant.split(":")[0].toUpperCase()),
                            Integer.parseInt(enchant.split(":")[1]), true));
        } catch (Throwable ignored) { }
        try {
            int customModelData = section.getInt("custom-model-data", -1);
            if (customModelData != -1) meta.setCustomModelData(customModelData);
        } catch (Throwable ignored) { }
        for (String pbvValue : section.getStringList("pbv")) ItemUtils.applyPersistentValue(meta, pbvValue);

        PluginLogger.logDebug("Adding item meta to item " + item, LogLevel.MAJOR);
        item.setItemMeta(meta);

        for (String nbtEntry : section.getStringList("nbt-data")) {
            item = ItemUtils.setNbtTag(item, nbtEntry.split(":")[0], nbtEntry.split(":")[1]);
        }

        if (context.applyTags) item = ItemUtils.setNbtTag(item, null, null);
        if (ConfigUtils.logLevel == LogLevel.MAJOR) {
            PluginLogger.logDebug("Finished setting item tags with result of item " + item, LogLevel.MAJOR);
            PluginLogger.logDebug("Cloning item tags with result of item " + item.clone(), LogLevel.MAJOR);
        }
        return meta;
    }
}
