package com.obsavex.playerauctions.expansions.sign;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.reflect.FieldAccessException;
import com.comphenix.protocol.wrappers.BlockPosition;
import com.comphenix.protocol.wrappers.WrappedChatComponent;
import com.obsavex.playerauctions.BasePlugin;
import com.obsavex.playerauctions.api.expansion.PluginExpansion;
import com.obsavex.playerauctions.utils.color.ColorFormatter;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class SignPrompt extends PluginExpansion {

    /**
     * Keyed by player UUID, so a player has at most one open editor; a new open replaces the
     * earlier session.
     */
    private static Map<UUID, SignSession> pendingSigns;

    @Override
    public boolean isEnabled() {
        return Bukkit.getPluginManager().getPlugin("ProtocolLib") != null;
    }

    @Override
    public String getName() {
        return "ProtocolLib";
    }

    @Override
    public void onLoad() {
        pendingSigns = new ConcurrentHashMap<>();
        ProtocolLibrary.getProtocolManager().addPacketListener(new PacketAdapter(this.plugin, PacketType.Play.Client.UPDATE_SIGN) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                Player player = event.getPlayer();
                if (player == null) return;
                // Only sign updates from players with an open editor session are handled.
                SignSession session = pendingSigns.remove(player.getUniqueId());
                if (session == null) return;
                // Cancelled so the server never applies the edit to the fake sign block.
                event.setCancelled(true);
                // Validation and block changes run on a scheduler task, not the packet thread.
                SignPrompt.this.plugin.getPluginScheduler().runTask(() -> {
                    boolean test;
                    try {
                        // Older protocol versions carry plain string arrays; newer ones throw
                        // FieldAccessException and send chat components, converted to legacy text
                        // below.
                        test = session.validator.test(event.getPacket().getStringArrays().read(0));
                    } catch (FieldAccessException ex) {
                        test = session.validator.test(Arrays.stream(event.getPacket().getChatComponentArrays().read(0)).map(component -> TextComponent.toLegacyText(ComponentSerializer.parse(component.getJson()))).toArray(String[]::new));
                    }

                    if (!test) {
                        // Reopened after a 2 tick delay with the same Y choice, which puts the
                        // session back in pendingSigns.
                        SignPrompt.this.plugin.getPluginScheduler().runTaskLater(t -> session.open(player, session.useCurrentY), 2);
                        return;
                    }
                    // Restores the real block the fake sign covered.
                    session.sendBlockChange(player, session.position.toLocation(player.getWorld()), session.block);
                });
            }
        });
    }


    /**
     * The line at currentIndex is blanked so the player types into an empty line. The sign is
     * placed at the top of the world, of the given material.
     */
    public static void open(List<String> signLines, int currentIndex, Player player, Predicate<String[]> validator, Material material) {
        signLines.set(currentIndex, "");

        BasePlugin.getInstance().getExpansionRegistry().getExpansion(SignPrompt.class).createSession(signLines, material).withValidator(validator).open(player, false);
    }


    public SignSession createSession(List<String> lines, Material material) {
        return new SignSession(lines, material);
    }

    public static class SignSession {

        private final List<String> lines;
        private final Material material;
        private Predicate<String[]> validator;
        private BlockPosition position;

        public Block block;
        public boolean useCurrentY;

        SignSession(List<String> lines, Material material) {
            this.lines = lines;
            this.material = material;
        }

        /**
         * Sets the check applied to the submitted sign lines. If it fails,
         * the editor is shown again.
         *
         * @param validator the validation check
         * @return this sign session
         */
        public SignSession withValidator(Predicate<String[]> validator) {
            this.validator = validator;
            return this;
        }

        /**
         * Opens a sign editor for the provided player, using the initial text lines provided.
         * <p>
         * The sign is placed at the player's x and z location, either at the player's
         * current y or at the highest point of the world.
         *
         * @param player the player to open editor for
         */
        public void open(Player player, boolean useCurrentY) {
            Location location = player.getLocation();
            // Without the current Y, the sign goes at the top buildable layer, maxHeight minus
            // one.
            position = new BlockPosition(location.getBlockX(), useCurrentY ? player.getLocation().getBlockY() : (player.getWorld().getMaxHeight() - 1), location.getBlockZ());
            Location signLocation = position.toLocation(player.getWorld());
            this.block = signLocation.getBlock();
            this.useCurrentY = useCurrentY;

            PacketContainer openSign = ProtocolLibrary.getProtocolManager().createPacket(PacketType.Play.Server.OPEN_SIGN_EDITOR);
            try {
                // Pads to the four lines a sign has; this mutates the caller's list.
                while (this.lines.size() < 4) {
                    this.lines.add("");
                }
                // A fake sign block is sent first; the client only edits a sign that exists at the
                // position.
                sendBlockChange(player, signLocation, null);
                player.sendSignChange(signLocation, this.lines.stream().map(ColorFormatter::colorize).toArray(String[]::new));
                openSign.getBlockPositionModifier().write(0, position);
                ProtocolLibrary.getProtocolManager().sendServerPacket(player, openSign);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // Registered even if sending failed, so the next sign update from this player is still
            // intercepted.
            pendingSigns.put(player.getUniqueId(), this);
        }

        private void sendBlockChange(Player player, Location location, Block block) {
            // The given material; without one, OAK_SIGN exists on newer servers, SIGN_POST on older ones.
            Material material = this.material != null ? this.material : Material.getMaterial("OAK_SIGN");
            if (material == null) {
                material = Material.getMaterial("SIGN_POST");
            }
            // A null block means show a sign; otherwise show the stored real block.
            try {
                player.sendBlockChange(location, block == null ? material.createBlockData() : block.getBlockData());
            } catch (Throwable t) {
                // Servers without block data fall back to the legacy material and data byte call.
                player.sendBlockChange(location, block == null ? material : block.getType(), block == null ? 0 : block.getData());
            }
        }
    }
}
