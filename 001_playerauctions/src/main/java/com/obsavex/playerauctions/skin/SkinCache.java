/*
 * Copies a player's skin value from SkinsRestorer into the shared ProfileCache, as a GameProfile
 * keyed by the player's UUID.
 */
package com.obsavex.playerauctions.skin;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;
import com.obsavex.playerauctions.gui.common.profile.ProfileCache;

import java.util.UUID;

import net.skinsrestorer.api.SkinsRestorerAPI;
import net.skinsrestorer.api.property.IProperty;

public class SkinCache {

	// Stays null when SkinsRestorer is not available
	private static SkinsRestorerAPI api;

	static {
		// Any Throwable, including a missing SkinsRestorer class, is swallowed here.
		try {
			api = SkinsRestorerAPI.getApi();
		} catch (Throwable ignored) {}
	}

	public static void cacheSkin(UUID uuid) {
		if (api == null) return;
		IProperty skinProperty = api.getProfile(String.valueOf(uuid));
		// Players with no SkinsRestorer profile are not added to the cache.
		if (skinProperty == null) return;
		// The profile is built with no name; only the UUID and the skin properties are set.
		GameProfile profile = new GameProfile(uuid, null);
		profile.getProperties().putAll(new PropertyMap() {
			{
				put("name", new Property("name", "textures"));
				put("value", new Property("value", skinProperty.getValue()));
			}
		});
		ProfileCache.profiles.put(profile.getId(), profile);
	}
}
