/*
 * Shows a purchase-confirmation menu for one auction, where the player picks how many items to buy
 * and then confirms the purchase. open fires a PlayerAuctionMenuEvent inside an async task, then
 * builds the inventory, sets the starting amount and draws the preview item and the buttons.
 * handleClick sends clicks to the deny, accept, enter-amount and add-/remove- buttons. Each amount
 * change goes through updateAmountItems, which fetches the balance and redraws the buttons through
 * fillSectionItems. The player's ClickState is the shared state: it holds the selected auction,
 * the chosen amount and a ready flag that accept clears before buying and sets again once the
 * purchase finishes.
 */
package com.obsavex.playerauctions.gui.auction;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.events.AuctionEvent;
import com.obsavex.playerauctions.api.events.menu.PlayerAuctionMenuEvent;
import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.auction.AuctionImpl;
import com.obsavex.playerauctions.expansion.PlaceholderExpansion;
import com.obsavex.playerauctions.menu.BaseMenu;
import com.obsavex.playerauctions.menu.gui.builder.GuiMenuView;
import com.obsavex.playerauctions.placeholder.Placeholders;
import com.obsavex.playerauctions.gui.ClickState;
import com.obsavex.playerauctions.utils.ItemStackUtils;
import com.obsavex.playerauctions.utils.ItemUtils;
import com.obsavex.playerauctions.utils.LangConfig;
import com.obsavex.playerauctions.utils.color.ColorFormatter;

