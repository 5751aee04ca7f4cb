// Stand-in for the Bukkit API: org.bukkit.inventory.ItemStack, a material, an amount and an optional meta.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public class ItemStack implements Cloneable, ConfigurationSerializable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    /** The old form with a damage value, which goes into the meta. */
    @Deprecated
    public ItemStack(Material type, int amount, short damage) {
        this(type, amount);
        if (damage != 0 && getItemMeta() instanceof Damageable damageable) {
            damageable.setDamage(damage);
            setItemMeta(damageable);
        }
    }

    public ItemStack(ItemStack stack) {
        this.type = stack.type;
        this.amount = stack.amount;
        this.meta = stack.meta == null ? null : stack.meta.clone();
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = Objects.requireNonNull(type, "type");
        if (type.isAir()) meta = null;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** The damage kept in the meta (0 without one). */
    @Deprecated
    public short getDurability() {
        return meta instanceof Damageable damageable ? (short) damageable.getDamage() : 0;
    }

    /** A copy of the meta (a fresh one if none is set); null for air. */
    public ItemMeta getItemMeta() {
        return meta == null ? Bukkit.getItemFactory().getItemMeta(type) : meta.clone();
    }

    public boolean hasItemMeta() {
        return meta != null && !Bukkit.getItemFactory().equals(meta, null);
    }

    /**
     * Takes any meta and always returns true, unlike Bukkit, which returns false for a meta that
     * does not apply to the material.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null || type.isAir() ? null : itemMeta.clone();
        return true;
    }

    /** Same type and meta; the amount is ignored. */
    public boolean isSimilar(ItemStack stack) {
        if (stack == null) return false;
        if (stack == this) return true;
        if (type != stack.type) return false;
        if (meta == null && stack.meta == null) return true;
        return Bukkit.getItemFactory().equals(meta, stack.meta);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ItemStack stack && amount == stack.amount && isSimilar(stack);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, hasItemMeta() ? meta : null);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) copy.meta = meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public Map<String, Object> serialize() {
        // Writes no "v" data-version entry, unlike Bukkit's serialize, which always adds one.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("type", type.name());
        if (amount != 1) result.put("amount", amount);
        if (hasItemMeta()) result.put("meta", meta);
        return result;
    }

    /** Paper: the stack as bytes that deserializeBytes reads back (here the serialized form, Java-serialized). */
    public byte[] serializeAsBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return bytes.toByteArray();
    }

    /** Paper: the stack that serializeAsBytes wrote. */
    public static ItemStack deserializeBytes(byte[] bytes) {
        try (BukkitObjectInputStream in = new BukkitObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (ItemStack) in.readObject();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        } catch (ClassNotFoundException ex) {
            throw new IllegalArgumentException("Not a serialized item stack", ex);
        }
    }

    public static ItemStack deserialize(Map<String, Object> args) {
        Material type = Material.matchMaterial(String.valueOf(args.get("type")));
        if (type == null) throw new IllegalArgumentException("Unknown material: " + args.get("type"));
        // A legacy "damage" entry is ignored here, while Bukkit's deserialize reads it into the
        // stack's damage.
        ItemStack result = new ItemStack(type, args.get("amount") instanceof Number n ? n.intValue() : 1);
        Object raw = args.get("meta");
        if (raw instanceof Map<?, ?> map && map.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)) {
            @SuppressWarnings("unchecked")
            Map<String, ?> metaMap = (Map<String, ?>) map;
            raw = ConfigurationSerialization.deserializeObject(metaMap);
        }
        if (raw instanceof ItemMeta itemMeta) result.setItemMeta(itemMeta);
        return result;
    }

    @Override
    public String toString() {
        return "ItemStack{" + type.name() + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
