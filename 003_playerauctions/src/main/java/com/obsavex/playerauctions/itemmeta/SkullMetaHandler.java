package com.obsavex.playerauctions.itemmeta;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.obsavex.playerauctions.utils.ConfigUtils;
import com.obsavex.playerauctions.utils.PluginLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class SkullMetaHandler extends MetaHandler<SkullMeta> {

    @Override
    public Class<SkullMeta> getMetaClass() {
        return SkullMeta.class;
    }

    @Override
    public ItemMeta apply(MetaContext context, SkullMeta meta, ConfigurationSection section) {
        String owner = ConfigUtils.getString(section, "owner");
        if (!owner.isEmpty()) meta.setOwner(owner);
        if (owner.equalsIgnoreCase("[owner]")) {
            if (context != null) context.applyTags = false;
            return meta;
        }
        String texture = ConfigUtils.getString(section, "texture");
        if (texture.isEmpty()) return meta;
        PluginLogger.debug("Setting texture to " + texture);
        GameProfile profile = new GameProfile(UUID.randomUUID(), "");
        profile.getProperties().put("textures", new Property("textures", texture));
        if (context != null) context.applyTags = false;

        // Prefer the setProfile method, fall back to writing the profile field directly
        try {
            Method profileField = meta.getClass().getDeclaredMethod("setProfile", GameProfile.class);
            profileField.setAccessible(true);
            profileField.invoke(meta, profile);
        } catch (Exception ex) {
            try {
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
