// Stand-in for the server's item meta (ItemMeta, Repairable, Damageable): names, lore, enchantments, flags, model data,
// repair cost, damage, persistent data and attribute modifiers, serialized under the alias "ItemMeta" (its "meta-type" picks the kind).
package com.obsavex.stubs.consolehost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.Repairable;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataContainer;

class HostItemMeta implements ItemMeta, Repairable, Damageable {
    static final String ALIAS = "ItemMeta";
    /** Components are kept as their legacy (section-sign) text, as the host prints them. */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private String displayName;
    private String itemName;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    private List<Float> modelData = new ArrayList<>();
    private int repairCost;
    private int damage;
    private HostPersistentDataContainer persistentData = new HostPersistentDataContainer();
    private Multimap<Attribute, AttributeModifier> attributeModifiers;

    HostItemMeta() {
    }

    /** The serialized kind, e.g. UNSPECIFIC or ENCHANTED. */
    String metaType() {
        return "UNSPECIFIC";
    }

    boolean isEmpty() {
        return displayName == null && itemName == null && lore == null && enchants.isEmpty() && flags.isEmpty()
                && !unbreakable && modelData.isEmpty() && repairCost == 0 && damage == 0 && persistentData.getKeys().isEmpty()
                && attributeModifiers == null;
    }

