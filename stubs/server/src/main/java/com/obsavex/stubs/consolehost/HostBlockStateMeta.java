// Stand-in for the server's block state meta (BlockStateMeta) of shulker boxes: the container state the item carries,
// serialized as its block material and its filled slots ("items": slot -> stack).
package com.obsavex.stubs.consolehost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.configuration.serialization.DelegateDeserialization;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;

@DelegateDeserialization(HostItemMeta.class)
final class HostBlockStateMeta extends HostItemMeta implements BlockStateMeta {
    static final String TYPE = "TILE_ENTITY";

    private final Material material;
    /** Null until a state is set (the item carries none). */
    private HostContainer state;

    HostBlockStateMeta(Material material) {
        this.material = material;
    }

    HostBlockStateMeta(Map<String, Object> args) {
        this.material = Material.matchMaterial(String.valueOf(args.get("blockMaterial")));
        if (!(args.get("items") instanceof Map<?, ?> items)) return;
        state = new HostContainer(material);
        for (Map.Entry<?, ?> entry : items.entrySet()) {
            if (entry.getValue() instanceof ItemStack stack) state.getInventory().setItem(Integer.parseInt(String.valueOf(entry.getKey())), stack);
        }
    }

    @Override
    String metaType() {
        return TYPE;
    }

    @Override
    boolean isEmpty() {
        return super.isEmpty() && state == null;
    }

    @Override
    public boolean hasBlockState() {
        return state != null;
    }

    /** A copy of the carried state, or an empty one of the item's material; changes count only once set back. */
    @Override
    public BlockState getBlockState() {
        return state != null ? state.copy() : new HostContainer(material);
    }

    @Override
    public void setBlockState(BlockState blockState) {
        if (!(blockState instanceof HostContainer container)) throw new IllegalArgumentException("Invalid blockState");
        state = container.copy();
    }

    @Override
    public HostBlockStateMeta clone() {
        HostBlockStateMeta copy = (HostBlockStateMeta) super.clone();
        if (state != null) copy.state = state.copy();
        return copy;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> result = super.serialize();
        result.put("blockMaterial", material.name());
        if (state != null) {
            Map<String, Object> items = new LinkedHashMap<>();
            ItemStack[] contents = state.getInventory().getContents();
            for (int slot = 0; slot < contents.length; slot++) {
                if (contents[slot] != null) items.put(String.valueOf(slot), contents[slot]);
            }
            result.put("items", items);
        }
        return result;
    }
}
