package com.obsavex.playerauctions.itemmeta;

import java.util.List;
import java.util.function.Function;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public abstract class MetaHandler<T extends ItemMeta> {
    public abstract Class<T> getMetaClass();

    public abstract ItemMeta apply(MetaContext context, T meta, ConfigurationSection section);

    public static class MetaContext {
        public final ItemStack item;
        public final Function<String, String> nameModifier;
        public final Function<List<String>, List<String>> loreModifier;
        // Whether the item tags are applied after the meta was set; cleared by handlers that set a skull profile
        public boolean applyTags;

        public MetaContext(ItemStack item, Function<String, String> nameModifier,
                           Function<List<String>, List<String>> loreModifier, boolean applyTags) {
            this.item = item;
            this.nameModifier = nameModifier;
            this.loreModifier = loreModifier;
            this.applyTags = applyTags;
        }
    }
}
