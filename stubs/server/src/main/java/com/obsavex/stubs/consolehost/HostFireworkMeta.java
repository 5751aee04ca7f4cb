// Stand-in for the server's firework rocket meta (FireworkMeta): a flight power and burst effects.
package com.obsavex.stubs.consolehost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.configuration.serialization.DelegateDeserialization;
import org.bukkit.inventory.meta.FireworkMeta;

/**
 * Keeps a flight power and burst effects, writing power only when it is not zero and each effect
 * as a map of its type name and RGB colours.
 */
@DelegateDeserialization(HostItemMeta.class)
final class HostFireworkMeta extends HostItemMeta implements FireworkMeta {
    static final String TYPE = "FIREWORK";

    private int power;
    private List<FireworkEffect> effects = new ArrayList<>();

    HostFireworkMeta() {
    }

    HostFireworkMeta(Map<String, Object> args) {
        if (args.get("power") instanceof Number number) power = number.intValue();
        if (!(args.get("firework-effects") instanceof List<?> list)) return;
        for (Object raw : list) {
            if (!(raw instanceof Map<?, ?> values)) continue;
            // Only the type and colours are read back, so flicker, trail and fade colours are
            // lost, unlike the server, which keeps whole effects.
            FireworkEffect.Builder builder = FireworkEffect.builder().with(FireworkEffect.Type.valueOf(String.valueOf(values.get("type"))));
            if (values.get("colors") instanceof List<?> colors) {
                for (Object color : colors) {
                    if (color instanceof Number rgb) builder.withColor(Color.fromRGB(rgb.intValue()));
                }
            }
            effects.add(builder.build());
        }
    }

    @Override
    String metaType() {
        return TYPE;
    }

    @Override
    boolean isEmpty() {
        return super.isEmpty() && power == 0 && effects.isEmpty();
    }

    @Override
    public void addEffect(FireworkEffect effect) {
        effects.add(Objects.requireNonNull(effect, "effect"));
    }

    @Override
    public void setPower(int power) {
        if (power < 0 || power > 127) throw new IllegalArgumentException("Power must be between 0 and 127: " + power);
        this.power = power;
    }

    @Override
    public HostFireworkMeta clone() {
        HostFireworkMeta copy = (HostFireworkMeta) super.clone();
        copy.effects = new ArrayList<>(effects);
        return copy;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> result = super.serialize();
        if (power != 0) result.put("power", power);
        if (!effects.isEmpty()) {
            List<Object> list = new ArrayList<>();
            for (FireworkEffect effect : effects) {
                Map<String, Object> values = new LinkedHashMap<>();
                values.put("type", effect.getType().name());
                List<Integer> colors = new ArrayList<>();
                for (Color color : effect.getColors()) colors.add(color.asRGB());
                values.put("colors", colors);
                list.add(values);
            }
            result.put("firework-effects", list);
        }
        return result;
    }
}
