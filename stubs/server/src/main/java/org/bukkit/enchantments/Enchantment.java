// Stand-in for the Bukkit API: org.bukkit.enchantments.Enchantment, a modest set of vanilla enchantments by key.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * Holds only a key; Bukkit's Enchantment also declares level limits, item targets and conflict
 * checks, which this stub lacks.
 */
public abstract class Enchantment implements Keyed {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();

    public static final Enchantment PROTECTION = vanilla("protection");
    public static final Enchantment FIRE_PROTECTION = vanilla("fire_protection");
    public static final Enchantment FEATHER_FALLING = vanilla("feather_falling");
    public static final Enchantment BLAST_PROTECTION = vanilla("blast_protection");
    public static final Enchantment PROJECTILE_PROTECTION = vanilla("projectile_protection");
    public static final Enchantment RESPIRATION = vanilla("respiration");
    public static final Enchantment AQUA_AFFINITY = vanilla("aqua_affinity");
    public static final Enchantment THORNS = vanilla("thorns");
    public static final Enchantment SHARPNESS = vanilla("sharpness");
    public static final Enchantment SMITE = vanilla("smite");
    public static final Enchantment BANE_OF_ARTHROPODS = vanilla("bane_of_arthropods");
    public static final Enchantment KNOCKBACK = vanilla("knockback");
    public static final Enchantment FIRE_ASPECT = vanilla("fire_aspect");
    public static final Enchantment LOOTING = vanilla("looting");
    public static final Enchantment SWEEPING_EDGE = vanilla("sweeping_edge");
    public static final Enchantment EFFICIENCY = vanilla("efficiency");
    public static final Enchantment SILK_TOUCH = vanilla("silk_touch");
    public static final Enchantment UNBREAKING = vanilla("unbreaking");
    public static final Enchantment FORTUNE = vanilla("fortune");
    public static final Enchantment POWER = vanilla("power");
    public static final Enchantment PUNCH = vanilla("punch");
    public static final Enchantment FLAME = vanilla("flame");
    public static final Enchantment INFINITY = vanilla("infinity");
    public static final Enchantment LUCK_OF_THE_SEA = vanilla("luck_of_the_sea");
    public static final Enchantment LURE = vanilla("lure");
    public static final Enchantment MENDING = vanilla("mending");
    public static final Enchantment BINDING_CURSE = vanilla("binding_curse");
    /**
     * Only these 28 keys exist here, so getByKey and getByName give null for other vanilla
     * enchantments, such as frost_walker or riptide.
     */
    public static final Enchantment VANISHING_CURSE = vanilla("vanishing_curse");

    private final NamespacedKey key;

    protected Enchantment(NamespacedKey key) {
        this.key = key;
    }

    private static Enchantment vanilla(String key) {
        Enchantment enchantment = new Enchantment(NamespacedKey.minecraft(key)) {
        };
        BY_KEY.put(enchantment.getKey(), enchantment);
        return enchantment;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    /** The key in upper case, e.g. SHARPNESS. */
    @Deprecated
    public String getName() {
        return key.getKey().toUpperCase(Locale.ROOT);
    }

    public static Enchantment getByKey(NamespacedKey key) {
        return key == null ? null : BY_KEY.get(key);
    }

    /** By getName() (any case), or null. */
    @Deprecated
    public static Enchantment getByName(String name) {
        if (name == null) return null;
        for (Enchantment enchantment : BY_KEY.values()) {
            if (enchantment.getName().equalsIgnoreCase(name)) return enchantment;
        }
        return null;
    }

    public static Enchantment[] values() {
        return BY_KEY.values().toArray(new Enchantment[0]);
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + ", " + getName() + "]";
    }
}
