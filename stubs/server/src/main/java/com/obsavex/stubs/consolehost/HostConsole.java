// Stand-in for the server console (ConsoleCommandSender): has every permission; messages print as they come, colours stripped.
package com.obsavex.stubs.consolehost;

import java.util.Set;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * Prints messages to the host server's output and skips nulls; component messages go through
 * legacy text and ignore the chat position.
 */
final class HostConsole implements ConsoleCommandSender {
    private final HostServer server;
    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(BaseComponent component) {
            HostConsole.this.sendMessage(BaseComponent.toLegacyText(component));
        }

        @Override
        public void sendMessage(BaseComponent... components) {
            HostConsole.this.sendMessage(BaseComponent.toLegacyText(components));
        }

        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            sendMessage(components);
        }
    };

    HostConsole(HostServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        if (message != null) server.out.println(HostOutput.plain(message));
    }

    @Override
    public void sendMessage(String... messages) {
        for (String message : messages) sendMessage(message);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public Spigot spigot() {
        return spigot;
    }

    @Override
    public boolean isPermissionSet(String name) {
        return false;
    }

    @Override
    public boolean hasPermission(String name) {
        // Grants any name, unlike the server, whose console is denied permissions that default to
        // false or to non-operators.
        return true;
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return Set.of();
    }

    @Override
    public void recalculatePermissions() {
        // The console always has every permission.
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change operator status of server console");
    }
}
