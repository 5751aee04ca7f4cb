package com.obsavex.playerauctions.meta.nbt;

import com.obsavex.playerauctions.BasePlugin;

import org.bukkit.inventory.ItemStack;

/**
 * Base for per-item string storage; create() gives the implementation.
 */
public abstract class NbtHandler<K> {

	protected BasePlugin plugin;

	public NbtHandler(BasePlugin plugin) {
		this.plugin = plugin;
	}

	public abstract K getKey(String data);

	/**
	 * A null item is always false; otherwise the result of hasTag with null data is returned
	 * unchanged.
	 */
	public boolean hasTag(ItemStack item) {
		if (item == null) return false;
		return hasTag(item, null);
	}

	public abstract boolean hasTag(ItemStack item, String data);

	public abstract String getString(ItemStack item, String data);

	public ItemStack setString(ItemStack item, String data, String dataType) {
		return setStringWithNamespace(item, data, dataType, null);
	}

	public abstract ItemStack setStringWithNamespace(ItemStack item, String data, String dataType, String namespace);

	public abstract ItemStack removeTags(ItemStack item, String... data);

	public static NbtHandler<?> create(BasePlugin plugin) {
		return new PersistentNbtHandler(plugin);
	}
}
