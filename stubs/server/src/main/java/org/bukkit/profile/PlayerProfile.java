// Stand-in for the Bukkit API: org.bukkit.profile.PlayerProfile, a player's id and name (e.g. the owner of a head).
package org.bukkit.profile;

import java.util.UUID;

public interface PlayerProfile {
    /** Null if the profile has no id. */
    UUID getUniqueId();

    /** Null if the profile has no name. */
    String getName();
}
