/*
 * Key-value store for menu objects whose map is created lazily by put; until then, reads return
 * the default and values returns an empty list.
 */
package com.obsavex.playerauctions.gui.base;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

public abstract class MetadataHolder {
	protected HashMap<Object, Object> data;

	public void put(Object key, Object value) {
		if (data == null) data = new HashMap<>();
		data.put(key, value);
	}

	public void remove(Object key) {
		if (data == null) return;
		data.remove(key);
	}
	
	public Object get(Object key) {
		return get(key, null);
	}

	/**
	 * A key stored with a null value returns null, not the default.
	 */
	public Object get(Object key, Object defaultValue) {
		return data == null ? defaultValue : data.getOrDefault(key, defaultValue);
	}

	public Collection<Object> values() {
		return data == null ? Collections.emptyList() : data.values();
	}

}
