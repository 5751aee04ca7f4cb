// Stand-in for TokenManager's me.realized.tokenmanager.util.profile.ProfileUtil: whether the server runs in online
// mode.
package me.realized.tokenmanager.util.profile;

import org.bukkit.Bukkit;

public final class ProfileUtil {

    private ProfileUtil() {
    }

    public static boolean isOnlineMode() {
        return Bukkit.getOnlineMode();
    }
}
