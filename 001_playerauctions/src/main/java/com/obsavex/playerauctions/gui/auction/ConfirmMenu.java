/*
 * Runs the purchase screen where a player picks how many of an auction's items to buy. open builds
 * the inventory asynchronously behind a cancellable CONFIRM menu event, and seeds the GUI player's
 * amount from default-amount limited to 1 through the item count. Add and remove buttons and typed
 * input change that shared amount. updateAmountDisplay turns it into a price (unit price times
 * amount), resizes the shown stacks and redraws the buttons. Accept checks the processing flag and
 * the currency minimum, clears the ready flag, calls auction.buy, and opens the main menu, which
 * restores the flag.
 */
package com.obsavex.playerauctions.gui.auction;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.events.PlayerAuctionMenuEvent;
import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.auction.PlayerAuction;
import com.obsavex.playerauctions.gui.AuctionMenu;
import com.obsavex.playerauctions.gui.builder.menu.InventoryMenu;
import com.obsavex.playerauctions.player.GuiPlayer;
import com.obsavex.playerauctions.utils.AuctionUtils;
import com.obsavex.playerauctions.utils.ConfigUtils;
import com.obsavex.playerauctions.utils.ConfigUtils2;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class ConfirmMenu extends AuctionMenu {

    /**
     * Passes the config section to AuctionMenu and loads the entries under "items".
     */
    public ConfirmMenu(ConfigurationSection section) {
        super(section);
        loadItems("items", (String) null);
    }
    @Override
    public String getName() {
        // Falls back to "confirm" when the config has no name.
        return config.getString("name", "confirm");
    }

    @Override
    public InventoryMenu open(Player player, Consumer<Inventory> consumer, Function<String, String> titleChanger) {
        APlayer aPlayer = api.getAuctionPlayer(player.getUniqueId());
        GuiPlayer guiPlayer = (GuiPlayer) aPlayer.getGUIPlayer();
        Auction auction = guiPlayer.getPlayerAuction();
        // The event and the menu are built off the main thread, and the menu title comes from the
        // event so listeners can change it.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            PlayerAuctionMenuEvent playerAuctionMenuEvent = new PlayerAuctionMenuEvent(aPlayer, formatTitle(titleChanger == null ? title : titleChanger.apply(title), aPlayer.getGUIPlayer()), PlayerAuctionMenuEvent.MenuType.CONFIRM);
            Bukkit.getPluginManager().callEvent(playerAuctionMenuEvent);
            InventoryMenu menu = playerAuctionMenuEvent.isCancelled() ? null : super.open(player, inventory -> {
                // A missing default-amount reads as 0 and is raised to 1. Example: default-amount
                // 10 on an auction of 4 items gives 4.
                long defaultAmount = config.getInt("default-amount");
                if (guiPlayer.getAmount() == null) {
                    if (defaultAmount > auction.getItemAmount()) defaultAmount = auction.getItemAmount();
                    if (defaultAmount < 1) defaultAmount = 1;
                    guiPlayer.setAmount((double) defaultAmount);
                }
                // Fractions are dropped from the stored amount before display.
                this.updateAmountDisplay(auction, guiPlayer.getAmount().intValue(), inventory, player);

                if (consumer != null) consumer.accept(inventory);
                playerAuctionMenuEvent.postEvent();
            }, s -> playerAuctionMenuEvent.getTitle());
            if (menu == null) return;
            // Places the auctioned item in each slot-buying slot, skipping -1.
            ConfigUtils2.getSlots(config, "slot-buying").stream().filter(s -> s != -1).forEach(i -> menu.setItem(i, auction.getItem()));
            super.fillMenu(menu, guiPlayer);

            config.getStringList("open-actions").forEach(action -> AuctionUtils.runAction(player, action));
        });
        // Returns null on every path, because the menu is made later on the async task.
        return null;
    }

    @Override
    public boolean onClick(InventoryClickEvent e, InventoryMenu menu) {
        Player player = (Player) e.getWhoClicked();
        APlayer aPlayer = api.getAuctionPlayer(player.getUniqueId());
        GuiPlayer guiPlayer = (GuiPlayer) aPlayer.getGUIPlayer();
        this.runClickActions(player, e);

        ConfigurationSection section = config.getConfigurationSection("clickable-items");
        // Clicks are ignored while not ready, which stops a second purchase while one is in
        // progress.
        if (section == null || guiPlayer.notReady()) return true;

        Auction auction = guiPlayer.getPlayerAuction();

        if (ConfigUtils2.getPlayerSlots(section, "deny.slot", player).contains(e.getSlot())) {
            this.goBack(player);
            return true;
        } else if (ConfigUtils2.getPlayerSlots(section, "accept.slot", player).contains(e.getSlot())) {
            // the auction is already being processed
            if (((PlayerAuction) auction).processing) return true;
            // The total price for the chosen count is checked against the currency minimum; -1
            // means there is no minimum.
            double amount = auction.getBuyPrice(guiPlayer.getAmount().intValue());
            double minPrice = auction.getCurrency().getMinPricePurchaseAmount();
            if (minPrice != -1 && amount < minPrice) {
                AuctionUtils.sendMessage(player, ConfigUtils.getMessage(ConfigUtils.getLanguage(player),
                        "lang.errors.min-price").replace("%min%", auction.getCurrency().getCurrencyPrefix(AuctionUtils.formatPrice(minPrice))));
                return true;
            }

            // Ready is restored only by the main-menu callback given to buy.
            guiPlayer.setReady(false);
            guiPlayer.setPreviousMenu(null);
            auction.buy(aPlayer, guiPlayer.getAmount().intValue(), () -> menuManager.getMenu(MainMenu.class).openMenu(player, inventory -> guiPlayer.setReady(true)));
            return true;
        }
        // The remaining click handling runs on an async task.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {

            // A right click on a slot-buying slot opens the preview instead of changing the
            // amount.
            if (ConfigUtils2.getSlots(config, "slot-buying").contains(e.getSlot()) && e.getClick() == ClickType.RIGHT) {
                menuManager.getMenu(PreviewMenu.class).display(player);
                return;
            }

            ConfigurationSection amountSection = config.getConfigurationSection("enter");
            if (amountSection != null && ConfigUtils2.getPlayerSlots(amountSection, "item.slot", player).contains(e.getSlot()) && amountSection.getBoolean("enabled")) {
                guiPlayer.requestInput(amountSection,
                        amount -> {
                            // Unlike bidding, the typed number is not added to the current amount;
                            // it is only limited to 1 through the item count.
                            if (amount.get() > auction.getItemAmount()) amount.set(auction.getItemAmount());
                            if (amount.get() < 1) amount.set(1);
                            return true;
                        }, () -> {
                            this.resetViewer(player);
                            // After input ends, the viewer is reset and the screen shown again.
                            this.display(player);
                        });
                return;
            }

            for (String item : section.getKeys(false)) {
                if (item.startsWith("add-")) {
                    // The suffix must be an integer. Example: "add-5" gives 5.
                    int add = Integer.parseInt(item.split("add-")[1]);
                    if (ConfigUtils2.getPlayerSlots(section, item + ".slot", player).contains(e.getSlot())) {
                        long total = guiPlayer.getAmount().intValue() + add;
                        // Capped at the item count. Example: amount 3 and add-5 on 6 items give 8,
                        // lowered to 6.
                        if (total > auction.getItemAmount()) total = auction.getItemAmount();
                        guiPlayer.setAmount((double) total);
                        this.updateAmountDisplay(auction, total, e.getClickedInventory(), player);
                        player.updateInventory();
                    }
                } else if (item.startsWith("remove-")) {
                    int remove = Integer.parseInt(item.split("remove-")[1]);
                    if (ConfigUtils2.getPlayerSlots(section, item + ".slot", player).contains(e.getSlot())) {
                        int total = guiPlayer.getAmount().intValue() - remove;
                        // Never below 1.
                        if (total < 1) total = 1;
                        guiPlayer.setAmount((double) total);
                        this.updateAmountDisplay(auction, total, e.getClickedInventory(), player);
                        player.updateInventory();
                    }
                }
            }
        });
        return true;
    }

    private void updateAmountDisplay(Auction auction, long amount, Inventory inventory, Player player) {
        // Unit price times amount. Example: price 100 for 4 items and amount 3 give 25 × 3 = 75.
        double price = (auction.getPrice() / auction.getItemAmount()) * amount;
        for (int slot : ConfigUtils2.getSlots(config, "slot-buying")) {
            if (slot == -1) continue;
            ItemStack stack = inventory.getItem(slot);
            if (stack != null) {
                // Only slots already holding a stack are resized, and the size is capped at 64.
                stack.setAmount((int) Math.min(amount, 64));
            }
        }

        this.placeSectionItems(amount, auction.getItemAmount(), price, auction.getCurrency(), inventory,
                config.getConfigurationSection("clickable-items"), player);

        ConfigurationSection enterSection = config.getConfigurationSection("enter");
        // The enter section is redrawn only when present and enabled.
        if (enterSection == null || !enterSection.getBoolean("enabled")) return;
        this.placeSectionItems(amount, auction.getItemAmount(), price, auction.getCurrency(), inventory, enterSection, player);
    }

    private void placeSectionItems(long amount, long itemAmount, double price, ACurrency currency, Inventory inventory,
                                   ConfigurationSection section, Player player) {
        if (section == null) return;
        // When set, add and remove buttons that cannot act are swapped for background items.
        boolean showNeededAmountItems = config.getBoolean("show-needed-amount-items");
        section.getKeys(false).forEach(clickableKey -> {
            List<Integer> slots = ConfigUtils2.getPlayerSlots(section, clickableKey + ".slot", player);
            if (showNeededAmountItems && (clickableKey.contains("remove-") || clickableKey.contains("add-"))) {
                // Splits on '-'. Example: "add-16" gives type "add" and step 16.
                String type = clickableKey.split("-")[0];
                int amountToAdd = Integer.parseInt(clickableKey.split("-")[1]);
                // buttons that cannot change the amount show the background item instead
                if ((type.equals("remove") && amount <= 1) || (type.equals("add") && (amountToAdd > itemAmount || amount >= itemAmount))) {
                    // Each hidden button's slots, except -1, get the background item for that
                    // slot.
                    slots.stream().filter(s -> s != -1).forEach(slot -> inventory.setItem(slot, backgroundItems.getItem(slot)));
                    return;
                }
            }

            // [price] is the total for the chosen amount, and [amount] is that amount formatted.
            Function<String, String> s = s2 -> s2.replace("[price]", currency.getCurrencyPrefix(AuctionUtils.formatPrice(price)))
                    .replace("[amount]", AuctionUtils.formatAmount(amount));
            ItemStack item = ConfigUtils2.buildItem(section.getConfigurationSection(clickableKey), s, l ->
                    l.stream().map(s).collect(Collectors.toList()), true);
            // Items that fail to build and slots of -1 are skipped.
            slots.stream().filter(slot -> item != null && slot != -1).forEach(slot -> inventory.setItem(slot, item));
        });
    }
}
