// Stand-in for the Bukkit API: org.bukkit.FireworkEffect, one burst of a firework rocket (a shape and colours).
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class FireworkEffect {
    private final Type type;
    /**
     * Bukkit's effect also holds flicker, trail and fade colours, but this stub keeps none of
     * them.
     */
    private final List<Color> colors;

    private FireworkEffect(Type type, List<Color> colors) {
        this.type = type;
        this.colors = List.copyOf(colors);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Type getType() {
        return type;
    }

    public List<Color> getColors() {
        return colors;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof FireworkEffect other && type == other.type && colors.equals(other.colors);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, colors);
    }

    public enum Type {
        BALL, BALL_LARGE, STAR, BURST, CREEPER
    }

    public static final class Builder {
        private Type type = Type.BALL;
        private final List<Color> colors = new ArrayList<>();

        Builder() {
        }

        public Builder with(Type type) {
            // A null type throws NullPointerException here, where Bukkit throws
            // IllegalArgumentException.
            this.type = Objects.requireNonNull(type, "type");
            return this;
        }

        public Builder withColor(Color color) {
            colors.add(Objects.requireNonNull(color, "color"));
            return this;
        }

        /** An effect needs at least one colour. */
        public FireworkEffect build() {
            if (colors.isEmpty()) throw new IllegalStateException("Firework effect must have at least one color");
            return new FireworkEffect(type, colors);
        }
    }
}
