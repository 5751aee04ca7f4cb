// Stand-in for the Bukkit API: org.bukkit.potion.PotionEffect, an effect with a duration (ticks) and an amplifier.
package org.bukkit.potion;

import java.util.Objects;

public class PotionEffect {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        // A null type throws NullPointerException here; Bukkit throws IllegalArgumentException
        // with this message.
        this.type = Objects.requireNonNull(type, "effect type cannot be null");
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public PotionEffectType getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PotionEffect other && type.equals(other.type) && duration == other.duration
                && amplifier == other.amplifier;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, duration, amplifier);
    }
}
