/*
 * Collects text from a player through a sign editor that exists only on the client. openFor sends
 * the player a fake sign block, its lines and an open-editor packet, then records the prompt under
 * the player's UUID. A ProtocolLib listener added in register catches that player's next
 * sign-update packet, cancels it and runs the prompt's validator on an async task. Rejected input
 * reopens the editor two ticks later; accepted input shows the real block again. register must run
 * before any prompt opens, because it creates the shared pending map.
 */
package com.obsavex.playerauctions.commands2;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.reflect.FieldAccessException;
import com.comphenix.protocol.wrappers.BlockPosition;
import com.obsavex.playerauctions.core.AuctionManager;
import com.obsavex.playerauctions.utils.text.ColorFormatter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class SignPromptIntegration extends Integration<AuctionManager> {

    /**
     * Shared by every instance and by the packet listener; keyed by player UUID, so each player
     * holds at most one pending prompt and opening a new one replaces the old.
     */
    private static Map<UUID, SignPrompt> pendingSigns;

    public SignPromptIntegration() {
        super(AuctionManager.getInstance().getPlugin(), AuctionManager.getInstance());
    }

    @Override
    public boolean isAvailable() {
        return Bukkit.getPluginManager().getPlugin("ProtocolLib") != null;
    }

    @Override
    public boolean isEnabled() {
        return isAvailable();
    }

    @Override
    public void register() {
        pendingSigns = new ConcurrentHashMap<>();
        ProtocolLibrary.getProtocolManager().addPacketListener( new PacketAdapter( this.plugin,
                PacketType.Play.Client.UPDATE_SIGN ) {

            @SuppressWarnings("deprecation")
            @Override
            public void onPacketReceiving( PacketEvent event ) {
                Player player = event.getPlayer();
                if ( player == null ) {
                    return;
                }

                // remove rather than get, so each prompt consumes a single update packet; packets
                // from players without a pending prompt pass through untouched.
                SignPrompt prompt = pendingSigns.remove( player.getUniqueId() );
                if ( prompt == null ) {
                    return;
                }

                // Cancelling keeps the server from applying an edit to a sign that exists only on
                // the client.
                event.setCancelled( true );
                Bukkit.getScheduler().runTaskAsynchronously( this.plugin, () -> {
                    boolean result;

                    try {
                        // The lines are read as a plain string array first; when that accessor
                        // throws FieldAccessException, they are read as JSON chat components and
                        // converted to legacy text.
                        result = prompt.validator.test( event.getPacket().getStringArrays().read( 0 ) );
                    } catch ( FieldAccessException e ) {
                        result = prompt.validator.test(Arrays.stream(event.getPacket().getChatComponentArrays().read(0)).map(component -> TextComponent.toLegacyText(ComponentSerializer.parse(component.getJson()))).toArray(String[]::new));
                    }

                    if ( !result ) {
                        Bukkit.getScheduler()
                                .runTaskLater(this.plugin, () -> prompt.openFor(player, prompt.useCurrentY), 2);
                        return;
                    }
                    // On accepted input, switches back to the main thread and resends the real
                    // block at the prompt's position, replacing the fake sign on the client.
                    Bukkit.getScheduler().runTask(this.plugin,
                            () -> prompt.sendSignBlock(player, prompt.position.toLocation(player.getWorld()), prompt.block));
                });
            }
        } );
    }

    /**
     * Blanks the line at editLineIndex so the player types into an empty line; signText must be
     * mutable, and the index must be within it, or set throws. A fresh integration instance is
     * built just to create the prompt.
     */
    public static void openSignInput(List<String> signText, int editLineIndex, Player player, Predicate<String[]> validator, boolean useCurrentY) {
        signText.set(editLineIndex, "");

        new SignPromptIntegration().createPrompt(signText).withValidator(validator).openFor(player, useCurrentY);
    }

    public SignPrompt createPrompt(List<String> lines) {
        return new SignPrompt(lines);
    }

    public static class SignPrompt {

        private final List<String> lines;
        private Predicate<String[]> validator;
        private BlockPosition position;

        public Block block;
        public boolean useCurrentY;

        SignPrompt(List<String> lines) {
            this.lines = lines;
        }

        public SignPrompt withValidator(Predicate<String[]> validator) {
            this.validator = validator;
            return this;
        }

        public void openFor(Player player, boolean useCurrentY) {
            final Location loc = player.getLocation();
            // With useCurrentY false, the sign is placed one below the world's maximum height,
            // e.g. y 255 when getMaxHeight is 256.
            this.position = new BlockPosition(
                    loc.getBlockX(),
                    useCurrentY ? player.getLocation().getBlockY() : player.getWorld().getMaxHeight() - 1,
                    loc.getBlockZ()
            );
            Location signLocation = this.position.toLocation(player.getWorld());

            // Saves the real block at that spot so sendSignBlock can restore it once the edit is
            // accepted.
            block = signLocation.getBlock();
            this.useCurrentY = useCurrentY;
            PacketContainer packet = ProtocolLibrary.getProtocolManager().createPacket(PacketType.Play.Server.OPEN_SIGN_EDITOR);

            try {
                while (this.lines.size() < 4) this.lines.add("");

                // The fake sign is sent first, so the line change and the editor packet point at a
                // sign the client already displays.
                this.sendSignBlock(player, signLocation, null);
                player.sendSignChange(signLocation, this.lines.stream().map(ColorFormatter::colorize).toArray(String[]::new));
                packet.getBlockPositionModifier().write(0, this.position);
                ProtocolLibrary.getProtocolManager().sendServerPacket(player, packet);
            } catch ( Exception e ) {
                e.printStackTrace();
            }
            // The prompt is recorded even when sending failed, so this player's next sign update
            // still goes to it.
            pendingSigns.put(player.getUniqueId(), this);
        }

        @SuppressWarnings("deprecation")
        private void sendSignBlock(Player player, Location signLocation, Block block) {
            // OAK_SIGN is tried first, and SIGN_POST is the fallback when the server's Material
            // enum lacks that name.
            Material material = Material.getMaterial("OAK_SIGN");
            if (material == null) material = Material.getMaterial("SIGN_POST");

            try {
                // A null block shows the fake sign, otherwise the real block's current data is
                // sent; if the BlockData calls fail on this server, the catch uses the
                // material-and-data-byte overload instead.
                player.sendBlockChange(signLocation, block == null ? material.createBlockData() : block.getBlockData());
            } catch (Throwable throwable) {
                player.sendBlockChange(signLocation, block == null ? material : block.getType(), block == null ? 0 : block.getData());
            }
        }
    }
}
