/*
 * Maps placeholder tokens to values and substitutes them into text, also expanding tokens that
 * appear inside the values. The player and sender constructors seed %player% and %displayname%,
 * falling back to messages in the default language, and add layers more tokens on top.
 */
package com.obsavex.playerauctions.messaging;

import com.obsavex.playerauctions.utils.ConfigHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class PlayerPlaceholders {

	private final HashMap<String, String> replacements = new HashMap<>();

	public PlayerPlaceholders(final OfflinePlayer player) {
		this();
		final Player online = player == null ? null : player.getPlayer();
		this.replacements.put("%player%", player == null || player.getName() == null ? ConfigHelper.getMessage(ConfigHelper.getLang((UUID) null), "n/a.no-user") : player.getName());
		// A display name is only read from an online player.
		this.replacements.put("%displayname%", online == null? ConfigHelper.getMessage(ConfigHelper.getLang((UUID) null), "n/a.no-displayname") : online.getDisplayName());
	}

	public PlayerPlaceholders() {}

	public PlayerPlaceholders(final CommandSender sender) {
		this();
		this.replacements.put("%player%", sender == null? ConfigHelper.getMessage(ConfigHelper.getLang((UUID) null), "n/a.no-user") : sender.getName());
		// A CommandSender gives no display name here, so the fallback message is always used.
		this.replacements.put("%displayname%", ConfigHelper.getMessage(ConfigHelper.getLang((UUID) null), "n/a.no-displayname"));
	}

	public PlayerPlaceholders add(final String s, final String replace) {
		this.replacements.put(s, replace);
		return this;
	}

	public String replace(String s) {
		return this.replace(s, new HashSet<>());
	}

	/**
	 * active holds the keys being expanded, so a chain like %a% to %b% back to %a% leaves the
	 * inner token as text instead of recursing forever.
	 */
	private String replace(String s, final Set<String> active) {
		for (final Map.Entry<String, String> entrySet : this.replacements.entrySet()) {
			final String key = entrySet.getKey(), value = entrySet.getValue();
			if (value == null) {
				continue;
			}
			if (s.contains(key) && !value.equalsIgnoreCase(key) && !active.contains(key)) {
				active.add(key);
				s = s.replace(key, this.replace(value, active));
				// Removing the key lets another branch expand it again.
				active.remove(key);
			}
		}
		return s;
	}
}
