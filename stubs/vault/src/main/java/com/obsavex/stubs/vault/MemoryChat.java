// Stand-in for a chat plug-in behind Vault: prefixes and suffixes by player name (any case), "" when none is set.
package com.obsavex.stubs.vault;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.chat.Chat;

final class MemoryChat extends Chat {

    private final Map<String, String> prefixes = new ConcurrentHashMap<>();
    private final Map<String, String> suffixes = new ConcurrentHashMap<>();

    @Override
    public String getName() {
        return "MemoryChat";
    }

    @Override
    public String getPlayerPrefix(String world, String player) {
        return prefixes.getOrDefault(player.toLowerCase(Locale.ROOT), "");
    }

    @Override
    public String getPlayerSuffix(String world, String player) {
        return suffixes.getOrDefault(player.toLowerCase(Locale.ROOT), "");
    }

    void set(String player, String text, boolean prefix) {
        Map<String, String> map = prefix ? prefixes : suffixes;
        if (text == null) {
            map.remove(player.toLowerCase(Locale.ROOT));
        } else {
            map.put(player.toLowerCase(Locale.ROOT), text);
        }
    }
}
