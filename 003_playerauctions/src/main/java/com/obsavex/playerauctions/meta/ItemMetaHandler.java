/*
 * Base for handlers that apply config values to one ItemMeta subtype, with a shared Context that
 * carries the player, the item and text modifiers.
 */
package com.obsavex.playerauctions.meta;

import java.util.List;
import java.util.function.Function;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public abstract class ItemMetaHandler<T extends ItemMeta> {
    /**
     * The concrete meta class this handler accepts, for example BannerMeta or SkullMeta.
     */
    public abstract Class<T> getMetaClass();

    /**
     * The meta passed in is already typed as T. Implementations here change it in place and return
     * that same object.
     */
    public abstract ItemMeta apply(Context context, T meta, ConfigurationSection section);

    /**
     * Per-item data passed into apply. The only mutable field is applyTags, so handlers can report
     * back to the caller through it.
     */
    public static class Context {
        public final Player player;
        public final ItemStack item;
        public final Function<String, String> nameModifier;
        public final Function<List<String>, List<String>> loreModifier;
        // Whether the item tags are applied after the meta was set; cleared by handlers that set a skull profile
        public boolean applyTags;

        public Context(Player player, ItemStack item, Function<String, String> nameModifier,
                       Function<List<String>, List<String>> loreModifier, boolean applyTags) {
            this.player = player;
            this.item = item;
            this.nameModifier = nameModifier;
            this.loreModifier = loreModifier;
            this.applyTags = applyTags;
        }
    }
}
