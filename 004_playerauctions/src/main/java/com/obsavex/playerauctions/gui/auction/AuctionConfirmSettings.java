package com.obsavex.playerauctions.gui.auction;

import com.obsavex.playerauctions.api.events.AuctionEvent;
import com.obsavex.playerauctions.api.events.menu.PlayerAuctionMenuEvent;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.gui.ClickState;
import com.obsavex.playerauctions.menu.BaseMenu;
import com.obsavex.playerauctions.menu.gui.builder.GuiMenuView;
import com.obsavex.playerauctions.utils.ItemStackUtils;
import com.obsavex.playerauctions.utils.ItemUtils;

import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * Asks the player to confirm a pending auction. The sale waits in the click state (its builder and
 * callback); accept answers the callback with true, deny with false, and both close the menu.
 */
public class AuctionConfirmSettings extends BaseMenu {

    public AuctionConfirmSettings(ConfigurationSection section) {
        super(section);
    }

    @Override
    public String getMenuName() {
        return this.section.getString("name", "auction-confirm");
    }

    @Override
    public GuiMenuView open(Player player, Consumer<Inventory> inventoryConsumer, Function<String, String> titleFunction) {
        if (!this.isEnabled() || !this.canOpen(player)) return null;
        APlayer aPlayer = this.api.getAuctionPlayer(player.getUniqueId());
        ClickState state = (ClickState) aPlayer.getGUIPlayer();

        // The view is built on an async task, so callers get the inventory through
        // inventoryConsumer rather than through this return value.
        this.api.getPlugin().getPluginScheduler().runTaskAsync(task -> AuctionEvent.callEvent(new PlayerAuctionMenuEvent(aPlayer,
                this.formatPlaceholders(titleFunction == null ? this.title : titleFunction.apply(this.title), state),
                PlayerAuctionMenuEvent.MenuType.AUCTION_CONFIRM), event -> {
            // Open actions run only when arriving from another menu.
            if (!event.isCancelled() && !this.equals(state.getCurrentMenu()))
                this.section.getStringList("open-actions").forEach(cmd -> ItemUtils.executeAction(player, cmd));
            GuiMenuView view = event.isCancelled() ? null : super.open(player, inventory -> {
                if (inventoryConsumer != null) inventoryConsumer.accept(inventory);
                event.postEvent();
            }, str -> event.getTitle());
            if (view == null) return;
            this.setItems(player, state, view, "items", "clickable-items");
        }, true));
        return null;
    }

    @Override
    public boolean handleClick(InventoryClickEvent event, GuiMenuView view) {
        Player player = (Player) event.getWhoClicked();
        ClickState state = (ClickState) this.api.getAuctionPlayer(player.getUniqueId()).getGUIPlayer();
        this.onClick(state, event, this);
        ConfigurationSection items = this.section.getConfigurationSection("clickable-items");
        if (items == null || state.notReady()) return true;

        boolean accept = ItemStackUtils.getSlotsForPlayer(items, "accept.slot", player).contains(event.getSlot());
        if (!accept && !ItemStackUtils.getSlotsForPlayer(items, "deny.slot", player).contains(event.getSlot())) return true;
        // Closing the menu resets the click state, so the callback is taken first. Opened without
        // a pending auction (from the open command), both buttons only close the menu.
        Consumer<Boolean> callback = state.getCallback();
        player.closeInventory();
        if (callback != null) callback.accept(accept);
        return true;
    }
}
