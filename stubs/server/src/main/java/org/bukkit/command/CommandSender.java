// Stand-in for the Bukkit/Spigot API: org.bukkit.command.CommandSender.
package org.bukkit.command;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {
    void sendMessage(String message);

    void sendMessage(String... messages);

    String getName();

    Server getServer();

    Spigot spigot();

    /** Spigot's component messages; implementations override these. */
    class Spigot {
        public void sendMessage(BaseComponent component) {
            throw new UnsupportedOperationException("Not supported by this sender");
        }

        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported by this sender");
        }

        /**
         * Spigot has this position overload only on Player.Spigot; this stub gives it to every
         * sender.
         */
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported by this sender");
        }
    }
}
