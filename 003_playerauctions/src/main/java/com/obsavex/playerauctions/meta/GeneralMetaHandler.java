/*
 * Applies the settings every item shares. Name, lore, glow, unbreakable, item flags, enchantments,
 * custom model data and persistent strings go onto the meta, which is then set on the context's
 * item. After that, nbt-data entries and the optional tag are written to that item. The context
 * supplies the item and optional name and lore modifiers. Each optional feature sits in its own
 * try, so one failure leaves the rest applied.
 */
package com.obsavex.playerauctions.meta;

import com.obsavex.playerauctions.api.utils.LogLevel;
import com.obsavex.playerauctions.utils.ItemStackUtils;
import com.obsavex.playerauctions.utils.LangConfig;
import com.obsavex.playerauctions.utils.MessageUtils;
import com.obsavex.playerauctions.utils.color.ColorFormatter;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class GeneralMetaHandler extends ItemMetaHandler<ItemMeta> {
    @Override
    public Class<ItemMeta> getMetaClass() {
        return ItemMeta.class;
    }

    @Override
    public ItemMeta apply(Context context, ItemMeta meta, ConfigurationSection section) {
        // The item and both modifiers come from the context, so a null context returns the meta
        // untouched.
        if (context == null) return meta;
        ItemStack item = context.item;
        MessageUtils.logDebug("Adding base meta to item " + item, LogLevel.MAJOR);
        String name = ColorFormatter.colorize(section.getString("name"));
        meta.setDisplayName(context.nameModifier == null ? name : context.nameModifier.apply(name));
        List<String> list = section.getStringList("lore");
        // The lore modifier sees the raw configured lines. Colours are added only after it runs,
        // and splitLines runs last, on the coloured list.
        List<String> lore = context.loreModifier == null ? list : context.loreModifier.apply(list);
        list = lore.stream().map(ColorFormatter::colorize).collect(Collectors.toList());
        meta.setLore(MessageUtils.splitLines(list));
        if (section.getBoolean("glowing")) {
            // The glow is a level-1 Unbreaking enchant, allowed past level limits by the true
            // flag, and the tooltip hides enchants.
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            try {
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            } catch (Throwable ignored) { }
        }

        // Each optional feature is guarded separately, since older server versions may lack it
        try {
            meta.setUnbreakable(section.getBoolean("unbreakable"));
        } catch (Throwable ignored) { }
        try {
            section.getStringList("item-flags").forEach(flag -> {
                try {
                    meta.addItemFlags(ItemFlag.valueOf(flag.toUpperCase()));
                } catch (IllegalArgumentException e) {
                    MessageUtils.logDebug("Invalid item flag " + flag, LogLevel.MAJOR);
                }
            });
        } catch (Throwable ignored) { }
        try {
            section.getStringList("enchantments").forEach(enchant -> {
                try {
                    // Entries take the form "NAME:LEVEL", so "sharpness:3" gives SHARPNESS at
                    // level 3. A bad level or a missing colon throws a RuntimeException, which is
                    // logged for that entry alone.
                    meta.addEnchant(Enchantment.getByName(enchant.split(":")[0].toUpperCase()),
                            Integer.parseInt(enchant.split(":")[1]), true);
                } catch (RuntimeException e) {
                    MessageUtils.logDebug("Invalid enchantment " + enchant, LogLevel.MAJOR);
                }
            });
        } catch (Throwable ignored) { }
        try {
            int customModelData = section.getInt("custom-model-data", -1);
            // -1 marks an absent key, so a configured value of -1 is never applied.
            if (customModelData != -1) meta.setCustomModelData(customModelData);
        } catch (Throwable ignored) { }
        for (String pbvValue : section.getStringList("pbv")) ItemStackUtils.setPersistentString(meta, pbvValue);

        MessageUtils.logDebug("Adding item meta to item " + item, LogLevel.MAJOR);
        // The meta goes onto the item before the nbt writes below, so they start from an item that
        // already carries it.
        item.setItemMeta(meta);

        for (String nbtEntry : section.getStringList("nbt-data")) {
            // Splitting at the first colon only lets the value hold colons: "key:a:b" stores "a:b"
            // under "key".
            String[] nbtParts = nbtEntry.split(":", 2);
            if (nbtParts.length < 2) {
                MessageUtils.logDebug("Invalid nbt-data entry " + nbtEntry, LogLevel.MAJOR);
                continue;
            }
            item = ItemStackUtils.nbtChecker.setString(item, nbtParts[0], nbtParts[1]);
        }

        // When the context asks for tags, a write with a null name and a null value goes through
        // nbtChecker, and its returned item replaces the local one.
        if (context.applyTags) item = ItemStackUtils.nbtChecker.setString(item, null, null);
        if (LangConfig.debug == LogLevel.MAJOR) {
            MessageUtils.logDebug("Finished setting item tags with result of item " + item, LogLevel.MAJOR);
            MessageUtils.logDebug("Cloning item tags with result of item " + item.clone(), LogLevel.MAJOR);
        }
        return meta;
    }
}