import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class PurchaseConfirmMenu extends BaseMenu {
    public PurchaseConfirmMenu(ConfigurationSection finalGui) {
        super(finalGui);
    }

    @Override
    public String getMenuName() {
        return section.getString("name", "purchase-confirm");
    }

    /**
     * Reports the price of the configured check quantity and whether the player's balance covers
     * it. The result goes to the consumer from inside the currency's balance callback, not as a
     * return value. For example, with -1 and an auction of 16 items, the price checked is that of
     * all 16.
     */
    public void checkBalance(Auction auction, APlayer aPlayer, BiConsumer<Double, Boolean> consumer) {
        long minBuyAmount = section.getInt("purchase-check-amount", 1);
        // 0 falls back to a single item, -1 checks the price of the whole stack
        if (minBuyAmount == 0) minBuyAmount = 1;
        if (minBuyAmount == -1) minBuyAmount = auction.getItemAmount();
        long finalMinBuyAmount = minBuyAmount;
        auction.getCurrency().getBalance(aPlayer, auction.getInternalCurrency(), balance -> {
            double buyPrice = auction.getBuyPrice(finalMinBuyAmount, true);
            consumer.accept(buyPrice, balance >= buyPrice);
        });
    }

    @Override
    public GuiMenuView open(Player player, Consumer<Inventory> next, Function<String, String> title) {
        // The auction comes from the player's ClickState, so the caller must have selected it
        // there before opening this menu.
        APlayer aPlayer = api.getAuctionPlayer(player.getUniqueId());
        ClickState clickState = (ClickState) aPlayer.getGUIPlayer();
        Auction auction = clickState.getPlayerAuction();

        // The event and the inventory are built in an async task, which is why this method returns
        // null instead of the view.
        api.getPlugin().getPluginScheduler().runTaskAsync(task -> {
            // Without a selected auction the task stops and no menu opens.
            if (auction == null) return;
            // The title is the caller's function applied to the configured title, or the
            // configured title itself, with placeholders formatted before the event gets it.
            AuctionEvent.callEvent(new PlayerAuctionMenuEvent(aPlayer, formatPlaceholders(title == null ? this.title : title.apply(this.title), aPlayer.getGUIPlayer()), 
                    PlayerAuctionMenuEvent.MenuType.PURCHASE_CONFIRM), menu -> {
                // This is captured before super.open runs, so it describes the menu the player was
                // on when this callback started.
                boolean differentMenu = clickState.getCurrentMenu() != this;
                // Open actions run only for a non-cancelled event when the player arrives from
                // another menu, so redrawing this same menu does not run them again.
                if(!menu.isCancelled() && !this.equals(clickState.getCurrentMenu())) {
                    section.getStringList("open-actions").forEach(commands -> ItemUtils.executeAction(player, commands));
                }

                GuiMenuView view = menu.isCancelled() ? null : super.open(player, inventory -> {

                    // The default amount is clamped to the range from one item to the auction's
                    // stock. For example, default-amount 10 with 4 items gives 4, and 0 gives 1.
                    long minBuyAmount = section.getInt("default-amount");

                    // The amount is only set when the player arrives from another menu or has no
                    // amount yet; otherwise the amount chosen earlier is kept.
                    if(differentMenu || clickState.getAmount() == null) {
                        if(minBuyAmount > auction.getItemAmount()) 
                            minBuyAmount = auction.getItemAmount();
                        if(minBuyAmount < 1)
                            minBuyAmount = 1;
                        clickState.setAmount((double) minBuyAmount);
                    }
    
                    // Draws the buttons and price text for the current amount before the caller's
                    // callback and postEvent see the inventory.
                    this.updateAmountItems(auction, clickState.getAmount().intValue(), inventory, player);
    
                    if(next != null) {
                        next.accept(inventory);
                    }

                    menu.postEvent();
                }, arg -> menu.getTitle());

                // A cancelled menu event leaves no view, so nothing more is drawn.
                if(view == null) return;
                
                // Each slot-buying slot gets a clone of the auction item with the colorized
                // lore-buying lines, leaving the auction's own item unchanged; slots of -1 are
                // skipped.
                ItemStackUtils.getSlots(section, "slot-buying").stream().filter(slot -> slot != -1).forEach(slot -> {
                    ItemStack clone = auction.getItem() == null ? null : auction.getItem().clone();
                    ItemMeta meta = clone == null ? null : clone.getItemMeta();
                    ItemStackUtils.setLore(auction.replaceLore(
                            section.getStringList("lore-buying").stream().map(ColorFormatter::colorize)
                            .collect(Collectors.toList()), player), meta, true);
                    clone.setItemMeta(meta);
                    view.setItem(slot, callItemEvent(player, clone));
                });

                // Static decoration items from the "items" section are placed last.
                setItems(player, clickState, view, "items", null);
    
            }, true);
        });

        return null;
    }

    @Override
    public boolean handleClick(InventoryClickEvent event, GuiMenuView guiMenuView) {
        Player player = (Player) event.getWhoClicked();
        APlayer aPlayer = api.getAuctionPlayer(player.getUniqueId());
        ClickState clickState = (ClickState) aPlayer.getGUIPlayer();
        // onClick runs for every click, before the ready check.
        onClick(clickState, event, this);

        ConfigurationSection buttons = section.getConfigurationSection("clickable-items");
        // Clicks do nothing unless clickable-items exists and the ClickState is ready; every path
        // returns true.
        if((buttons != null && !clickState.notReady())) {
            Auction auction = clickState.getPlayerAuction();

            if(ItemStackUtils.getSlotsForPlayer(buttons, "deny.slot", player).contains(event.getSlot())) {
                openPrevious(player);
                return true;
            }

            if(ItemStackUtils.getSlotsForPlayer(buttons, "accept.slot", player).contains(event.getSlot())) {
                // While the auction is processing, a second accept click is ignored, so one
                // auction is not bought twice at once.
                if (((AuctionImpl)auction).isProcessing()) return true;

                // The total for the chosen amount must reach the currency's minimum unless that
                // minimum is -1. For example, with a minimum of 100 a price of 60 is refused with
                // the min-price message.
                double buyPriceMinItem = auction.getBuyPrice(clickState.getAmount().intValue(), true);
                double min = auction.getCurrency().getMinPricePurchaseAmount();
                if (min != -1 && buyPriceMinItem < min) {
                    ItemUtils.sendFormattedMessage(player, LangConfig.getMessage(LangConfig.getLang(player), "lang.errors.min-price"),
                            new Placeholders().addPlaceholder("%min%", auction.getCurrency().getCurrencyPrefix(
                                    auction.getInternalCurrency(), ItemUtils.formatNumber(min))));
                    return true;
                }
                
                // Clearing the ready flag blocks further clicks until the buy callback restores
                // it.
                clickState.setReady(false);
                clickState.setPendingInput(null);
                // On failure the player may be sent back to the previous menu before clicks are
                // enabled again. On success, clicks are enabled only after the main auctions menu
                // has built its inventory.
                auction.buy(aPlayer, clickState.getAmount().intValue(), success -> {
                    if(!success) {

                        if(section.getBoolean("open-previous-on-fail")) {
                            openPrevious(player);
                        }

                        clickState.setReady(true);
                        return;
                    }
                    menuManager.getMenu(PlayerAuctionsMenu.class).open(player, inventory -> {
                        clickState.setReady(true);
                    });
                });

                return true;
            }

            // The remaining buttons are handled in an async task, while this method returns at
            // once.
            api.getPlugin().getPluginScheduler().runTaskAsync(task -> {
                // Right-clicking the preview item opens the ExpiredGui menu instead.
                if(ItemStackUtils.getSlots(section, "slot-buying").contains(event.getSlot()) &&
                        event.getClick() == ClickType.RIGHT) {
                    menuManager.getMenu(ExpiredGui.class).open(player);
                    return;
                }

                ConfigurationSection enterOwn = section.getConfigurationSection("enter");
                // The typed amount is clamped and then the menu is reloaded and reopened. If this
                // is still the current menu, open keeps that amount instead of resetting it to the
                // default.
                if(enterOwn != null && ItemStackUtils.getSlotsForPlayer(enterOwn,
                        "item.slot", player).contains(event.getSlot()) &&
                        enterOwn.getBoolean("enabled")) {

                    // clamp the entered amount between one item and the auction's stock
                    clickState.requestInput(enterOwn, v -> {
                        if(v.get() > auction.getItemAmount()) {
                            v.set(auction.getItemAmount());
                        }
                        if(v.get() < 1) {
                            v.set(1d);
                        }

                        return true;
                    }, () -> {
                        this.reload(player);
                        this.open(player);
                    });
                    return;
                }

                // Add and remove buttons only work for currencies that allow the confirm amount to
                // be changed.
                if(!auction.getCurrency().supportsCustomizableConfirmAmount()) return;

                for(String key : buttons.getKeys(false)) {

                    if(key.startsWith("add-")) {

                        // A key such as "add-8" gives 8; a suffix that is not a number throws
                        // NumberFormatException.
                        int value = Integer.parseInt(key.split("add-")[1]);

                        if(ItemStackUtils.getSlotsForPlayer(buttons, key
                                + ".slot", player).contains(event.getSlot())) {
                            // Adding is capped at the stock. For example, amount 5 with add-8 and
                            // a stock of 10 gives 13, capped to 10.
                            long amount = clickState.getAmount().intValue() + value;
                            if(amount > auction.getItemAmount()) amount = auction.getItemAmount();
                            clickState.setAmount((double) amount);
                            this.updateAmountItems(auction, amount, event.getClickedInventory(), player);
                            player.updateInventory();
                        }
                    }

                    if(key.startsWith("remove-")) {

                        int value = Integer.parseInt(key.split("remove-")[1]);

                        if(ItemStackUtils.getSlotsForPlayer(buttons, key
                                + ".slot", player).contains(event.getSlot())) {
                            // Removing is floored at one. For example, amount 3 with remove-5
                            // gives -2, raised to 1.
                            int amount = clickState.getAmount().intValue() - value;
                            if(amount < 1) amount = 1;
                            clickState.setAmount((double) amount);
                            this.updateAmountItems(auction, amount, event.getClickedInventory(), player);
                            player.updateInventory();
                        }
                    }
                }
            });
            return true;
        }

        return true;
    }

    /**
     * The price is computed once for the new amount and shared by every button redrawn after the
     * balance arrives.
     */
    private void updateAmountItems(Auction auction, long amount, Inventory inventory, Player player) {
        double buyPrice = auction.getBuyPrice(amount, true);
        // The preview stack size follows the amount but is capped at 64. For example, an amount of
        // 100 shows a stack of 64.
        ItemStackUtils.getSlotsForPlayer(section, "slot-buying", player).stream().map(inventory::getItem)
                .filter(Objects::nonNull).forEach(item -> item.setAmount((int) Math.min(amount, 64)));
        auction.getCurrency().getBalance(api.getAuctionPlayer(player.getUniqueId()), auction.getInternalCurrency(), 
        balance -> {
            this.fillSectionItems(amount, auction.getItemAmount(), buyPrice, auction, inventory,
                section.getConfigurationSection("clickable-items"), player, balance);

            // The enter-amount button is redrawn only when that section is enabled.
            ConfigurationSection enterItem = section.getConfigurationSection("enter");
            if(enterItem != null && enterItem.getBoolean("enabled")) {
                this.fillSectionItems(amount, auction.getItemAmount(), buyPrice, auction, inventory,
                    enterItem, player, balance);
                return;
            }
        });
    }

    /**
     * Draws every item of one config section, replacing price, balance and amount placeholders; a
     * null section draws nothing.
     */
    private void fillSectionItems(long amount, long maxQuantity, double buyPrice, Auction auction, Inventory inventory,
                                  ConfigurationSection configurationSection, Player player, double balance) {
        if(configurationSection == null) return;

        // This flag is read from the menu's main section even when a nested section is being
        // drawn.
        boolean notStack = this.section.getBoolean("show-needed-amount-items");
        ACurrency currency = auction.getCurrency();
        String currencyType = auction.getInternalCurrency();

        configurationSection.getKeys(false).forEach(key -> {

            List<Integer> slots = ItemStackUtils.getSlotsForPlayer(configurationSection,
                    key + ".slot", player);

            if(key.contains("remove-") || key.contains("add-")) {

                // If the currency does not allow the amount to change, add and remove buttons are
                // not drawn at all.
                if(!auction.getCurrency().supportsCustomizableConfirmAmount()) {
                    return;
                }

                // Splitting "remove-4" on the dash gives the type "remove" and the value 4.
                String type = key.split("-")[0];
                int value = Integer.parseInt(key.split("-")[1]);
                // buttons that can't change the amount any further show the background item instead
                if(notStack && (type.equals("remove") && amount <= 1 ||
                        type.equals("add") && (value > maxQuantity || amount >= maxQuantity))) {
                    slots.stream().filter(slot -> slot != -1).forEach(slot -> inventory.setItem(slot,
                            callItemEvent(player, background.getItem(slot))));
                    return;
                }
            }

            PlaceholderExpansion expansion = api.getPlugin().getExpansionRegistry()
                    .getExpansion(PlaceholderExpansion.class);
            // Remaining is the balance minus the price, so it goes negative when the player cannot
            // afford the amount; the placeholder expansion is applied after the bracket tokens are
            // replaced.
            Function<String, String> placeholders = input -> expansion.setPlaceholders(player, input
                    .replace("[balance]", currency.getCurrencyPrefix(currencyType, ItemUtils.formatNumber(balance)))
                    .replace("[balance_formatted]", currency.getCurrencyPrefix(currencyType, ItemUtils.formatShortNumber(balance)))
                    .replace("[remaining_formatted]", currency.getCurrencyPrefix(currencyType, ItemUtils.formatShortNumber(balance - buyPrice)))
                    .replace("[remaining]", currency.getCurrencyPrefix(currencyType, ItemUtils.formatNumber(balance - buyPrice)))
                    .replace("[price]", currency.getCurrencyPrefix(currencyType, ItemUtils.formatNumber(buyPrice)))
                    .replace("[amount]", ItemUtils.formatNumber(amount)));

            // Lore lines go through the same placeholders and then through the auction's own lore
            // replacement.
            ItemStack item = ItemStackUtils.createItem(player,
                    configurationSection.getConfigurationSection(key),
                    placeholders, loreI -> auction.replaceLore(loreI.stream().
                    map(placeholders).collect(Collectors.toList()), player), true);

            // If the item could not be created, or a slot is -1, nothing is placed there.
            slots.stream().filter(slot -> item != null && slot != -1).forEach(slot -> inventory.setItem
                    (slot, this.callItemEvent(player, item)));
        });
    }
}
