package com.obsavex.playerauctions.expansions.sign;

import java.util.List;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Asks a player for text through a sign editor: the lines they write go to a validator, and the
 * editor opens again while it refuses them. The editor is sent through ProtocolLib.
 */
public final class SignPrompt {

    private SignPrompt() {
    }

    /**
     * Opens the editor with the given lines, the line at index left blank for the input, on a sign
     * of the given material. Throws when the editor cannot be opened, so the caller can tell the
     * player.
     */
    public static void open(List<String> lines, int index, Player player, Predicate<String[]> validator, Material material) {
        if (Bukkit.getPluginManager().getPlugin("ProtocolLib") == null) {
            throw new IllegalStateException("The sign prompt needs ProtocolLib");
        }
        throw new UnsupportedOperationException("The ProtocolLib sign editor is not available yet");
    }
}
