package com.obsavex.playerauctions.sound;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

public class SoundUtil {

    public static void playSound(Player player, String sound, float volume, float pitch) {
        // A null sound means nothing is played; the player gets no error.
        if (sound == null) return;
        try {
            // Enum names come first, other strings fall back to the raw key.
            player.playSound(player.getLocation(), Sound.valueOf(sound), volume, pitch);
        } catch (Throwable ex) {
            // not a known Sound constant, play it as a raw sound key
            player.playSound(player.getLocation(), sound, volume, pitch);
        }
    }
}