    // ---- names and lore ---------------------------------------------------------------------------

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name;
    }

    @Override
    public void displayName(Component name) {
        // Only what legacy section text can carry survives, so hover or click events and fonts on
        // the component are lost; the server keeps the whole component.
        this.displayName = name == null ? null : LEGACY.serialize(name);
    }

    @Override
    public void customName(Component name) {
        displayName(name);
    }

    @Override
    public boolean hasItemName() {
        return itemName != null;
    }

    /** The item's own name (not set by renaming); "" if it has none. */
    @Override
    public String getItemName() {
        return itemName == null ? "" : itemName;
    }

    @Override
    public void setItemName(String name) {
        this.itemName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public List<Component> lore() {
        if (lore == null) return null;
        List<Component> result = new ArrayList<>();
        for (String line : lore) result.add(LEGACY.deserialize(line));
        return result;
    }

    @Override
    public void lore(List<? extends Component> lore) {
        if (lore == null) {
            this.lore = null;
            return;
        }
        List<String> lines = new ArrayList<>();
        for (Component line : lore) lines.add(LEGACY.serialize(line));
        setLore(lines);
    }

    // ---- enchantments and flags -------------------------------------------------------------------

    @Override
    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return new LinkedHashMap<>(enchants);
    }

    /** Levels are not checked against the enchantment here, so ignoreLevelRestriction changes nothing. */
    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        Integer previous = enchants.put(Objects.requireNonNull(enchantment, "enchantment"), level);
        return previous == null || previous != level;
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        for (ItemFlag flag : itemFlags) flags.add(Objects.requireNonNull(flag, "flag"));
    }

    @Override
    public boolean isUnbreakable() {
        return unbreakable;
    }

    @Override
    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    // ---- model data -------------------------------------------------------------------------------

    @Override
    public boolean hasCustomModelData() {
        return !modelData.isEmpty();
    }

    /** The first model data value as a whole number. */
    @Override
    public int getCustomModelData() {
        if (modelData.isEmpty()) throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        return modelData.get(0).intValue();
    }

    /** Null removes the model data. */
    @Override
    public void setCustomModelData(Integer data) {
        modelData = data == null ? new ArrayList<>() : new ArrayList<>(List.of(data.floatValue()));
    }

    /** A copy of the model data values. */
    @Override
    public CustomModelDataComponent getCustomModelDataComponent() {
        return new ModelData(modelData);
    }

    private record ModelData(List<Float> floats) implements CustomModelDataComponent {
        ModelData {
            floats = List.copyOf(floats);
        }

        @Override
        public List<Float> getFloats() {
            return new ArrayList<>(floats);
        }
    }

    // ---- repair cost and damage -------------------------------------------------------------------

    @Override
    public boolean hasRepairCost() {
        return repairCost > 0;
    }

    @Override
    public int getRepairCost() {
        return repairCost;
    }

    @Override
    public void setRepairCost(int cost) {
        this.repairCost = cost;
    }

    @Override
    public boolean hasDamage() {
        return damage > 0;
    }

    @Override
    public int getDamage() {
        return damage;
    }

    @Override
    public void setDamage(int damage) {
        this.damage = damage;
    }

    // ---- persistent data and attributes -----------------------------------------------------------

    /** The meta's own container: values set on it stay on this meta. */
    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }

    /** Null goes back to the item's default modifiers; an empty map means none. */
    @Override
    public boolean setAttributeModifiers(Multimap<Attribute, AttributeModifier> modifiers) {
        attributeModifiers = modifiers == null ? null : LinkedHashMultimap.create(modifiers);
        return true;
    }

    // ---- copying, comparing, serializing ----------------------------------------------------------

    @Override
    public HostItemMeta clone() {
        try {
            HostItemMeta copy = (HostItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            copy.modelData = new ArrayList<>(modelData);
            copy.persistentData = persistentData.copy();
            copy.attributeModifiers = attributeModifiers == null ? null : LinkedHashMultimap.create(attributeModifiers);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public Map<String, Object> serialize() {
        // Display name, item name and lore go out as legacy section text, and modifiers as plain
        // key, amount and operation maps; the server writes component JSON and AttributeModifier
        // objects, so maps from one side do not read back alike on the other.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("meta-type", metaType());
        if (displayName != null) result.put("display-name", displayName);
        if (itemName != null) result.put("item-name", itemName);
        if (lore != null) result.put("lore", new ArrayList<>(lore));
        if (!modelData.isEmpty()) result.put("custom-model-data", new ArrayList<>(modelData));
        if (!enchants.isEmpty()) result.put("enchants", enchantments(enchants));
        if (repairCost != 0) result.put("repair-cost", repairCost);
        if (!flags.isEmpty()) {
            List<String> names = new ArrayList<>();
            for (ItemFlag flag : flags) names.add(flag.name());
            result.put("ItemFlags", names);
        }
        if (unbreakable) result.put("Unbreakable", true);
        if (damage != 0) result.put("Damage", damage);
        if (attributeModifiers != null) {
            Map<String, Object> attributes = new LinkedHashMap<>();
            for (Attribute attribute : attributeModifiers.keySet()) {
                List<Object> modifiers = new ArrayList<>();
                for (AttributeModifier modifier : attributeModifiers.get(attribute)) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    values.put("key", modifier.getKey().toString());
                    values.put("amount", modifier.getAmount());
                    values.put("operation", modifier.getOperation().name());
                    modifiers.add(values);
                }
                attributes.put(attribute.name(), modifiers);
            }
            result.put("attribute-modifiers", attributes);
        }
        if (!persistentData.getKeys().isEmpty()) result.put("PublicBukkitValues", persistentData.serialize());
        return result;
    }

    static Map<String, Object> enchantments(Map<Enchantment, Integer> enchants) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<Enchantment, Integer> entry : enchants.entrySet()) result.put(entry.getKey().getKey().toString(), entry.getValue());
        return result;
    }

    static Map<Enchantment, Integer> enchantments(Object raw) {
        Map<Enchantment, Integer> result = new LinkedHashMap<>();
        if (!(raw instanceof Map<?, ?> map)) return result;
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String name = String.valueOf(entry.getKey());
            Enchantment enchantment = Enchantment.getByKey(NamespacedKey.fromString(name.toLowerCase(Locale.ROOT)));
            if (enchantment == null) enchantment = Enchantment.getByName(name);
            if (enchantment != null && entry.getValue() instanceof Number level) result.put(enchantment, level.intValue());
        }
        return result;
    }

    /** Rebuilds a meta of the serialized kind (ConfigurationSerialization calls this for the alias "ItemMeta"). */
    static HostItemMeta deserialize(Map<String, Object> args) {
        HostItemMeta meta = switch (String.valueOf(args.get("meta-type"))) {
            case HostEnchantmentStorageMeta.TYPE -> new HostEnchantmentStorageMeta(args);
            case HostBookMeta.TYPE -> new HostBookMeta(args);
            case HostFireworkMeta.TYPE -> new HostFireworkMeta(args);
            case HostLeatherArmorMeta.TYPE -> new HostLeatherArmorMeta(args);
            case HostPotionMeta.TYPE -> new HostPotionMeta(args);
            case HostBannerMeta.TYPE -> new HostBannerMeta(args);
            case HostSkullMeta.TYPE -> new HostSkullMeta(args);
            case HostBlockStateMeta.TYPE -> new HostBlockStateMeta(args);
            // A missing or unknown meta-type silently gives a plain meta here, where the server's
            // deserializer throws an IllegalArgumentException.
            default -> new HostItemMeta();
        };
        Object name = args.get("display-name");
        if (name != null) meta.displayName = name.toString();
        Object itemName = args.get("item-name");
        if (itemName != null) meta.itemName = itemName.toString();
        if (args.get("lore") instanceof List<?> lines) {
            List<String> lore = new ArrayList<>();
            for (Object line : lines) lore.add(String.valueOf(line));
            meta.setLore(lore);
        }
        if (args.get("custom-model-data") instanceof Collection<?> values) {
            for (Object value : values) {
                if (value instanceof Number number) meta.modelData.add(number.floatValue());
            }
        } else if (args.get("custom-model-data") instanceof Number number) {
            meta.modelData.add(number.floatValue());
        }
        meta.enchants = enchantments(args.get("enchants"));
        if (args.get("repair-cost") instanceof Number cost) meta.repairCost = cost.intValue();
        if (args.get("ItemFlags") instanceof Collection<?> names) {
            for (Object flag : names) {
                try {
                    meta.flags.add(ItemFlag.valueOf(String.valueOf(flag)));
                } catch (IllegalArgumentException ignored) {
                    // A flag this server does not know is dropped.
                }
            }
        }
        meta.unbreakable = Boolean.TRUE.equals(args.get("Unbreakable"));
        if (args.get("Damage") instanceof Number damage) meta.damage = damage.intValue();
        if (args.get("attribute-modifiers") instanceof Map<?, ?> attributes) {
            meta.attributeModifiers = LinkedHashMultimap.create();
            for (Map.Entry<?, ?> entry : attributes.entrySet()) {
                Attribute attribute;
                try {
                    attribute = Attribute.valueOf(String.valueOf(entry.getKey()));
                } catch (IllegalArgumentException ex) {
                    continue;
                }
                if (!(entry.getValue() instanceof Collection<?> modifiers)) continue;
                for (Object raw : modifiers) {
                    if (!(raw instanceof Map<?, ?> values)) continue;
                    NamespacedKey key = NamespacedKey.fromString(String.valueOf(values.get("key")));
                    if (key == null || !(values.get("amount") instanceof Number amount)) continue;
                    meta.attributeModifiers.put(attribute, new AttributeModifier(key, amount.doubleValue(),
                            AttributeModifier.Operation.valueOf(String.valueOf(values.get("operation")))));
                }
            }
        }
        if (args.get("PublicBukkitValues") instanceof Map<?, ?> values) {
            meta.persistentData = HostPersistentDataContainer.deserialize(values);
        }
        return meta;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof HostItemMeta other && other.getClass() == getClass() && serialize().equals(other.serialize());
    }

    @Override
    public int hashCode() {
        return serialize().hashCode();
    }

    @Override
    public String toString() {
        return metaType() + "_META:" + serialize();
    }
}
