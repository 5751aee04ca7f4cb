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

	public abstract K getKey(String name);

	/**
	 * A null item is always false; otherwise the result of hasTag with a null name is returned
	 * unchanged.
	 */
	public boolean hasTag(ItemStack item) {
		if (item == null) return false;
		return hasTag(item, null);
	}

	public abstract boolean hasTag(ItemStack item, String name);

	public abstract String getString(ItemStack item, String name);

	public ItemStack setString(ItemStack item, String name, String value) {
		return setStringWithNamespace(item, name, value, null);
	}

	public abstract ItemStack setStringWithNamespace(ItemStack item, String name, String value, String namespace);

	public abstract ItemStack removeTags(ItemStack item, String... names);

	public static NbtHandler<?> create(BasePlugin plugin) {
		return new PersistentNbtHandler(plugin);
	}
}
