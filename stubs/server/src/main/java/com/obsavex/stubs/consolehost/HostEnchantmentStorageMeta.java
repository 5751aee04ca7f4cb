// Stand-in for the server's enchanted-book meta (EnchantmentStorageMeta): an item meta that also stores enchantments.
package com.obsavex.stubs.consolehost;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.configuration.serialization.DelegateDeserialization;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;

/**
 * Keeps stored enchantments with their levels in insertion order and hands out copies. It writes
 * them under "stored-enchants" with the same enchantments helper the map constructor reads them
 * with.
 */
@DelegateDeserialization(HostItemMeta.class)
final class HostEnchantmentStorageMeta extends HostItemMeta implements EnchantmentStorageMeta {
    static final String TYPE = "ENCHANTED";

    private Map<Enchantment, Integer> stored = new LinkedHashMap<>();

    HostEnchantmentStorageMeta() {
    }

    HostEnchantmentStorageMeta(Map<String, Object> args) {
        stored = enchantments(args.get("stored-enchants"));
    }

    @Override
    String metaType() {
        return TYPE;
    }

    @Override
    boolean isEmpty() {
        return super.isEmpty() && stored.isEmpty();
    }

    @Override
    public boolean hasStoredEnchants() {
        return !stored.isEmpty();
    }

    @Override
    public Map<Enchantment, Integer> getStoredEnchants() {
        return new LinkedHashMap<>(stored);
    }

    /** Levels are not checked against the enchantment here, so ignoreLevelRestriction changes nothing. */
    @Override
    public boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        Integer previous = stored.put(Objects.requireNonNull(enchantment, "enchantment"), level);
        return previous == null || previous != level;
    }

    @Override
    public HostEnchantmentStorageMeta clone() {
        HostEnchantmentStorageMeta copy = (HostEnchantmentStorageMeta) super.clone();
        copy.stored = new LinkedHashMap<>(stored);
        return copy;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> result = super.serialize();
        if (!stored.isEmpty()) result.put("stored-enchants", enchantments(stored));
        return result;
    }
}
