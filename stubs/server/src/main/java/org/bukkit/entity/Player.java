// Stand-in for the Bukkit/Spigot API: org.bukkit.entity.Player.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer {
    String getDisplayName();

    void setDisplayName(String name);

    /** Runs a command as the player, without the command pre-process event. */
    boolean performCommand(String command);

    void updateInventory();

    /** Shows the player another block at the location, on the player's screen only. */
    void sendBlockChange(Location location, BlockData block);

    @Deprecated
    void sendBlockChange(Location location, Material material, byte data);

    /** Shows the player the lines on a sign at the location, on the player's screen only. */
    void sendSignChange(Location location, String[] lines);

    /** Plays the sound to the player, as from the location. */
    void playSound(Location location, Sound sound, float volume, float pitch);

    /** Plays the sound of that key (e.g. a resource pack's) to the player, as from the location. */
    void playSound(Location location, String sound, float volume, float pitch);

    @Override
    Spigot spigot();

    /** Spigot's component messages for players. */
    class Spigot extends CommandSender.Spigot {
    }
}
