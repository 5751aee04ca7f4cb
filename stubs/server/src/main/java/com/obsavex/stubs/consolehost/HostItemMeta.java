// Stand-in for the server's item meta (ItemMeta): display name and lore, serialized under the alias "ItemMeta".
package com.obsavex.stubs.consolehost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.inventory.meta.ItemMeta;

final class HostItemMeta implements ItemMeta {
    static final String ALIAS = "ItemMeta";

    private String displayName;
    private List<String> lore;

    HostItemMeta() {
    }

    boolean isEmpty() {
        return displayName == null && lore == null;
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public HostItemMeta clone() {
        HostItemMeta copy = new HostItemMeta();
        copy.displayName = displayName;
        copy.lore = lore == null ? null : new ArrayList<>(lore);
        return copy;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("meta-type", "UNSPECIFIC");
        if (displayName != null) result.put("display-name", displayName);
        if (lore != null) result.put("lore", new ArrayList<>(lore));
        return result;
    }

    static HostItemMeta deserialize(Map<String, Object> args) {
        HostItemMeta meta = new HostItemMeta();
        Object name = args.get("display-name");
        if (name != null) meta.displayName = name.toString();
        if (args.get("lore") instanceof List<?> lines) {
            List<String> lore = new ArrayList<>();
            for (Object line : lines) lore.add(String.valueOf(line));
            meta.setLore(lore);
        }
        return meta;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof HostItemMeta other && Objects.equals(displayName, other.displayName)
                && Objects.equals(lore, other.lore);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore);
    }

    @Override
    public String toString() {
        return "UNSPECIFIC_META:" + serialize();
    }
}
