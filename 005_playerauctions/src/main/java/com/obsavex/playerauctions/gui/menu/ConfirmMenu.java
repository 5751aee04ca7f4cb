/*
 * Drives the purchase-quantity screen, a configurable inventory where a player picks how many of
 * an auction's items to buy, then confirms or cancels. open() can store the auction and a starting
 * quantity on the GUI player, and it draws the item preview and buttons. Clicks change the stored
 * quantity and redraw the preview and labels through updateAmountItems and fillSection. Confirming
 * checks the currency's minimum price, then buys on an async task and returns the player to the
 * main menu.
 */
package com.obsavex.playerauctions.gui.menu;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.player.AGUIPlayer;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.AuctionPlugin;
import com.obsavex.playerauctions.menu.AuctionMenu;
import com.obsavex.playerauctions.utils.ConfigManager;
import com.obsavex.playerauctions.auction.SqlAuction;
import com.obsavex.playerauctions.gui.framework.inventory.MenuBuilder;
import com.obsavex.playerauctions.gui.framework.inventory.AuctionGuiHolder;
import com.obsavex.playerauctions.player.AuctionGuiPlayer;
import com.obsavex.playerauctions.hook.CommandBuilder;
import com.obsavex.playerauctions.utils.ChatUtils;
import com.obsavex.playerauctions.utils.ConfigItemUtil;
import com.obsavex.playerauctions.utils.text.ColorFormatter;
import com.obsavex.playerauctions.manager.AuctionManager;
import com.obsavex.playerauctions.manager.CommandToggles;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class ConfirmMenu extends AuctionMenu {

    public ConfirmMenu(AuctionPlugin plugin, AuctionManager auctionManager, CommandToggles commandToggles) {
        super(plugin, auctionManager, commandToggles);
        // When the menu is disabled, menu is not assigned here, and open() reports a loading error
        // whenever menu is null.
        if (!this.isActive()) return;
        this.menu = new MenuBuilder(ConfigManager.getConfirmConfig().getInt("confirm.size"),
                this.getMenuName()).onClick((clickEvent, menuBuilder) -> {
            Player player = (Player)clickEvent.getWhoClicked();
            APlayer aPlayer = auctionManager.getAuctionPlayer(player.getUniqueId());
            AGUIPlayer guiPlayer = aPlayer.getGUIPlayer();

            String slotPath = this.findSlotPath(clickEvent.getSlot(), "confirm", new String[]{"clickable-items", "items"});

            if (slotPath != null) {
                ConfigManager.getConfirmConfig().getStringList(slotPath + ".commands")
                        .forEach(s -> ChatUtils.runCommand(player, s));
                // After the generic '.commands' list, the list for the click type also runs, such
                // as '<path>.left-commands' for a left click.
                ConfigManager.getConfirmConfig().getStringList(slotPath + "." + clickEvent.getClick().name().toLowerCase() + "-commands")
                        .forEach(s -> ChatUtils.runCommand(player, s));
            }

            ConfigurationSection section = ConfigManager.getConfirmConfig().getConfigurationSection("confirm.clickable-items");
            // While the GUI player is not ready, only the configured commands run, so clicks are
            // ignored during a purchase.
            if (section == null || guiPlayer.notReady()) return true;
            Auction auction = guiPlayer.getPlayerAuction();
            // Deny is tested before accept, so a slot listed under both acts as deny.
            if (ConfigItemUtil.getSlots(section, "deny.slot").contains(clickEvent.getSlot())) {
                commandToggles.getMainMenu().open(aPlayer, guiPlayer.getCategory(), 0, false);
                return true;
            }

            if (ConfigItemUtil.getSlots(section, "accept.slot").contains(clickEvent.getSlot())) {
                if (((SqlAuction) auction).buying) return true;
                // The quantity is stored as a double and truncated to int here. A currency minimum
                // of -1 means there is no minimum.
                double prices = ((SqlAuction)auction).getBuyPrice(guiPlayer.getAmount().intValue());
                double minPrice = auction.getCurrency().getMinPriceAmount();
                if (minPrice != -1 && prices < minPrice) {
                    ChatUtils.sendMessage(player, ConfigManager.getMessage(ConfigManager.getLangConfig(), "lang.errors.min-price")
                            .replace("%min%", auction.getCurrency().getCurrencyPrefix(ChatUtils.formatNumber(minPrice))));
                    return true;
                }
                // Ready is cleared before the async buy and set again in the callback passed to
                // buy, after the main menu is reopened.
                guiPlayer.setReady(false);
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> auction.buy(aPlayer, guiPlayer.getAmount().intValue(), () -> {
                    commandToggles.getMainMenu().open(aPlayer, guiPlayer.getCategory(), 0, false);
                    guiPlayer.setReady(true);
                }));
                return true;
            }

            ConfigurationSection enter = ConfigManager.getConfirmConfig().getConfigurationSection("confirm.enter");
            if (enter != null && clickEvent.getSlot() == enter.getInt("item.slot", -1) && enter.getBoolean("enabled")) {
                ((AuctionGuiPlayer)guiPlayer).promptAmount(enter,
                        amount -> {
                    // Typed quantities are clamped and never refused. With 16 items, 40 becomes
                    // 16, and 0 or a negative number becomes 1.
                    if (amount.get() > auction.getItemAmount()) amount.set((double)auction.getItemAmount());
                    if (amount.get() <= 0.0D) amount.set(1.0D);
                    return true;
                }, () -> this.open(aPlayer, false, auction, (inventory) ->
                        this.updateAmountItems(auction, guiPlayer.getAmount().intValue(), inventory)));
                // Returning skips the add-/remove- scan. The reopen callback keeps the stored
                // auction and quantity, because newAmount is false, and redraws the buttons for
                // that quantity.
                return true;
            }

            // Steps are whole numbers taken from key names, so 'add-8' adds 8. Any add-/remove-
            // key whose suffix isn't an integer makes parseInt throw before the slot check.
            for (String key : section.getKeys(false)) {
                if (key.startsWith("add-")) {
                    int amount = Integer.parseInt(key.split("add-")[1]);
                    if (clickEvent.getSlot() != section.getInt(key + ".slot", -1)) continue;
                    int newAmount = guiPlayer.getAmount().intValue() + amount;
                    // Adding stops at the auction's item amount: 14 of 16 items plus 'add-8' gives
                    // 16.
                    if (newAmount > auction.getItemAmount()) newAmount = auction.getItemAmount();

                    guiPlayer.setAmount((double)newAmount);
                    this.updateAmountItems(auction, newAmount, clickEvent.getClickedInventory());
                    player.updateInventory();
                } else if (key.startsWith("remove-")) {
                    int amount = Integer.parseInt(key.split("remove-")[1]);
                    if (clickEvent.getSlot() != section.getInt(key + ".slot", -1)) continue;
                    int newAmount = guiPlayer.getAmount().intValue() - amount;
                    // Removing never goes below 1: 3 minus 'remove-5' gives 1.
                    if (newAmount <= 0) newAmount = 1;

                    guiPlayer.setAmount((double)newAmount);
                    this.updateAmountItems(auction, newAmount, clickEvent.getClickedInventory());
                    player.updateInventory();
                }
            }
            return true;
        }).onClose((inventoryCloseEvent, menuBuilder) -> {
            // With open-previous set, closing returns the player to the previous menu. The handler
            // returns false either way.
            boolean enabled = ConfigManager.getConfirmConfig().getBoolean("confirm.open-previous");
            if (!enabled) return false;
            this.returnToPreviousMenu((Player)inventoryCloseEvent.getPlayer());
            return false;
        });
        this.cacheItems("confirm", "items", null);
    }

    @Override
    public boolean isActive() {
        return ConfigManager.getConfirmConfig().getBoolean("confirm.enabled");
    }

    @Override
    public String getMenuName() {
        return ColorFormatter.colorize(ConfigManager.getConfirmConfig().getString("confirm.title"));
    }

    /**
     * Only when newAmount is true are the auction and quantity stored, the quantity being
     * confirm.default-amount capped at the item amount. Otherwise the stored values are kept. The
     * first draw uses the configured default either way, so callers keeping another quantity
     * redraw it through the consumer.
     */
    public void open(APlayer player, boolean newAmount, Auction auction, Consumer<Inventory> consumer) {
        Player playerAuction = player.getPlayer();
        this.wakeSleepingPlayer(playerAuction);

        if (this.menu == null) {
            ChatUtils.sendMessage(playerAuction, "&cThere was an error while loading the inventory.");
            return;
        }

        int defaultAmount = ConfigManager.getConfirmConfig().getInt("confirm.default-amount");
        if (newAmount) {
            player.getGUIPlayer().setPlayerAuction(auction);
            if (defaultAmount > auction.getItemAmount()) defaultAmount = auction.getItemAmount();
            player.getGUIPlayer().setAmount((double)defaultAmount);
        }
        AuctionGuiHolder guiHolder = this.auctionManager.getMenuManager().createHolder(this.menu, o ->
                new CommandBuilder().parse((OfflinePlayer) playerAuction, (String) o));
        // The auction item is placed in the slot-buying slots before updateAmountItems, which
        // resizes whatever stacks it finds there.
        ConfigItemUtil.getSlots(ConfigManager.getConfirmConfig().getConfigurationSection("confirm"), "slot-buying").stream()
                .filter(integer -> integer != -1).forEach(slot -> guiHolder.setItem(slot, auction.getItem()));

        this.renderPage(guiHolder, player.getGUIPlayer());
        this.updateAmountItems(auction, defaultAmount, guiHolder.getInventory());

        guiHolder.open(playerAuction, consumer);

        ConfigManager.getConfirmConfig().getStringList("confirm.open-actions")
                .forEach(s -> ChatUtils.runCommand(playerAuction, s));
    }

    private void updateAmountItems(Auction auction, int newAmount, Inventory inventory) {
        // The total is the unit price times the quantity: price 64 for 32 items at quantity 5
        // gives 10.
        double prices = auction.getPrice() / auction.getItemAmount() * newAmount;
        for (int slot : ConfigItemUtil.getSlots(ConfigManager.getConfirmConfig().getConfigurationSection("confirm"), "slot-buying")) {
            if (slot == -1) continue;
            ItemStack buyItem = inventory.getItem(slot);
            // Preview stacks show the quantity but never exceed the item's max stack size, so 100
            // on a 64-stack item shows 64.
            if (buyItem != null) buyItem.setAmount(Math.min(newAmount, buyItem.getMaxStackSize()));
        }

        this.fillSection(newAmount, auction.getItemAmount(), prices, auction
                .getCurrency(), inventory, ConfigManager.getConfirmConfig().getConfigurationSection("confirm.clickable-items"));

        ConfigurationSection section = ConfigManager.getConfirmConfig().getConfigurationSection("confirm.enter");
        if (section == null || !section.getBoolean("enabled")) return;
        this.fillSection(newAmount, auction.getItemAmount(), prices, auction.getCurrency(),
                inventory, section);
    }

    private void fillSection(int newAmount, int original, double prices,
                             ACurrency currency, Inventory inventory, ConfigurationSection section) {
        if (section == null) return;
        // original is the auction's total item amount. With show-needed-amount-items on, remove-
        // buttons are swapped out at quantity 1 or below, and add- buttons when their step exceeds
        // the quantity or the quantity has reached original. With 10 items and quantity 3, 'add-2'
        // shows and 'add-5' is swapped.
        boolean sameAmount = ConfigManager.getConfirmConfig().getBoolean("confirm.show-needed-amount-items");
        section.getKeys(false).forEach(s -> {
            List<Integer> slots = ConfigItemUtil.getSlots(section, s + ".slot");
            if (sameAmount && (s.contains("remove-") || s.contains("add-"))) {
                String[] split = s.split("-");
                // Buttons that can't be used right now show the menu's default item instead
                if ((split[0].equals("remove") && newAmount <= 1) ||
                        (split[0].equals("add") && (Integer.parseInt(s.split("-")[1]) > newAmount || newAmount >= original))) {
                    slots.stream().filter(integer -> integer != -1)
                            .forEach(integer -> inventory.setItem(integer, this.menu.getItem(integer)));
                    return;
                }
            }

            // [price] becomes the total for the quantity with the currency prefix, and [amount]
            // the quantity, in the name and in each lore line.
            Function<String, String> function = s1 -> s1.replace("[price]",
                    currency.getCurrencyPrefix(ChatUtils.formatNumber(prices)))
                    .replace("[amount]", ChatUtils.formatNumber(newAmount));
            ItemStack item = ConfigItemUtil.buildItem(section.getConfigurationSection(s), function,
                    strings -> strings.stream().map(function).collect(Collectors.toList()), true);
            // A null item or a slot of -1 is never placed.
            slots.stream().filter(integer -> item != null && integer != -1)
                    .forEach(integer -> inventory.setItem(integer, item));
        });
    }
}
