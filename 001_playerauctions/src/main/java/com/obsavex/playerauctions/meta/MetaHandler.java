/*
 * Defines handlers that write config settings onto one ItemMeta subtype, named by getMetaType.
 * MetaContext carries the item being built, optional name and lore formatters, and a wrapItem
 * switch. Of these, only wrapItem can be changed.
 */
package com.obsavex.playerauctions.meta;

import java.util.List;
import java.util.function.Function;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public abstract class MetaHandler<T extends ItemMeta> {

    public abstract Class<T> getMetaType();

    public abstract void applyMeta(MetaContext context, T meta, ConfigurationSection section);

    public static class MetaContext {
        public final ItemStack item;
        public final Function<String, String> nameFormatter;
        public final Function<List<String>, List<String>> loreFormatter;
        /**
         * ItemMetaHandler reads this to decide on its final NBT step, and SkullMetaHandler can
         * clear it.
         */
        public boolean wrapItem;

        public MetaContext(ItemStack item, Function<String, String> nameFormatter, Function<List<String>, List<String>> loreFormatter, boolean wrapItem) {
            this.item = item;
            this.nameFormatter = nameFormatter;
            this.loreFormatter = loreFormatter;
            this.wrapItem = wrapItem;
        }
    }
}
