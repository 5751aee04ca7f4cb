// Stand-in for the Bukkit API: org.bukkit.block.banner.Pattern, one layer of a banner (a colour and a shape).
package org.bukkit.block.banner;

import java.util.Objects;

import org.bukkit.DyeColor;

public class Pattern {
    private final DyeColor color;
    private final PatternType pattern;

    public Pattern(DyeColor color, PatternType pattern) {
        this.color = Objects.requireNonNull(color, "color");
        this.pattern = Objects.requireNonNull(pattern, "pattern");
    }

    public DyeColor getColor() {
        return color;
    }

    public PatternType getPattern() {
        return pattern;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Pattern other && color == other.color && pattern == other.pattern;
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, pattern);
    }
}
