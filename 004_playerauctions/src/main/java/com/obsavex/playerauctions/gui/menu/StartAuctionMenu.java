/*
 * Runs the menu where a player sets up a new listing: the price, sell or bid mode, currency and
 * internal currency, and the product shown in the auctioning slots. `open` checks the product in
 * an async task and fires a `PlayerAuctionMenuEvent`. On the first open for a `GuiPlayer` it sets
 * the default price, mode and currency, then draws the items. `onClick` reads and changes those
 * same `GuiPlayer` fields and redraws through `updateItems`. The accept slot hands the stored
 * values to an `AuctionCreator`. `updateSectionItems` shows only the sell or bid item that matches
 * the mode, and only the item for the selected currency.
 */
package com.obsavex.playerauctions.gui.menu;

import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.events.AuctionEvent;
import com.obsavex.playerauctions.api.events.menu.PlayerAuctionMenuEvent;
import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.auction.AuctionCreator;
import com.obsavex.playerauctions.auction.PriceCalculator;
import com.obsavex.playerauctions.expansion.PlaceholderExpansion;
import com.obsavex.playerauctions.gui.AbstractMenu;
import com.obsavex.playerauctions.gui.inventory.custom.GuiInventory;
import com.obsavex.playerauctions.player.GuiPlayer;
import com.obsavex.playerauctions.utils.AsyncStarter;
import com.obsavex.playerauctions.utils.ItemUtils;
import com.obsavex.playerauctions.utils.MessageUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class StartAuctionMenu extends AbstractMenu {
    public StartAuctionMenu(final ConfigurationSection fileSection) {
        super(fileSection);
    }

    @Override
    public String getName() {
        return this.section.getString("name", "startauction");
    }

    @Override
    public boolean isEnabled() {
        // The menu counts as enabled only while at least one of plain auctions or bidding is
        // enabled in the config.
        return super.isEnabled() && (AsyncStarter.getConfig().getBoolean("settings.auction.enabled", true) || AsyncStarter.getConfig().getBoolean("settings.bidding.enabled", true));
    }

    @Override
    public GuiInventory open(Player player, final Consumer<Inventory> inventoryConsumer, final Function<String, String> titleFunction) {
        // A denied or disabled open returns null without scheduling work.
        if (!this.isEnabled() || !this.hasPermission(player)) return null;
        final APlayer auctionPlayer = this.api.getAuctionPlayer(player.getUniqueId());
        final GuiPlayer guiPlayer = (GuiPlayer) auctionPlayer.getGUIPlayer();

        this.api.getPlugin().getPluginScheduler().runTaskAsync(task -> {
            // An invalid product only produces an error message: no event is fired and no
            // inventory is opened.
            if (this.api.getDefaultProductProvider().isInvalidProduct(guiPlayer.getProduct(), player)) {
                MessageUtils.sendMessage(player, AsyncStarter.getString(AsyncStarter.getLanguage(player),
                        "lang.errors.invalid-item"));
                return;
            }

            final PlayerAuctionMenuEvent event = new PlayerAuctionMenuEvent(
                    auctionPlayer, this.formatTitle(titleFunction == null ? this.menuTitle :
                    titleFunction.apply(this.menuTitle), auctionPlayer.getGUIPlayer()), PlayerAuctionMenuEvent.MenuType.START_AUCTION);
            AuctionEvent.callEvent(event, event1 -> {
                // Open actions are skipped for a cancelled event and for a reopen of the menu that
                // is already current.
                if (!event1.isCancelled() && !this.equals(guiPlayer.getCurrentMenu())) {
                    this.section.getStringList("open-actions").forEach(command -> MessageUtils.runAction(player, command));
                }

                // The caller's consumer and `postEvent` run when the base class delivers the
                // inventory. A cancelled event yields null and stops here.
                final GuiInventory inv = event1.isCancelled() ? null : super.open(player, inventory -> {
                    if (inventoryConsumer != null) inventoryConsumer.accept(inventory);
                    event1.postEvent();
                }, title -> event1.getTitle());
                if (inv == null) return;

                // The minimum price is derived from the product's categories and the default
                // currency, and becomes the starting amount.
                List<ACategory> categories = this.api.getDefaultProductProvider().getCategories(guiPlayer.getProduct());
                ACurrency currency = AuctionCreator.getDefaultCurrency(this.api.getExpansionRegistry().getExpansions(ACurrency.class));
                String currencyType = AuctionCreator.getDefaultInternalCurrency();
                double price = PriceCalculator.getMinimumPrice(categories, currency);
                // Bidding becomes the default only when bidding is enabled and the menu's
                // "default-type" is "bid", compared without case.
                boolean isBidding = AsyncStarter.getConfig().getBoolean("settings.bidding.enabled", true)
                        && AsyncStarter.getString(this.section, "default-type").equalsIgnoreCase("bid");

                // Fall back to bidding when plain auctions are disabled.
                if (!isBidding && !AsyncStarter.getConfig().getBoolean("settings.auction.enabled", true))
                    isBidding = true;

                // A null amount marks the first open for this player's listing. Later reopens keep
                // the values the player has already chosen.
                if (guiPlayer.getAmount() == null) {
                    guiPlayer.setBidding(isBidding);
                    guiPlayer.setAmount(price);
                    guiPlayer.setCurrency(currency);
                    guiPlayer.setInternalCurrency(currencyType);

                    // After the consumer is called with null, the amount is clamped to the
                    // category minimum and maximum. For example, with a minimum of 10 and a
                    // maximum of 500, an amount of 700 becomes 500.
                    if (inventoryConsumer != null) {
                        inventoryConsumer.accept(null);

                        if (guiPlayer.getAmount() < price) {
                            guiPlayer.setAmount(price);
                        }
                        double maxAmount = PriceCalculator.getMaximumPrice(categories, currency);
                        if (guiPlayer.getAmount() > maxAmount) {
                            guiPlayer.setAmount(maxAmount);
                        }
                    }
                }

                this.fillItems(player, guiPlayer, inv, "items", null);
                // The amount, mode and currency items are drawn from the `GuiPlayer` state, so
                // they match either the new defaults or the previous choices.
                this.updateItems(guiPlayer.getAmount(), guiPlayer.isBidding(), guiPlayer.getCurrency(), guiPlayer.getInternalCurrency(), inv.getInventory(), player);
                final ItemStack product = this.api.getDefaultProductProvider().getIcon(guiPlayer.getProduct());
                // A slot of -1 is skipped, and every remaining auctioning slot shows the product
                // icon.
                ItemUtils.getSlots(this.section, "slot-auctioning")
                        .stream().filter(integer -> integer != -1)
                        .forEach(num -> inv.setItem(num, this.prepareItem(player, product)));
            }, true);
        });

        return null;
    }

    @Override
    public boolean onClick(InventoryClickEvent event, GuiInventory gui) {
        Player player = (Player) event.getWhoClicked();
        APlayer auctionPlayer = this.api.getAuctionPlayer(player.getUniqueId());
        GuiPlayer guiPlayer = (GuiPlayer) auctionPlayer.getGUIPlayer();

        this.handleItemClick(guiPlayer, event, this);

        ConfigurationSection clickableItems = this.section.getConfigurationSection("clickable-items");
        // Only the shared click handling above runs when there is no "clickable-items" section or
        // while the player is not ready.
        if (clickableItems == null || guiPlayer.notReady()) return true;

        if (ItemUtils.getPlayerSlots(clickableItems, "accept.slot", player).contains(event.getSlot())) {
            // The quantity is the stack size of the first non-empty auctioning slot as a long, or
            // null when every such slot is empty.
            final AuctionCreator auctionCreator = new AuctionCreator(
                    guiPlayer.getAmount(), ItemUtils.getSlots(
                    this.section, "slot-auctioning")
                    .stream().filter(integer -> integer != -1)
                    .map(num -> gui.getInventory().getItem(num))
                    .filter(Objects::nonNull)
                    .map(ItemStack::getAmount)
                    .map(Integer::longValue)
                    .findFirst().orElse(null),
                    null, guiPlayer.getCurrency(), guiPlayer.getInternalCurrency(),
                    this.api.getDefaultProductProvider(), auctionPlayer);
            // The auction starts off the main thread, and closing the inventory is scheduled back
            // onto the scheduler's main task once the auction is created.
            this.api.getPlugin().getPluginScheduler().runTaskAsync(task ->
                    auctionCreator.start(player, guiPlayer.isBidding(),
                            auction -> this.api.getPlugin().getPluginScheduler().runTask(player::closeInventory)));
            return true;
        }

        if (ItemUtils.getPlayerSlots(clickableItems, "sell.slot", player).contains(event.getSlot()) ||
                ItemUtils.getPlayerSlots(clickableItems, "bid.slot", player).contains(event.getSlot())) {
            // With both modes enabled, this toggles the mode: bidding becomes selling and selling
            // becomes bidding. With plain auctions disabled it always stays bidding. With only
            // bidding disabled it always becomes selling.
            guiPlayer.setBidding(!AsyncStarter.getConfig().getBoolean("settings.auction.enabled", true)
                    || (AsyncStarter.getConfig().getBoolean("settings.bidding.enabled", true) && !guiPlayer.isBidding()));
            this.updateItems(guiPlayer.getAmount(), guiPlayer.isBidding(), guiPlayer.getCurrency(), guiPlayer.getInternalCurrency(), event.getClickedInventory(), player);
            return true;
        }

        if (ItemUtils.getPlayerSlots(clickableItems, "deny.slot", player).contains(event.getSlot())) {
            player.closeInventory();
            return true;
        }

        if (ItemUtils.getPlayerSlots(clickableItems, "currency.slot", player).contains(event.getSlot())) {
            // Cycle through internal currencies first, then move on to the next currency.
            if (this.getNextInternalCurrency(guiPlayer.getCurrency(), guiPlayer.getInternalCurrency()) == null) {
                // The next currency wraps from the last registered currency back to the first. For
                // example, internal currencies x and y of a currency A go x, then y, then on to
                // the next currency.
                guiPlayer.setCurrency(this.getNextCurrency(guiPlayer.getCurrency()));
                // The new currency starts at its first internal currency; a currency with no
                // internal currencies gives null.
                guiPlayer.setInternalCurrency(this.getNextInternalCurrency(guiPlayer.getCurrency(), null));
            } else {
                guiPlayer.setInternalCurrency(this.getNextInternalCurrency(guiPlayer.getCurrency(), guiPlayer.getInternalCurrency()));
            }
            this.updateItems(guiPlayer.getAmount(), guiPlayer.isBidding(), guiPlayer.getCurrency(), guiPlayer.getInternalCurrency(), event.getClickedInventory(), player);
            return true;
        }

        ConfigurationSection clickableSection = this.section.getConfigurationSection("enter");
        if (clickableSection != null && ItemUtils.getPlayerSlots(clickableSection, "item.slot", player).contains(event.getSlot()) &&
                clickableSection.getBoolean("enabled")) {
            List<ACategory> categories = this.api.getDefaultProductProvider().getCategories(guiPlayer.getProduct());
            // The bounds are recomputed for the currently selected currency, so they can differ
            // from the defaults set when the menu opened.
            double minimumAmount = PriceCalculator.getMinimumPrice(categories, guiPlayer.getCurrency());
            double maximumAmount = PriceCalculator.getMaximumPrice(categories, guiPlayer.getCurrency());

            guiPlayer.requestInput(clickableSection, yeet -> {
                // The maximum is applied before the minimum, so if the minimum is above the
                // maximum, the value ends at the minimum.
                if (yeet.get() > maximumAmount) yeet.set(maximumAmount);
                if (yeet.get() < minimumAmount) yeet.set(minimumAmount);
                // The entered value is rounded to a whole number unless the config allows decimal
                // auctions and the currency supports decimals.
                if (!AsyncStarter.getConfig().getBoolean("settings.auction.allow-decimals-auction") ||
                        !guiPlayer.getCurrency().hasDecimalSupport())
                    yeet.set(Double.parseDouble(new DecimalFormat("#").format(yeet)));
                return true;
            }, () -> this.reopen(player, inv -> {
                if (inv == null) return;
                this.updateItems(guiPlayer.getAmount(), guiPlayer.isBidding(), guiPlayer.getCurrency(), guiPlayer.getInternalCurrency(), inv, player);
            }));

            return true;
        }

        ConfigurationSection clickableSection2 = this.section.getConfigurationSection("enter-2");
        if (clickableSection2 != null && ItemUtils.getPlayerSlots(clickableSection2, "item.slot", player).contains(event.getSlot()) &&
                clickableSection2.getBoolean("enabled")) {
            // The entered number is used as a product id, and the product it sets up replaces the
            // player's current product.
            guiPlayer.requestInput(clickableSection2, id -> {
                guiPlayer.setProduct(this.api.getDefaultProductProvider().setupProduct(id.longValue(), player));
                return false;
            }, () -> this.reopen(player, inv -> {
                if (inv == null) return;
                final ItemStack product = this.api.getDefaultProductProvider().getIcon(guiPlayer.getProduct());
                ItemUtils.getSlots(this.section, "slot-auctioning").stream()
                        .filter(integer -> integer != -1)
                        .forEach(num -> inv.setItem(num, this.prepareItem(player, product)));
            }));
            return true;
        }

        // These bounds clamp the add and remove buttons below. An add only caps at the maximum,
        // and a remove only floors at the minimum.
        List<ACategory> categories = this.api.getDefaultProductProvider().getCategories(guiPlayer.getProduct());
        double minimumAmount = PriceCalculator.getMinimumPrice(categories, guiPlayer.getCurrency());
        double maximumAmount = PriceCalculator.getMaximumPrice(categories, guiPlayer.getCurrency());

        // Keys such as "add-1-5" or "remove-10" change the amount by the value in the key ("-" stands for ".").
        for (String clickableItem : clickableItems.getKeys(false)) {
            if (clickableItem.startsWith("add-")) {
                // For example, "add-1-5" splits to "1-5" and parses as 1.5.
                double extraAmount = Double.parseDouble(clickableItem.split("add-")[1]
                        .replace("-", "."));
                if (ItemUtils.getPlayerSlots(clickableItems, clickableItem + ".slot", player).contains(event.getSlot())) {
                    double amount = guiPlayer.getAmount() + extraAmount;
                    // For example, with an amount of 9.5 and a maximum of 10, the "add-1" button
                    // gives 10.5, which is capped to 10.
                    if (amount > maximumAmount) amount = maximumAmount;
                    guiPlayer.setAmount(amount);
                    this.updateItems(guiPlayer.getAmount(), guiPlayer.isBidding(), guiPlayer.getCurrency(),
                            guiPlayer.getInternalCurrency(), event.getClickedInventory(), player);
                    player.updateInventory();
                }
            } else if (clickableItem.startsWith("remove-")) {
                double extraAmount = Double.parseDouble(clickableItem.split("remove-")[1
                        ].replace("-", "."));
                if (ItemUtils.getPlayerSlots(clickableItems, clickableItem + ".slot", player).contains(event.getSlot())) {
                    // The loop does not stop at the first match, so every add or remove key bound
                    // to the clicked slot is applied in key order.
                    double amount = guiPlayer.getAmount() - extraAmount;
                    if (amount < minimumAmount) amount = minimumAmount;
                    guiPlayer.setAmount(amount);
                    this.updateItems(guiPlayer.getAmount(), guiPlayer.isBidding(), guiPlayer.getCurrency(),
                            guiPlayer.getInternalCurrency(), event.getClickedInventory(), player);
                    player.updateInventory();
                }
            }
        }

        // Every click that reaches this point returns true, whether or not a button matched.
        return true;
    }

    /**
     * Redraws the "clickable-items" section, and the "enter" section only when it exists and is
     * enabled.
     */
    private void updateItems(double money, boolean isBidding, ACurrency defaultProvider, String defaultInternal, Inventory inventory, Player player) {
        this.updateSectionItems(money, isBidding, defaultProvider, defaultInternal, inventory,
                this.section.getConfigurationSection("clickable-items"), player);

        ConfigurationSection enterSection = this.section.getConfigurationSection("enter");
        if (enterSection == null || !enterSection.getBoolean("enabled")) return;

        this.updateSectionItems(money, isBidding, defaultProvider, defaultInternal, inventory,
                enterSection, player);
    }

    /**
     * Rebuilds each configured item with the price placeholders filled in and places it in its
     * slots, skipping slot -1 and any item that fails to build.
     */
    private void updateSectionItems(double money, boolean isBidding, ACurrency defaultProvider, String defaultInternal,
                                    Inventory inventory, ConfigurationSection clickableItems, Player player) {
        if (clickableItems == null) return;

        List<String> keys = new ArrayList<>(clickableItems.getKeys(false));

        // For example, a currency named "coins" with internal currency "gold" looks for the key
        // "currency-coins-gold". A null or blank internal currency gives "currency-coins".
        final String contains = "currency-" + defaultProvider.getName() +
                (defaultInternal == null || defaultInternal.trim().isEmpty() ? "" : "-" + defaultInternal);
        final boolean containsCurrency = keys.contains(contains);

        APlayer auctionPlayer = this.api.getAuctionPlayer(player.getUniqueId());

        keys.forEach(key -> {
            // Only the mode button for the current mode is drawn: "bid" while bidding and "sell"
            // otherwise.
            if ((key.equals("sell") && isBidding) || (key.equals("bid") && !isBidding)) return;

            // When a section exists for the selected currency, only that currency item is shown.
            if (key.contains("currency") && containsCurrency && !key.equalsIgnoreCase(contains)) return;

            PlaceholderExpansion placeholder = this.api.getPlugin().getExpansionRegistry().getExpansion(PlaceholderExpansion.class);
            // [cost] is the player's sell price for the amount, [price] is the raw amount, and
            // both use the currency prefix. [currency] is the currency name, and the text then
            // goes through the placeholder expansion.
            Function<String, String> function = s -> placeholder.replacePlaceholders(player, s.replace("[cost]",
                    defaultProvider.getCurrencyPrefix(defaultInternal, MessageUtils.formatNumber(
                            auctionPlayer.getSellPrice(money)))).replace("[price]", defaultProvider.getCurrencyPrefix(
                    defaultInternal, MessageUtils.formatNumber(money))).replace("[currency]", defaultProvider.getCurrencyName()));
            ItemStack itemStack = ItemUtils.buildItem(player, clickableItems.getConfigurationSection(key),
                    function, lore -> lore.stream().map(function).collect(Collectors.toList()), true);
            // Items are placed over the existing slots without clearing any that are hidden. The
            // item for the mode that is not drawn stays in place unless another item replaces it.
            ItemUtils.getPlayerSlots(clickableItems, key + ".slot", player).stream()
                    .filter(integer -> itemStack != null && integer != -1)
                    .forEach(num -> {
                        inventory.setItem(num, this.prepareItem(player, itemStack));
                    });
        });
    }

    /**
     * Returns the currency after the given one in registry order, wrapping to the first.
     */
    public ACurrency getNextCurrency(final ACurrency currencyProvider) {
        List<ACurrency> list = this.api.getExpansionRegistry().getExpansions(ACurrency.class);
        // A currency not in the registry has index -1, so the first registered currency is
        // returned.
        if (list.indexOf(currencyProvider) + 1 == list.size()) return list.get(0);
        return list.get(list.indexOf(currencyProvider) + 1);
    }

    /**
     * Returns the internal currency after the given one, the first one for null, or null when the
     * currency has none or the given one is last.
     */
    public String getNextInternalCurrency(final ACurrency currencyProvider, final String internal) {
        if (currencyProvider.getInternalCurrencies().isEmpty()) return null;
        List<String> internalTypes = currencyProvider.getInternalCurrencies();
        if (internal == null) return internalTypes.get(0);
        // An internal currency not in the list has index -1, so the first entry is returned.
        if (internalTypes.indexOf(internal) + 1 == internalTypes.size()) return null;
        return internalTypes.get(internalTypes.indexOf(internal) + 1);
    }
}
