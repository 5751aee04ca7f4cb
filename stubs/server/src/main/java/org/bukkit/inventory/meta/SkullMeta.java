// Stand-in for the Bukkit API: org.bukkit.inventory.meta.SkullMeta, the owner (and skin) of a player head.
package org.bukkit.inventory.meta;

import org.bukkit.profile.PlayerProfile;

public interface SkullMeta extends ItemMeta {
    /** The owner by name; null removes the owner. */
    @Deprecated
    boolean setOwner(String owner);

    /** The owner's profile, or null without an owner. */
    PlayerProfile getOwnerProfile();

    @Override
    SkullMeta clone();
}
