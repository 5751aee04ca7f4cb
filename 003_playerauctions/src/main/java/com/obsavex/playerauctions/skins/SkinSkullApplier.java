/*
 * Puts a skin texture on a skull's meta through the SkinsRestorer API and returns whether it
 * succeeded.
 */
package com.obsavex.playerauctions.skins;

import java.util.UUID;

import net.skinsrestorer.api.SkinsRestorerAPI;
import net.skinsrestorer.shadow.xseries.SkullUtils;

import org.bukkit.inventory.meta.SkullMeta;

public class SkinSkullApplier {

    private static SkinsRestorerAPI skinsApi;

    // SkinsRestorer is optional; without it no skin is applied
    static {
        try {
            skinsApi = SkinsRestorerAPI.getApi();
        } catch (Throwable ignored) {}
    }

    public static boolean applySkin(UUID uuid, String disguisedSkin, SkullMeta meta) {
        if (skinsApi == null) return false;
        try {
            String value;
            // A name with a stored skin uses that skin's data, and otherwise the profile for the
            // UUID string is used. Any failure on either path returns false.
            if (skinsApi.hasSkin(disguisedSkin)) {
                value = skinsApi.getSkinData(skinsApi.getSkinName(disguisedSkin)).getValue();
            } else value = skinsApi.getProfile(String.valueOf(uuid)).getValue();
            SkullUtils.applySkin(meta, value);
            return true;
        } catch (Throwable ignored) {}
        return false;
    }
}
