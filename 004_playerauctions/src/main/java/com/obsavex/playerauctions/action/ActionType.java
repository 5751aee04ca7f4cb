package com.obsavex.playerauctions.action;

import com.obsavex.playerauctions.utils.MessageUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * A player action that can be put on a cooldown, such as selling, bidding or refreshing a menu.
 * Each action keeps its own cooldowns, one per player, in memory only.
 */
public class ActionType {

	/**
	 * The action's key, e.g. "AUCTION_SELL"; the part after the underscore names the bypass
	 * permission (pa.cooldown.sell).
	 */
	protected final String name;
	/**
	 * True for actions on an auction (selling, bidding, buying), false for menu actions.
	 */
	protected final boolean requiresAuction;
	private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

	protected ActionType(String name) {
		this(name, true);
	}

	protected ActionType(String name, boolean requiresAuction) {
		this.name = name;
		this.requiresAuction = requiresAuction;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Starts the player's cooldown for this action; 0 seconds or less clears it.
	 */
	public void setCooldown(Player player, int seconds) {
		if (seconds <= 0) {
			this.removeCooldown(player);
			return;
		}
		this.cooldowns.put(player.getUniqueId(), System.currentTimeMillis() + seconds * 1000L);
	}

	public void removeCooldown(Player player) {
		this.cooldowns.remove(player.getUniqueId());
	}

	/**
	 * Returns the player's running cooldown, or null when there is none or it has ended.
	 */
	public Cooldown getCooldown(Player player) {
		Long end = this.cooldowns.get(player.getUniqueId());
		if (end == null) return null;
		if (end <= System.currentTimeMillis()) {
			this.cooldowns.remove(player.getUniqueId(), end);
			return null;
		}
		return new Cooldown(end);
	}

	/**
	 * A running cooldown, ending at a fixed time.
	 */
	public static class Cooldown {

		private final long end;

		public Cooldown(long end) {
			this.end = end;
		}

		/**
		 * Milliseconds left, never below 0.
		 */
		public long getTimeLeft() {
			return Math.max(0L, this.end - System.currentTimeMillis());
		}

		/**
		 * The time left as the configured duration text, e.g. "1 minute 5 seconds ".
		 */
		public String getFormattedTime() {
			return MessageUtils.formatDuration(this.getTimeLeft(), true);
		}
	}
}
