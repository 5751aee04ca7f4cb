/*
 * Shows a read-only preview of the items held by the auction stored on the player's click state,
 * in an inventory sized to fit them. open checks the pauction.preview section, then fires a
 * PREVIEW menu event on an async task and builds and opens the view inside the event's callback.
 * Every click is cancelled. Closing runs the configured close actions and returns the player to
 * the previous menu. The auction must be set on the click state before open is called.
 */
package com.obsavex.playerauctions.gui.auction;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.events.AuctionEvent;
import com.obsavex.playerauctions.api.events.menu.PlayerAuctionMenuEvent;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.core.AuctionPlugin;
import com.obsavex.playerauctions.gui.ClickState;
import com.obsavex.playerauctions.internal.menu.view.GuiMenu;
import com.obsavex.playerauctions.menu.AuctionMenu2;
import com.obsavex.playerauctions.menu.InventoryTracker;
import com.obsavex.playerauctions.menu.gui.builder.GuiMenuView;
import com.obsavex.playerauctions.utils.ItemUtils;
import com.obsavex.playerauctions.utils.LangConfig;
import com.obsavex.playerauctions.utils.color.ColorFormatter;

import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class ExpiredGui extends GuiMenu implements AuctionMenu2 {

    private final AuctionPlugin api = AuctionPlugin.getImplementation();

    public ExpiredGui(final InventoryTracker tracker) {
        // Size and title are taken per auction when the preview opens.
        super(1, "", tracker);
    }

    @Override
    public ConfigurationSection getConfig() {
        // The section can be missing, and getConfig then returns null; isEnabled checks for that
        // before open reads from it.
        return LangConfig.getPauction().getConfigurationSection("pauction.preview");
    }

    @Override
    public boolean isPaginated() {
        return false;
    }

    @Override
    public String getMenuName() {
        return this.getConfig().getString("name", "preview");
    }

    /**
     * A missing pauction.preview section, or enabled set to false, disables the preview. The
     * enabled flag defaults to true.
     */
    @Override
    public boolean isEnabled() {
        return this.getConfig() != null && this.getConfig().getBoolean("enabled", true);
    }

    @Override
    public GuiMenuView open(final Player player, final Consumer<Inventory> postOpen, final Function<String, String> title) {
        if (!this.isEnabled()) {
            return null;
        }

        final APlayer aPlayer = this.api.getAuctionPlayer(player.getUniqueId());
        // The GUI player must be a ClickState; any other type makes this cast throw before a task
        // is scheduled.
        final ClickState guiPlayer = (ClickState) aPlayer.getGUIPlayer();

        this.api.getPlugin().getPluginScheduler().runTaskAsync(task -> {
            // The configured title is colorized first, so a title function given by the caller
            // receives the colored text and can rewrite it; without a function the colored title
            // is used as is.
            String menuTitle = ColorFormatter.colorize(this.getConfig().getString("title", ""));
            AuctionEvent.callEvent(new PlayerAuctionMenuEvent(aPlayer, title == null ? menuTitle : title.apply(menuTitle),
                    PlayerAuctionMenuEvent.MenuType.PREVIEW), event -> {
                // A cancelled event or a locked player ends the callback with nothing opened.
                if (event.isCancelled() || this.menuLocks.isLocked(player.getUniqueId())) {
                    return;
                }

                // RecentGui sets this auction with setPlayerAuction right before it opens this
                // menu on a right click.
                Auction auction = guiPlayer.getPlayerAuction();
                if (auction.getPreviewItems(true).length == 0) {
                    return;
                }

                ItemStack[] items = auction.getPreviewItems(false);
                // Inventories come in whole rows, so the slots are rounded up to them: 5 items
                // give one row of 9.
                GuiMenuView view = this.provider.createGui((items.length + 8) / 9 * 9,
                        this.formatPlaceholders(event.getTitle(), guiPlayer), this)
                        .setClickHandler(this::handleClick).setCloseHandler(this::handleClose);
                view.getInventory().setContents(items);
                // The caller's postOpen runs on the opened inventory first, then the event's post
                // step.
                view.open(player, inventory -> {
                    if (postOpen != null) postOpen.accept(inventory);
                    event.postEvent();
                });
            }, true);
        });
        // The view is created later, inside the event callback, so there is no view to return here
        // and null is returned in every case.
        return null;
    }

    /**
     * Every click is cancelled, so the preview items stay in the menu.
     */
    @Override
    public boolean handleClick(InventoryClickEvent event, GuiMenuView view) {
        return true;
    }

    /**
     * On close, the configured close actions run before the player's previous menu is shown
     * again.
     */
    @Override
    public boolean handleClose(InventoryCloseEvent event, GuiMenuView view) {
        Player player = (Player) event.getPlayer();
        this.getConfig().getStringList("close-actions").forEach(cmd -> ItemUtils.executeAction(player, cmd));
        this.openPrevious(player);
        // False leaves the preview closed, and openPrevious decides what the player sees next.
        return false;
    }
}
