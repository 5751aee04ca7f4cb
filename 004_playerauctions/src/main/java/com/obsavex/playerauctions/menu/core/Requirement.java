/*
 * Base for menu requirements built from a configuration section, with inverted and cached flags
 * and a per-player check. Subclasses decide satisfaction, and a short-lived result cache is shared
 * by all instances of the same subclass. getCachedResult returns a stored result for a player and
 * key, or null, while cacheResult stores a raw result. Both apply the inverted flag to what they
 * return.
 */
package com.obsavex.playerauctions.menu.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

import com.obsavex.playerauctions.core.AuctionPlugin;
import com.obsavex.playerauctions.menu.core.task.DelayedTask;
import com.obsavex.playerauctions.menu.core.task.TaskScheduler;

public abstract class Requirement {
	/**
	 * Keyed by the concrete subclass, so requirements of one type share entries; the entries in
	 * each list are matched by player and key.
	 */
	public static final Map<Class<? extends Requirement>, List<CacheEntry>> cachedResults = new HashMap<>();

	protected final ConfigurationSection section;
	protected boolean inverted;
	protected boolean cached;

	public Requirement(ConfigurationSection section) {
		this.section = section;
		this.inverted = section.getBoolean("inverted", false);
		this.cached = section.getBoolean("cached", true);

		cachedResults.put(getClass(), new ArrayList<>());
	}

	public abstract boolean isSatisfied(Player player);

	/**
	 * Subclasses can override this to use extra per-call data; by default userData is ignored.
	 */
	public boolean isSatisfiedFor(Player player, Object userData) {
		return isSatisfied(player);
	}

	public Boolean getCachedResult(Player player, String key) {
		if (!cached) return null;

		List<CacheEntry> results = cachedResults.get(getClass());
		// The first matching entry is used, and the flag is applied on read: a stored true with
		// inverted set returns false.
		Optional<CacheEntry> value = results.stream().filter(item -> item.player.equals(player) && item.key.equals(key)).findFirst();
		return value.<Boolean>map(cacheEntry -> inverted != cacheEntry.result).orElse(null);
	}

	public boolean cacheResult(String key, boolean result, Player player) {
		// With caching off nothing is stored, but inverted still applies.
		if (!cached) return inverted != result;

		CacheEntry entry = new CacheEntry(key, result, player);

		List<CacheEntry> results = cachedResults.get(getClass());
		// The entry is removed by identity after the delay below, since CacheEntry has no equals
		// of its own, so a newer entry for the same key stays.
		results.add(entry);

		// Clean the cache in 3 seconds
		TaskScheduler.RUN_TASK_LATER.run(AuctionPlugin.getImplementation().getPlugin(), new DelayedTask(() -> cachedResults.get(getClass()).remove(entry), 60));

		return inverted != result;
	}

	public ConfigurationSection getSection() {
		return section;
	}

	private static class CacheEntry {

		private final String key;
		private final boolean result;
		private final Player player;

		public CacheEntry(String key, boolean result, Player player) {
			this.key = key;
			this.result = result;
			this.player = player;
		}

	}
}
