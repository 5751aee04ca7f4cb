/*
 * Sets a skull's owner and, unless the owner is the "[owner]" placeholder, a custom texture. The
 * texture goes into a new GameProfile that is put on the meta by reflection.
 */
package com.obsavex.playerauctions.meta;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.obsavex.playerauctions.utils.LangConfig;
import com.obsavex.playerauctions.utils.MessageUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class SkullMetaHandler extends ItemMetaHandler<SkullMeta> {

    @Override
    public Class<SkullMeta> getMetaClass() {
        return SkullMeta.class;
    }

    @Override
    public ItemMeta apply(Context context, SkullMeta meta, ConfigurationSection section) {
        String owner = LangConfig.getMessage(section, "owner");
        // An empty owner leaves the current owner as it is.
        if (!owner.isEmpty()) meta.setOwner(owner);
        // The placeholder has already been passed to setOwner above. Matching ignores case, so
        // "[OWNER]" also stops the texture step here.
        if (owner.equalsIgnoreCase("[owner]")) {
            if (context != null) context.applyTags = false;
            return meta;
        }
        String texture = LangConfig.getMessage(section, "texture");
        if (texture.isEmpty()) return meta;
        MessageUtils.logMinor("Setting texture to " + texture);
        // The profile gets a random UUID and an empty name. Only the "textures" property carries
        // data.
        GameProfile profile = new GameProfile(UUID.randomUUID(), "");
        profile.getProperties().put("textures", new Property("textures", texture));
        if (context != null) context.applyTags = false;

        // Prefer the setProfile method, fall back to writing the profile field directly
        try {
            // getDeclaredMethod looks only at the runtime class itself, so a setProfile declared
            // on a superclass is not found and the field route is tried.
            Method profileField = meta.getClass().getDeclaredMethod("setProfile", GameProfile.class);
            profileField.setAccessible(true);
            profileField.invoke(meta, profile);
        } catch (Exception ex) {
            try {
                // If both reflective routes fail, the stack trace is printed and the meta is
                // returned without the texture.
                Field profileField = meta.getClass().getDeclaredField("profile");
                profileField.setAccessible(true);
                profileField.set(meta, profile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return meta;
    }
}
