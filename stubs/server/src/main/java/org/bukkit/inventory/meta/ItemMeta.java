// Stand-in for the Bukkit/Paper API: org.bukkit.inventory.meta.ItemMeta, an item's names, lore, enchantments, flags,
// model data, persistent data and attribute modifiers (Paper's component forms of the names and lore too).
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;

import com.google.common.collect.Multimap;
import net.kyori.adventure.text.Component;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta extends Cloneable, ConfigurationSerializable {
    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    /** Paper: null removes the display name. */
    void displayName(Component name);

    /** Paper: the same custom name as displayName(Component). */
    void customName(Component name);

    /** The item's own name (the item_name component), apart from a renamed display name. */
    boolean hasItemName();

    String getItemName();

    void setItemName(String name);

    boolean hasLore();

    /** A copy of the lore, or null. */
    List<String> getLore();

    /** Null or an empty list removes the lore. */
    void setLore(List<String> lore);

    /** Paper: the lore as components, or null. */
    List<Component> lore();

    /** Paper: null or an empty list removes the lore. */
    void lore(List<? extends Component> lore);

    boolean hasEnchants();

    /** A copy of the enchantments and their levels. */
    Map<Enchantment, Integer> getEnchants();

    /** True if the meta changed. */
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    void addItemFlags(ItemFlag... itemFlags);

    boolean isUnbreakable();

    void setUnbreakable(boolean unbreakable);

    boolean hasCustomModelData();

    int getCustomModelData();

    /** Null removes it. */
    void setCustomModelData(Integer data);

    CustomModelDataComponent getCustomModelDataComponent();

    PersistentDataContainer getPersistentDataContainer();

    /** Null restores the item's default modifiers. */
    boolean setAttributeModifiers(Multimap<Attribute, AttributeModifier> attributeModifiers);

    ItemMeta clone();
}
