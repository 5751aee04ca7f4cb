/*
 * Reads the base64 "textures" property from a skull's owner profile by reflection. It first tries
 * the "properties" field of the PlayerProfile class and falls back to the "profile" field of the
 * skull meta. It returns null whenever no texture value can be reached.
 */
package com.obsavex.playerauctions.discord.utils;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;

public class SkullUtils {

    public static String getBase64Texture(SkullMeta skullMeta) {
        PropertyMap propertyMap = null;
        try {
            PlayerProfile playerProfile = skullMeta.getOwnerProfile();
            // When the meta has no owner profile, the map stays null, no fallback runs, and the
            // lookup below returns null.
            if (playerProfile != null) {
                Class<?> profileClass = playerProfile.getClass();
                // Any failure here, including an access error on a non-public field, is caught by
                // the Throwable handler, which starts the fallback.
                propertyMap = (PropertyMap) profileClass.getDeclaredField("properties").get(playerProfile);
            }
        } catch (Throwable ignored) {
            // fall back to reading the legacy "profile" field of the skull meta
            try {
                Field profileField = skullMeta.getClass().getDeclaredField("profile");
                profileField.setAccessible(true);
                GameProfile gameProfile = (GameProfile) profileField.get(skullMeta);
                propertyMap = gameProfile.getProperties();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Property property;
        try {
            // A null map, or a map with no "textures" entry, ends in a null result; only the first
            // textures property is used.
            property = propertyMap.get("textures").stream().findFirst().orElse(null);
        } catch (Exception e) {
            return null;
        }
        if (property == null) return null;
        try {
            // If value() throws, the getValue method is invoked reflectively instead, and null is
            // returned if that fails too.
            return property.value();
        } catch (Exception e) {
            try {
                Class<?> clazz = property.getClass();
                Method field = clazz.getDeclaredMethod("getValue");
                field.setAccessible(true);
                return (String) field.invoke(property);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }



}
