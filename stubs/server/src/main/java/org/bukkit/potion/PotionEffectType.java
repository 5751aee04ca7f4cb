// Stand-in for the Bukkit API: org.bukkit.potion.PotionEffectType, a modest set of vanilla effects by key.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class PotionEffectType implements Keyed {
    private static final Map<NamespacedKey, PotionEffectType> BY_KEY = new LinkedHashMap<>();

    public static final PotionEffectType SPEED = vanilla("speed");
    public static final PotionEffectType SLOWNESS = vanilla("slowness");
    public static final PotionEffectType HASTE = vanilla("haste");
    public static final PotionEffectType STRENGTH = vanilla("strength");
    public static final PotionEffectType INSTANT_HEALTH = vanilla("instant_health");
    public static final PotionEffectType INSTANT_DAMAGE = vanilla("instant_damage");
    public static final PotionEffectType JUMP_BOOST = vanilla("jump_boost");
    public static final PotionEffectType REGENERATION = vanilla("regeneration");
    public static final PotionEffectType RESISTANCE = vanilla("resistance");
    public static final PotionEffectType FIRE_RESISTANCE = vanilla("fire_resistance");
    public static final PotionEffectType WATER_BREATHING = vanilla("water_breathing");
    public static final PotionEffectType INVISIBILITY = vanilla("invisibility");
    public static final PotionEffectType NIGHT_VISION = vanilla("night_vision");
    public static final PotionEffectType WEAKNESS = vanilla("weakness");
    public static final PotionEffectType POISON = vanilla("poison");
    public static final PotionEffectType WITHER = vanilla("wither");
    public static final PotionEffectType ABSORPTION = vanilla("absorption");
    public static final PotionEffectType LUCK = vanilla("luck");
    public static final PotionEffectType SLOW_FALLING = vanilla("slow_falling");

    private final NamespacedKey key;

    protected PotionEffectType(NamespacedKey key) {
        this.key = key;
    }

    private static PotionEffectType vanilla(String key) {
        PotionEffectType type = new PotionEffectType(NamespacedKey.minecraft(key)) {
        };
        BY_KEY.put(type.getKey(), type);
        return type;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    /** The key in upper case, e.g. SPEED. */
    @Deprecated
    public String getName() {
        // Renamed effects give their key here, e.g. SLOWNESS, where Bukkit gives the legacy name,
        // e.g. SLOW.
        return key.getKey().toUpperCase(Locale.ROOT);
    }

    public static PotionEffectType getByKey(NamespacedKey key) {
        // Vanilla effects not listed above, such as hunger, give null here, unlike Bukkit, which
        // knows them all.
        return key == null ? null : BY_KEY.get(key);
    }

    /** By getName() (any case), or null. */
    @Deprecated
    public static PotionEffectType getByName(String name) {
        // A null name gives null here, unlike Bukkit, which throws IllegalArgumentException.
        if (name == null) return null;
        for (PotionEffectType type : BY_KEY.values()) {
            if (type.getName().equalsIgnoreCase(name)) return type;
        }
        return null;
    }

    @Override
    public String toString() {
        return "PotionEffectType[" + key + "]";
    }
}
