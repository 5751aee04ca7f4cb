// Stand-in for the server's player profile (PlayerProfile): a view of a GameProfile that, like the server's own,
// keeps the profile's properties (skin textures) in a field named "properties".
package com.obsavex.stubs.consolehost;

import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.PropertyMap;
import org.bukkit.profile.PlayerProfile;

final class HostPlayerProfile implements PlayerProfile {
    private final UUID uniqueId;
    private final String name;
    final PropertyMap properties = new PropertyMap();

    HostPlayerProfile(GameProfile profile) {
        this.uniqueId = profile.getId();
        this.name = profile.getName().isEmpty() ? null : profile.getName();
        properties.putAll(profile.getProperties());
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getName() {
        return name;
    }
}
