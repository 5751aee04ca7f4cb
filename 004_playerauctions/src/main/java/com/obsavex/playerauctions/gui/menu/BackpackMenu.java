/*
 * Builds a paged menu that lists the items stored in a target player's backpack and gives one back
 * when it is clicked. `open` checks permission and the enabled state, then fires a
 * `PlayerAuctionMenuEvent` from an async task. The event callback builds one `MenuItem` per
 * backpack stack, creates the inventory, fills the static items and populates the page. A click
 * hands the stack to the viewer, takes it out of the target's backpack, clears the cache, resets
 * the page and reopens the menu. The `GuiPlayer` ready flag stops a second click while one is
 * still being handled.
 */
package com.obsavex.playerauctions.gui.menu;

import com.obsavex.playerauctions.api.events.AuctionEvent;
import com.obsavex.playerauctions.api.events.menu.PlayerAuctionMenuEvent;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.gui.AbstractPagedMenu;
import com.obsavex.playerauctions.gui.inventory.custom.GuiInventory;
import com.obsavex.playerauctions.gui.inventory.custom.PagedInventory.MenuItem;
import com.obsavex.playerauctions.player.GuiPlayer;
import com.obsavex.playerauctions.utils.AsyncStarter;
import com.obsavex.playerauctions.utils.ItemUtils;
import com.obsavex.playerauctions.utils.MessageUtils;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class BackpackMenu extends AbstractPagedMenu {
    public BackpackMenu(final ConfigurationSection fileSection) {
        super(fileSection);
    }

    @Override
    public String getName() {
        return this.section.getString("name", "backpack");
    }

    @Override
    public GuiInventory open(Player player, final Consumer<Inventory> inventoryConsumer, final Function<String, String> titleFunction) {
        // A denied or disabled open returns before any task is scheduled, so no event is fired.
        if (!this.hasPermission(player) || !this.isEnabled()) return null;
        final APlayer auctionPlayer = this.api.getAuctionPlayer(player.getUniqueId());
        final GuiPlayer guiPlayer = (GuiPlayer) auctionPlayer.getGUIPlayer();

        // The event and all inventory building run inside this async task, and the result reaches
        // the caller only through `inventoryConsumer`.
        this.api.getPlugin().getPluginScheduler().runTaskAsync(task -> {
            AuctionEvent.callEvent(new PlayerAuctionMenuEvent(
                    auctionPlayer, titleFunction == null ? this.menuTitle : titleFunction.apply(this.menuTitle),
                    PlayerAuctionMenuEvent.MenuType.BACKPACK), playerAuctionMenuEvent -> {
                // Cancelled events and blocked players get no inventory at all, but the ready flag
                // a claim cleared before its reopen is restored.
                if (playerAuctionMenuEvent.isCancelled() || this.blockedPlayers.isBlocked(player.getUniqueId())) {
                    guiPlayer.setReady(true);
                    return;
                }

                // Entries already supplied for this player are kept, and the backpack contents are
                // added only when none were returned.
                List<MenuItem> menuItems = getPlayerItems(player);

                // The backpack read and changed below belongs to this target player, while items
                // are given to the viewer, `auctionPlayer`.
                APlayer removePlayer = this.getTargetPlayer(guiPlayer);
                // Backpack items are only added when the list has not been filled yet.
                List<ItemStack> validItems = !menuItems.isEmpty() ? Collections.emptyList() : removePlayer.getBackpack();
                for (ItemStack itemStack : validItems) {
                    // The icon is rebuilt from "icon-lore" each time the supplier runs, while the
                    // click handler keeps the original stack so the same object can be removed
                    // from the backpack.
                    menuItems.add(new MenuItem(() -> ItemUtils.withLore(this.section.getStringList("icon-lore"), itemStack, true),
                            (event, menuItem) -> {
                                // The ready flag blocks further clicks while the item is being
                                // given. It is restored on a full inventory, when the reopen is
                                // cancelled or blocked, or once the menu has reopened.
                                if (guiPlayer.notReady()) return;
                                guiPlayer.setReady(false);
                                // The callback receives whether the viewer's inventory was full,
                                // and the backpack is left unchanged in that case.
                                MessageUtils.giveItem(auctionPlayer, itemStack, isFull -> {
                                    if (isFull) {
                                        MessageUtils.sendMessage(player, AsyncStarter.getString(AsyncStarter.getLanguage(
                                                player), "lang.errors.inventory-is-full"));
                                        guiPlayer.setReady(true);
                                        return;
                                    }
                                    // The changed list is passed back through `setBackpack` after
                                    // the stack is removed from it.
                                    removePlayer.getBackpack().remove(itemStack);
                                    removePlayer.setBackpack(removePlayer.getBackpack());
                                    this.clearCache(player);
                                    this.resetPage(player);
                                    // The menu is rebuilt from the new backpack contents, and the
                                    // ready flag is set again only once the reopen has finished.
                                    this.reopen(player, inv -> guiPlayer.setReady(true));
                                });
                            }, itemStack));
                }
                // The title is formatted from the event's title, which listeners may have changed,
                // together with the item list to show paging.
                GuiInventory inv = super.createInventory(title -> this.formatPagedTitle(playerAuctionMenuEvent.getTitle(), guiPlayer, menuItems));
                this.fillItems(player, guiPlayer, inv, "items", "clickable-items");

                // Open actions run only when this menu is not already the current one, so a reopen
                // after a claim does not run them again.
                if (!this.equals(guiPlayer.getCurrentMenu())) this.section.getStringList("open-actions").forEach(command -> MessageUtils.runAction(player, command));

                // The caller's consumer and `postEvent` run only after the page has been
                // populated.
                this.populate(player, menuItems, inv, inventory -> {
                    if (inventoryConsumer != null) inventoryConsumer.accept(inventory);
                    playerAuctionMenuEvent.postEvent();
                });
            }, true);
        });
        // The inventory is always returned as null, because it is built later in the async task.
        return null;
    }

    @Override
    public boolean onClick(InventoryClickEvent event, GuiInventory gui) {
        Player player = (Player) event.getWhoClicked();
        // The backpack item click is handled first, then the base class click result is returned.
        this.handleItemClick(this.api.lookupAuctionPlayer(player.getUniqueId(), true).getGUIPlayer(), event, this);
        return super.onClick(event, gui);
    }
}
