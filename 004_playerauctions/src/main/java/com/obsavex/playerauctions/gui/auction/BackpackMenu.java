/*
 * Shows the backpack of the player being viewed as clickable item buttons and lets the clicking
 * player claim each item into their own inventory. open checks that the menu can be shown, then
 * fires a menu event on the async scheduler. If the event is not cancelled and the player is not
 * locked, the callback builds one button per backpack item, creates the view, places the
 * configured items and fills the page. A claim gives the item, removes it from the backpack,
 * clears the cached list and page, and reopens the menu.
 */
package com.obsavex.playerauctions.gui.auction;

import com.obsavex.playerauctions.api.events.AuctionEvent;
import com.obsavex.playerauctions.api.events.menu.PlayerAuctionMenuEvent;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.gui.ClickState;
import com.obsavex.playerauctions.menu.AuctionMenu;
import com.obsavex.playerauctions.menu.gui.builder.GUIBuilder;
import com.obsavex.playerauctions.menu.gui.builder.GuiMenuView;
import com.obsavex.playerauctions.utils.ItemStackUtils;
import com.obsavex.playerauctions.utils.ItemUtils;
import com.obsavex.playerauctions.utils.LangConfig;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class BackpackMenu extends AuctionMenu {

    public BackpackMenu(ConfigurationSection section) {
        super(section);
    }

    @Override
    public String getMenuName() {
        return this.section.getString("name", "backpack");
    }

    @Override
    public GuiMenuView open(Player player, Consumer<Inventory> inventoryConsumer, Function<String, String> titlePlaceholders) {
        // Both this early exit and the normal path return null. The view is built later on the
        // async task, so callers receive the inventory through inventoryConsumer, not through the
        // return value.
        if (!this.canOpen(player) || !this.isEnabled()) return null;

        APlayer auctionPlayer = this.api.getAuctionPlayer(player.getUniqueId());
        ClickState state = (ClickState) auctionPlayer.getGUIPlayer();

        this.api.getPlugin().getPluginScheduler().runTaskAsync(pluginTask -> AuctionEvent.callEvent(new PlayerAuctionMenuEvent(auctionPlayer, (titlePlaceholders == null ? this.title : titlePlaceholders.apply(this.title)),
                PlayerAuctionMenuEvent.MenuType.BACKPACK), menuEvent -> {
            // Restoring ready on a cancelled event or a locked player keeps a claim that triggered
            // this reopen from leaving later clicks blocked.
            if (menuEvent.isCancelled() || this.menuLocks.isLocked(player.getUniqueId())) {
                state.setReady(true);
                return;
            }
            List listItems = this.getCachedItems(player);
            APlayer viewedPlayer = this.getViewer(state);
            // Buttons are built only when the cached list is empty; otherwise the loop runs over
            // an empty list, so a cached page does not get duplicate buttons.
            for (ItemStack backpackItem : (listItems.isEmpty()) ? viewedPlayer.getBackpack() : Collections.<ItemStack>emptyList()) {
                // Each icon-lore line has [item_amount] replaced with the formatted stack size, so
                // a 16-item stack shows its amount as formatted by ItemUtils.formatNumber(16).
                listItems.add(new GUIBuilder.ButtonItem(() -> ItemStackUtils.addLore(this.section.getStringList("icon-lore")
                        .stream()
                        .map(lore -> lore.replace("[item_amount]", ItemUtils.formatNumber(backpackItem.getAmount())))
                        .collect(Collectors.toList()), backpackItem, true), (event, item) -> {
                    // The ready flag blocks a second claim while giveItems is pending. It is
                    // restored when the inventory is full, when the reopen does not happen, or after the reopen.
                    if (state.notReady()) return;
                    state.setReady(false);
                    ItemUtils.giveItems(auctionPlayer, backpackItem, inventoryFull -> {
                        if (inventoryFull) {
                            ItemUtils.sendMessage(player, LangConfig.getMessage(LangConfig.getLang(player), "lang.errors.inventory-is-full"));
                            state.setReady(true);
                            return;
                        }
                        // The list from getBackpack is edited in place and then passed back to
                        // setBackpack, so the setter also runs for the smaller backpack.
                        viewedPlayer.getBackpack().remove(backpackItem);
                        viewedPlayer.setBackpack(viewedPlayer.getBackpack());
                        // Clearing the cache makes the reopen below rebuild the buttons from the
                        // updated backpack instead of showing the claimed item again.
                        this.clearCachedItems(player);
                        this.resetPage(player);
                        if (!this.canOpen(player) || !this.isEnabled()) {
                            state.setReady(true);
                            return;
                        }
                        this.open(player, inventory -> {
                            state.setReady(true);
                        });
                    });
                }, backpackItem));
            }

            GuiMenuView menuView = super.createView((s) -> this.formatPlaceholders(menuEvent.getTitle(), state, listItems));
            this.setItems(player, state, menuView, "items", "clickable-items");

            // open-actions run only when another menu is current, so a reopen of this menu does
            // not repeat them.
            if (!this.equals(state.getCurrentMenu()))
                this.section.getStringList("open-actions").forEach(cmd -> ItemUtils.executeAction(player, cmd));

            // postEvent runs only after the page is populated and the caller's consumer has
            // received the inventory.
            this.populate(player, listItems, menuView, inventory -> {
                if (inventoryConsumer != null) inventoryConsumer.accept(inventory);
                menuEvent.postEvent();
            });
        }, true));
        return null;
    }

    @Override
    public boolean handleClick(InventoryClickEvent event, GuiMenuView menuView) {
        Player player = (Player) event.getWhoClicked();
        // Click handling first goes through onClick with the GUI player, creating the auction
        // player if needed, before the base menu processes the click.
        super.onClick(this.api.getOrCreateAuctionPlayer(player.getUniqueId(), true).getGUIPlayer(), event, this);
        return super.handleClick(event, menuView);
    }

}
