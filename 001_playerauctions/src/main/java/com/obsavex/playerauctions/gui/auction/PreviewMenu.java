package com.obsavex.playerauctions.gui.auction;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.events.PlayerAuctionMenuEvent;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.core.AuctionManager;
import com.obsavex.playerauctions.gui.InventoryManager;
import com.obsavex.playerauctions.gui.MenuRenderer;
import com.obsavex.playerauctions.gui.base.menu.BaseMenu;
import com.obsavex.playerauctions.gui.base.menu.GuiInventory;
import com.obsavex.playerauctions.gui.base.menu.InventoryMenu;
import com.obsavex.playerauctions.player.GuiPlayer;
import com.obsavex.playerauctions.utils.AuctionUtils;
import com.obsavex.playerauctions.utils.ConfigUtils;
import com.obsavex.playerauctions.utils.text.ColorFormatter;

import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Shows the preview items of the auction last stored on the GUI player, in an inventory with one
 * slot per item.
 */
public class PreviewMenu extends BaseMenu implements MenuRenderer {

    private final AuctionManager manager = AuctionManager.getInstance2();

    public PreviewMenu(final InventoryManager inventoryManager) {
        super(inventoryManager);
    }

    @Override
    public ConfigurationSection getConfig() {
        return ConfigUtils.getMenusConfig().getConfigurationSection("pauction.preview");
    }

    @Override
    public GuiInventory getGuiInventory() {
        return null;
    }

    @Override
    public String getTitle() {
        return this.getConfig().getString("name", "preview");
    }

    @Override
    public InventoryMenu openMenu(final Player player, final Consumer<Inventory> postOpen, final Function<String, String> title) {
        // A missing pauction.preview section, or enabled set to false, stops the open. The enabled
        // flag defaults to true.
        if (this.getConfig() == null || !this.getConfig().getBoolean("enabled", true)) {
            return null;
        }

        final APlayer aPlayer = this.manager.getAuctionPlayer(player.getUniqueId());
        final GuiPlayer guiPlayer = (GuiPlayer) aPlayer.getGUIPlayer();

        // Built asynchronously like the other menus, so this method always returns null.
        Bukkit.getScheduler().runTaskAsynchronously(this.bukkitPlugin, () -> {
            PlayerAuctionMenuEvent event = new PlayerAuctionMenuEvent(aPlayer,
                    title == null ? ColorFormatter.color(this.getConfig().getString("title", "")) :
                    title.apply(ColorFormatter.color(this.getConfig().getString("title", ""))),
                    PlayerAuctionMenuEvent.MenuType.PREVIEW);
            Bukkit.getPluginManager().callEvent(event);

            if (event.isCancelled() || this.actionLocks.isLocked(player.getUniqueId())) {
                return;
            }

            Auction auction = guiPlayer.getPlayerAuction();
            // An auction with no preview items opens nothing and sends no message.
            if (auction.getPreviewItems(true).length == 0) {
                return;
            }

            ItemStack[] items = auction.getPreviewItems(false);
            GuiInventory inv = new GuiInventory(items.length, event.getTitle(), items);
            this.manager.getMenuHandler().getRegistry().register(player.getUniqueId(),
                    this.manager.getMenuHandler().getRegistry().create(inv, t -> this.parseTitle(event.getTitle(), guiPlayer))
                            .onClose((e, g) -> {
                                // On close, the configured close actions run before the player's
                                // GUI is refreshed.
                                this.getConfig().getStringList("close-actions").forEach(cmd -> AuctionUtils.runAction(player, cmd));
                                this.refreshGui(player);
                                return false;
                            }))
                    .open(player, i -> {
                        event.postEvent();
                    });
        });
        return null;
    }
}
