package com.obsavex.playerauctions.data.item;

import com.obsavex.playerauctions.BasePlugin;

import org.bukkit.inventory.ItemStack;

/**
 * Base for per-item string storage; create() picks the implementation.
 */
public abstract class ItemDataStore<K> {

	protected BasePlugin plugin;

	public ItemDataStore(BasePlugin plugin) {
		this.plugin = plugin;
	}

	public abstract K getValue(String data);

	/**
	 * A null item is always false; otherwise the result of setValue with null data is returned
	 * unchanged.
	 */
	public boolean hasValue(ItemStack item) {
		if (item == null) return false;
		return setValue(item, null);
	}

	public abstract boolean setValue(ItemStack item, String data);

	public abstract String getString(ItemStack item, String data);

	public ItemStack setString(ItemStack item, String data, String dataType) {
		return setStringWithNamespace(item, data, dataType, null);
	}

	public abstract ItemStack setStringWithNamespace(ItemStack item, String data, String dataType, String namespace);

	public static ItemDataStore<?> create(BasePlugin plugin) {
		// Use the persistent data API where the server provides it.
		try {
			Class.forName("org.bukkit.persistence.PersistentDataContainer");
			return new PersistentItemDataStore(plugin);
		} catch (ReflectiveOperationException e) {
			// Class.forName throws ClassNotFoundException when the container interface is absent,
			// so this store is used instead.
			return new LegacyItemDataStore(plugin);
		}
	}
}
