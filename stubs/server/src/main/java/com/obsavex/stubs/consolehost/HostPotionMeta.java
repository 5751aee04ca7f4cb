// Stand-in for the server's potion meta (PotionMeta): custom effects, one per effect type.
package com.obsavex.stubs.consolehost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.serialization.DelegateDeserialization;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

@DelegateDeserialization(HostItemMeta.class)
final class HostPotionMeta extends HostItemMeta implements PotionMeta {
    static final String TYPE = "POTION";

    private List<PotionEffect> effects = new ArrayList<>();

    HostPotionMeta() {
    }

    HostPotionMeta(Map<String, Object> args) {
        if (!(args.get("custom-effects") instanceof List<?> list)) return;
        for (Object raw : list) {
            if (!(raw instanceof Map<?, ?> values)) continue;
            PotionEffectType type = PotionEffectType.getByKey(NamespacedKey.fromString(String.valueOf(values.get("effect"))));
            if (type != null && values.get("duration") instanceof Number duration && values.get("amplifier") instanceof Number amplifier) {
                effects.add(new PotionEffect(type, duration.intValue(), amplifier.intValue()));
            }
        }
    }

    @Override
    String metaType() {
        return TYPE;
    }

    @Override
    boolean isEmpty() {
        return super.isEmpty() && effects.isEmpty();
    }

    @Override
    public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
        Objects.requireNonNull(effect, "Potion effect cannot be null");
        for (int i = 0; i < effects.size(); i++) {
            if (!effects.get(i).getType().equals(effect.getType())) continue;
            if (!overwrite || effects.get(i).equals(effect)) return false;
            effects.set(i, effect);
            return true;
        }
        effects.add(effect);
        return true;
    }

    @Override
    public HostPotionMeta clone() {
        HostPotionMeta copy = (HostPotionMeta) super.clone();
        copy.effects = new ArrayList<>(effects);
        return copy;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> result = super.serialize();
        if (!effects.isEmpty()) {
            List<Object> list = new ArrayList<>();
            for (PotionEffect effect : effects) {
                Map<String, Object> values = new LinkedHashMap<>();
                values.put("effect", effect.getType().getKey().toString());
                values.put("duration", effect.getDuration());
                values.put("amplifier", effect.getAmplifier());
                list.add(values);
            }
            // Only each effect's key, duration and amplifier are written, and the map constructor
            // reads back only those, so a round trip drops the ambient, particle and icon flags of
            // a PotionEffect, which the server's potion meta keeps.
            result.put("custom-effects", list);
        }
        return result;
    }
}
