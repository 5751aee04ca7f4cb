// Stand-in for the server's leather armour meta (LeatherArmorMeta): a dye colour.
package com.obsavex.stubs.consolehost;

import java.util.Map;

import org.bukkit.Color;
import org.bukkit.configuration.serialization.DelegateDeserialization;
import org.bukkit.inventory.meta.LeatherArmorMeta;

@DelegateDeserialization(HostItemMeta.class)
final class HostLeatherArmorMeta extends HostItemMeta implements LeatherArmorMeta {
    static final String TYPE = "LEATHER_ARMOR";

    /** Null: undyed. */
    private Color color;

    HostLeatherArmorMeta() {
    }

    HostLeatherArmorMeta(Map<String, Object> args) {
        // Only a number is read as the colour, and serialize writes an RGB int; the server stores
        // a Color object, so its maps load here undyed.
        if (args.get("color") instanceof Number rgb) color = Color.fromRGB(rgb.intValue());
    }

    @Override
    String metaType() {
        return TYPE;
    }

    @Override
    boolean isEmpty() {
        return super.isEmpty() && color == null;
    }

    @Override
    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    public HostLeatherArmorMeta clone() {
        return (HostLeatherArmorMeta) super.clone();
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> result = super.serialize();
        if (color != null) result.put("color", color.asRGB());
        return result;
    }
}
