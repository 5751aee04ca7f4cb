// Stand-in for the Bukkit API: org.bukkit.Color, an RGB colour (dyed leather, firework effects).
package org.bukkit;

public final class Color {
    private final int red;
    private final int green;
    private final int blue;

    private Color(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    /** Each part 0-255. */
    public static Color fromRGB(int red, int green, int blue) {
        if (red < 0 || red > 255 || green < 0 || green > 255 || blue < 0 || blue > 255) {
            throw new IllegalArgumentException("Colour parts must be 0-255: " + red + "," + green + "," + blue);
        }
        return new Color(red, green, blue);
    }

    /** 0xRRGGBB. */
    public static Color fromRGB(int rgb) {
        // Bits above the low 24 are dropped here, where Bukkit throws IllegalArgumentException for
        // them.
        return fromRGB(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
    }

    public int asRGB() {
        return red << 16 | green << 8 | blue;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Color other && asRGB() == other.asRGB();
    }

    @Override
    public int hashCode() {
        return asRGB();
    }

    @Override
    public String toString() {
        return "Color:[rgb0x" + Integer.toHexString(asRGB()).toUpperCase() + "]";
    }
}
