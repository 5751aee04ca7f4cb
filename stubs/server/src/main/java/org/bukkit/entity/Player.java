// Stand-in for the Bukkit/Spigot API: org.bukkit.entity.Player.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer {
    String getDisplayName();

    void setDisplayName(String name);

    /** Runs a command as the player, without the command pre-process event. */
    boolean performCommand(String command);

    void updateInventory();

    @Override
    Spigot spigot();

    /** Spigot's component messages for players. */
    class Spigot extends CommandSender.Spigot {
    }
}
