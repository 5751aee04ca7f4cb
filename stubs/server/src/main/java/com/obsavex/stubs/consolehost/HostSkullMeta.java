// Stand-in for the server's skull meta (SkullMeta): an owner name and the owner's profile (skin textures);
// like the server's own, it keeps the profile in a private field set through a private setProfile method.
package com.obsavex.stubs.consolehost;

import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import org.bukkit.configuration.serialization.DelegateDeserialization;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;

/**
 * Holds one GameProfile, built from the skull-owner, skull-id and skull-texture keys; clone gives
 * the copy its own profile carrying the same properties.
 */
@DelegateDeserialization(HostItemMeta.class)
final class HostSkullMeta extends HostItemMeta implements SkullMeta {
    static final String TYPE = "SKULL";

    private GameProfile profile;

    HostSkullMeta() {
    }

    HostSkullMeta(Map<String, Object> args) {
        Object owner = args.get("skull-owner");
        Object texture = args.get("skull-texture");
        if (owner == null && texture == null) return;
        String name = owner == null ? "" : owner.toString();
        UUID id = args.get("skull-id") != null ? UUID.fromString(args.get("skull-id").toString()) : HostServer.offlineUuid(name);
        profile = new GameProfile(id, name);
        if (texture != null) profile.getProperties().put("textures", new Property("textures", texture.toString()));
    }

    @Override
    String metaType() {
        return TYPE;
    }

    @Override
    boolean isEmpty() {
        return super.isEmpty() && profile == null;
    }

    @Override
    public boolean setOwner(String owner) {
        // Always returns true, even for names over 16 characters, which CraftBukkit refuses with
        // false.
        profile = owner == null || owner.isEmpty() ? null : new GameProfile(HostServer.offlineUuid(owner), owner);
        return true;
    }

    @Override
    public PlayerProfile getOwnerProfile() {
        return profile == null ? null : new HostPlayerProfile(profile);
    }

    private void setProfile(GameProfile profile) {
        this.profile = profile;
    }

    @Override
    public HostSkullMeta clone() {
        HostSkullMeta copy = (HostSkullMeta) super.clone();
        if (profile != null) {
            copy.profile = new GameProfile(profile.getId(), profile.getName());
            copy.profile.getProperties().putAll(profile.getProperties());
        }
        return copy;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> result = super.serialize();
        if (profile != null) {
            if (!profile.getName().isEmpty()) result.put("skull-owner", profile.getName());
            result.put("skull-id", profile.getId().toString());
            for (Property property : profile.getProperties().get("textures")) result.put("skull-texture", property.value());
        }
        return result;
    }
}
