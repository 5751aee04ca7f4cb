/*
 * Sets a skull's owner name. Unless the owner is the "[owner]" marker, it also writes a texture
 * value into the meta's private profile field by reflection.
 */
package com.obsavex.playerauctions.meta;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.obsavex.playerauctions.utils.ConfigHelper;

import java.lang.reflect.Field;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.meta.SkullMeta;

public class SkullMetaHandler extends MetaHandler<SkullMeta> {

    @Override
    public Class<SkullMeta> getMetaType() {
        return SkullMeta.class;
    }

    @Override
    public void applyMeta(MetaHandler.MetaContext context, SkullMeta meta, ConfigurationSection section) {
        String owner = ConfigHelper.getString(section, "owner");
        // An empty owner leaves any existing owner as it is.
        if (!owner.isEmpty()) meta.setOwner(owner);

        // The marker is still set as the owner name above, but it turns off the context's final
        // NBT wrap and skips the texture.
        if (owner.equalsIgnoreCase("[owner]")) {
            if (context != null) context.wrapItem = false;
            return;
        }

        String texture = ConfigHelper.getString(section, "texture");
        if (texture.isEmpty()) return;

        // A random UUID gives each textured skull a new profile, with the texture stored under the
        // "textures" property.
        GameProfile profile = new GameProfile(UUID.randomUUID(), null);
        profile.getProperties().put("textures", new Property("textures", texture));

        try {
            // If the runtime meta class has no "profile" field, the stack trace is printed and the
            // skull keeps only its owner.
            Field profileField = meta.getClass().getDeclaredField("profile");
            profileField.setAccessible(true);
            profileField.set(meta, profile);
        } catch (Exception error) {
            error.printStackTrace();
        }

    }
}
