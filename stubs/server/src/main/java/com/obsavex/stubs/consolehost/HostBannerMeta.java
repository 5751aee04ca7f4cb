// Stand-in for the server's banner meta (BannerMeta): pattern layers, bottom first.
package com.obsavex.stubs.consolehost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.DyeColor;
import org.bukkit.block.banner.Pattern;
import org.bukkit.block.banner.PatternType;
import org.bukkit.configuration.serialization.DelegateDeserialization;
import org.bukkit.inventory.meta.BannerMeta;

/**
 * Keeps pattern layers in the order they were added. It writes them under "patterns" as maps of
 * colour and pattern-type names, which the map constructor reads back, skipping entries that are
 * not maps.
 */
@DelegateDeserialization(HostItemMeta.class)
final class HostBannerMeta extends HostItemMeta implements BannerMeta {
    static final String TYPE = "BANNER";

    private List<Pattern> patterns = new ArrayList<>();

    HostBannerMeta() {
    }

    HostBannerMeta(Map<String, Object> args) {
        if (!(args.get("patterns") instanceof List<?> list)) return;
        for (Object raw : list) {
            if (raw instanceof Map<?, ?> values) {
                patterns.add(new Pattern(DyeColor.valueOf(String.valueOf(values.get("color"))),
                        PatternType.valueOf(String.valueOf(values.get("pattern")))));
            }
        }
    }

    @Override
    String metaType() {
        return TYPE;
    }

    @Override
    boolean isEmpty() {
        return super.isEmpty() && patterns.isEmpty();
    }

    @Override
    public void addPattern(Pattern pattern) {
        patterns.add(Objects.requireNonNull(pattern, "pattern"));
    }

    @Override
    public HostBannerMeta clone() {
        HostBannerMeta copy = (HostBannerMeta) super.clone();
        copy.patterns = new ArrayList<>(patterns);
        return copy;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> result = super.serialize();
        if (!patterns.isEmpty()) {
            List<Object> list = new ArrayList<>();
            for (Pattern pattern : patterns) {
                Map<String, Object> values = new LinkedHashMap<>();
                values.put("color", pattern.getColor().name());
                values.put("pattern", pattern.getPattern().name());
                list.add(values);
            }
            result.put("patterns", list);
        }
        return result;
    }
}
