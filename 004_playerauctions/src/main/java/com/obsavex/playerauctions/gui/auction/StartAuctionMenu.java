/*
 * Lets a player set up a listing for a product: the price, sell or bid mode, currency and product
 * amount. open validates the product, fires a menu event asynchronously and opens the base view.
 * On the first open it also sets the starting state in ClickState, then draws the product icon and
 * the buttons that depend on the player's balance. handleClick maps configured slots to actions:
 * accept, mode toggle, deny, currency cycle, typed price or amount entry, and add-/remove- price
 * steps. Each action that changes a value redraws through updateBalanceItems. ClickState carries
 * the in-progress values between opens and clicks.
 */
package com.obsavex.playerauctions.gui.auction;

import com.obsavex.playerauctions.api.auction.product.AProduct;
import com.obsavex.playerauctions.api.events.AuctionEvent;
import com.obsavex.playerauctions.api.events.menu.PlayerAuctionMenuEvent;
import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.auction.AuctionBuilder;
import com.obsavex.playerauctions.auction.ConfiguredCategory;
import com.obsavex.playerauctions.gui.ClickState;
import com.obsavex.playerauctions.menu.BaseMenu;
import com.obsavex.playerauctions.menu.gui.builder.GuiMenuView;
import com.obsavex.playerauctions.expansion.PlaceholderExpansion;
import com.obsavex.playerauctions.utils.ItemStackUtils;
import com.obsavex.playerauctions.utils.ItemUtils;
import com.obsavex.playerauctions.utils.LangConfig;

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

public class StartAuctionMenu extends BaseMenu {

    public StartAuctionMenu(ConfigurationSection section) {
        super(section);
    }

    @Override
    public String getMenuName() {
        return this.section.getString("name", "startauction");
    }

    @Override
    public boolean isEnabled() {
        // The menu also requires at least one of the selling and bidding settings to be on, and
        // each defaults to true when missing.
        return super.isEnabled()
                && (LangConfig.getConfig().getBoolean("settings.auction.enabled", true) ||
                LangConfig.getConfig().getBoolean("settings.bidding.enabled", true));
    }

    @Override
    public GuiMenuView open(Player player, Consumer<Inventory> inventoryConsumer, Function<String, String> titlePlaceholders) {
        if (!this.isEnabled() || !this.canOpen(player)) return null;
        APlayer auctionPlayer = this.api.getAuctionPlayer(player.getUniqueId());
        ClickState state = (ClickState) auctionPlayer.getGUIPlayer();

        this.api.getPlugin().getPluginScheduler().runTaskAsync(pluginTask -> {
            // When the product is invalid, the player only gets the invalid-item message and no
            // menu is opened.
            if (this.api.getDefaultProductProvider()
                    .isInvalidProduct(state.getProduct(), player)) {
                ItemUtils.sendMessage(player, LangConfig.getMessage(LangConfig.getLang(player), "lang.errors.invalid-item"));
                return;
            }

            // Title placeholders are applied before the event is fired, so listeners see the
            // resolved title, and the view is then opened with menuEvent.getTitle().
            AuctionEvent.callEvent(new PlayerAuctionMenuEvent(auctionPlayer, this.formatPlaceholders(titlePlaceholders == null ? this.title : titlePlaceholders.apply(this.title),
                    auctionPlayer.getGUIPlayer()), PlayerAuctionMenuEvent.MenuType.START_AUCTION), menuEvent -> {
                if (!menuEvent.isCancelled() && !this.equals(state.getCurrentMenu()))
                    this.section.getStringList("open-actions").forEach(cmd -> ItemUtils.executeAction(player, cmd));

                // A cancelled event yields a null view, and the return on the next line skips all
                // state setup and drawing.
                GuiMenuView menuView = menuEvent.isCancelled() ? null :
                        super.open(player, inventory -> {
                            if (inventoryConsumer != null) inventoryConsumer.accept(inventory);

                            menuEvent.postEvent();
                        }, str -> menuEvent.getTitle());
                if (menuView == null) return;

                // The minimum and maximum prices come from the product's categories in the default
                // currency, so the starting price is the category minimum.
                List categories = this.api.getDefaultProductProvider().getCategories(state.getProduct());

                ACurrency currency = AuctionBuilder.getDefaultCurrency(this.api.getExpansionRegistry()
                        .getExpansions(ACurrency.class));
                String internalCurrency = AuctionBuilder.getDefaultInternalCurrency();

                double initialAmount = ConfiguredCategory.getMinPrice(categories, currency);
                // Mode selection: bidding needs the bidding setting on and default-type equal to
                // "bid" (any case). When selling is disabled, bidding is forced, so default-type
                // "sell" with auctions off still opens in bid mode. Both settings off cannot reach
                // this line because isEnabled fails first.
                boolean isBidding = LangConfig.getConfig().getBoolean("settings.bidding.enabled", true) &&
                        LangConfig.getMessage(this.section, "default-type").equalsIgnoreCase("bid");
                if (!isBidding && !LangConfig.getConfig().getBoolean("settings.auction.enabled", true))
                    isBidding = true;

                // A null amount marks a fresh setup. Later opens, such as the reopen after typed
                // input, keep the player's current values.
                if (state.getAmount() == null) {
                    state.setBidding(isBidding);
                    state.setAmount(initialAmount);
                    state.setCurrency(currency);
                    state.setInternalCurrency(internalCurrency);

                    // The consumer is called with null before the inventory exists. The consumers
                    // passed from handleClick return at once on null. The resulting amount is then
                    // clamped into the category range, so with min 10 and max 1000 an amount of 5
                    // becomes 10 and 1500 becomes 1000.
                    if (inventoryConsumer != null) {
                        inventoryConsumer.accept(null);
                        if (state.getAmount() < initialAmount)
                            state.setAmount(initialAmount);

                        double max = ConfiguredCategory.getMaxPrice(categories, currency);
                        if (state.getAmount() > max) state.setAmount(max);
                    }
                }

                ItemStack icon = this.api.getDefaultProductProvider().getIcon(state.getProduct());
                // Slot -1 is filtered out, and every other configured auctioning slot gets the
                // product icon.
                ItemStackUtils.getSlots(this.section, "slot-auctioning").stream().filter(slot -> slot != -1).forEach(slot -> menuView.setItem(slot, callItemEvent(player, icon)));
                this.setItems(player, state, menuView, "items", null);
                this.updateBalanceItems(state.getProduct(), state.getAmount(), state.isBidding(), state.getCurrency(),
                        state.getInternalCurrency(), menuView.getInventory(), player);
            }, true);
        });
        return null;
    }

    @Override
    public boolean handleClick(InventoryClickEvent event, GuiMenuView menuView) {
        Player player = (Player) event.getWhoClicked();
        APlayer auctionPlayer = this.api.getAuctionPlayer(player.getUniqueId());
        ClickState state = (ClickState) auctionPlayer.getGUIPlayer();
        super.onClick(state, event, this);

        ConfigurationSection innerSection = this.section.getConfigurationSection("clickable-items");
        // Without a clickable-items section, or while the state is not ready, the click is
        // consumed with no action.
        if (innerSection == null || state.notReady()) return true;

        if (ItemStackUtils.getSlotsForPlayer(innerSection, "accept.slot", player).contains(event.getSlot())) {
            // The quantity comes from the first filled auctioning slot; the null default means an
            // empty slot passes null. create runs off the main task, and its completion callback
            // schedules closeInventory back through runTask.
            AuctionBuilder auctionBuilder = new AuctionBuilder(state.getAmount(), this.getAuctioningAmount(menuView.getInventory(), null),
                    null, state.getCurrency(), state.getInternalCurrency(), this.api.getDefaultProductProvider(), auctionPlayer);
            this.api.getPlugin().getPluginScheduler().runTaskAsync(
                    task -> auctionBuilder.create(player, state.isBidding(),
                            done -> this.api.getPlugin().getPluginScheduler().runTask(player::closeInventory)));
            return true;
        }
            
        if (ItemStackUtils.getSlotsForPlayer(innerSection, "sell.slot", player).contains(event.getSlot()) || 
                ItemStackUtils.getSlotsForPlayer(innerSection, "bid.slot", player).contains(event.getSlot())) {
            // Toggle rule: when selling is disabled the mode is always bid. Otherwise it becomes
            // bid only if bidding is enabled and the current mode is sell. With both enabled, bid
            // flips to sell and sell flips to bid. With bidding disabled, it stays on sell.
            boolean newIsBidding = !LangConfig.getConfig().getBoolean("settings.auction.enabled", true) ||
                    (
                            LangConfig.getConfig().getBoolean("settings.bidding.enabled", true) &&
                                    !state.isBidding()
                    );
            state.setBidding(newIsBidding);
            this.updateBalanceItems(state.getProduct(), state.getAmount(), state.isBidding(), state.getCurrency(),
                    state.getInternalCurrency(), event.getClickedInventory(), player);
            return true;
        }

        if (ItemStackUtils.getSlotsForPlayer(innerSection, "deny.slot", player).contains(event.getSlot())) {
            player.closeInventory();
            return true;
        }

        if (ItemStackUtils.getSlotsForPlayer(innerSection, "currency.slot", player).contains(event.getSlot())) {
            // The currency changes only when getNextInternalCurrency returns null for the current
            // pair, meaning the current currency has no further internal currency; otherwise the
            // next internal currency of the same currency is selected.
            String nextInternalCurrency = this.getNextInternalCurrency(state.getCurrency(), state.getInternalCurrency());
            // Example: with internal currencies [x, y] and y selected, null comes back, so the
            // next registered currency is chosen with its first internal currency, or null if it
            // has none.
            if (nextInternalCurrency == null) {
                state.setCurrency(this.getNextCurrency(state.getCurrency()));
                state.setInternalCurrency(this.getNextInternalCurrency(state.getCurrency(), null));
            } else state.setInternalCurrency(nextInternalCurrency);
            this.updateBalanceItems(state.getProduct(), state.getAmount(), state.isBidding(), state.getCurrency(),
                    state.getInternalCurrency(), event.getClickedInventory(), player);
            return true;
        }

        ConfigurationSection enterSection = this.section.getConfigurationSection("enter");
        if (enterSection != null &&
                ItemStackUtils.getSlotsForPlayer(enterSection, "item.slot", player).contains(event.getSlot()) &&
                enterSection.getBoolean("enabled")) {
            // The price limits are read now for the currency selected at click time and reused by
            // the input callback below.
            List categories = this.api.getDefaultProductProvider().getCategories(state.getProduct());

            double min = ConfiguredCategory.getMinPrice(categories, state.getCurrency());
            double max = ConfiguredCategory.getMaxPrice(categories, state.getCurrency());
            // Typed prices are clamped to the category range, so max 500 turns 750.6 into 500.
            // When decimals are off or the currency lacks decimal support, the value is rounded by
            // DecimalFormat("#"), whose default HALF_EVEN mode turns 12.6 into 13 and 12.5 into
            // 12.
            state.requestInput(enterSection, inputNumber -> {
                if (inputNumber.get() > max) inputNumber.set(max);
                if (inputNumber.get() < min) inputNumber.set(min);
                if (!LangConfig.getConfig().getBoolean("settings.auction.allow-decimals-auction") || !state.getCurrency().hasDecimalSupport())
                    inputNumber.set(Double.parseDouble(new DecimalFormat("#").format(inputNumber.get())));
                return true;
            }, () -> this.open(player, inventory -> {
                if (inventory == null) return;

                this.updateBalanceItems(state.getProduct(), state.getAmount(), state.isBidding(), state.getCurrency(),
                        state.getInternalCurrency(), inventory, player);
            }));
            return true;
        }

        ConfigurationSection enter2Section = this.section.getConfigurationSection("enter-2");
        if (enter2Section != null &&
                ItemStackUtils.getSlotsForPlayer(enter2Section, "item.slot", player).contains(event.getSlot()) &&
                enter2Section.getBoolean("enabled")) {
            // The typed number is truncated to a long and used to set up a new product for the
            // player, which replaces the product in the state.
            state.requestInput(enter2Section, amount -> {
                state.setProduct(this.api.getDefaultProductProvider()
                        .setupProduct(amount.longValue(), player));
                return false;
            }, () -> this.open(player, inventory -> {
                if (inventory == null) return;

                // After the product changes, the reopen puts the new product's icon into each
                // auctioning slot.
                ItemStack icon = this.api.getDefaultProductProvider().getIcon(state.getProduct());
                ItemStackUtils.getSlots(this.section, "slot-auctioning").stream().filter(slot -> slot != -1).forEach(slot -> inventory.setItem(slot, callItemEvent(player, icon)));
            }));
            return true;
        }

        List categories = this.api.getDefaultProductProvider().getCategories(state.getProduct());
        double min = ConfiguredCategory.getMinPrice(categories, state.getCurrency());
        double max = ConfiguredCategory.getMaxPrice(categories, state.getCurrency());
        // Keys like "add-1-5" / "remove-10" encode the step, with '-' standing for the decimal point
        for (String section : innerSection.getKeys(false)) {
            if (section.startsWith("add-")) {
                // "add-1-5" splits to "1-5" and becomes 1.5. The step is parsed before the slot
                // check, so every add- key must end in a number.
                double toAdd = Double.parseDouble(section.split("add-")[1].replace("-", "."));
                if (!ItemStackUtils.getSlotsForPlayer(innerSection, section + ".slot", player).contains(event.getSlot()))
                    continue;
                // Increases are capped at the category maximum, so amount 995 with max 1000 and
                // add-10 becomes 1000.
                double add = state.getAmount() + toAdd;
                if (add > max) add = max;
                state.setAmount(add);
                this.updateBalanceItems(state.getProduct(), state.getAmount(), state.isBidding(),
                        state.getCurrency(), state.getInternalCurrency(), event.getClickedInventory(), player);
                player.updateInventory();
                // The loop continues rather than stopping, so if two step keys share a slot, both
                // steps apply in key order.
                continue;
            }
            if (section.startsWith("remove-")) {
                double toRemove = Double.parseDouble(section.split("remove-")[1].replace("-", "."));
                if (!ItemStackUtils.getSlotsForPlayer(innerSection, section + ".slot", player).contains(event.getSlot()))
                    continue;
                // Decreases are floored at the category minimum, so amount 15 with min 10 and
                // remove-10 becomes 10.
                double remove = state.getAmount() - toRemove;
                if (remove < min) remove = min;
                state.setAmount(remove);
                this.updateBalanceItems(state.getProduct(), state.getAmount(), state.isBidding(),
                        state.getCurrency(), state.getInternalCurrency(), event.getClickedInventory(), player);
                player.updateInventory();
                continue;
            }
        }

        return true;
    }

    private void updateBalanceItems(AProduct<?> product, double amount, boolean isBidding,
                                    ACurrency currency, String internalCurrency, Inventory inv, Player player) {
        APlayer apiPlayer = this.api.getAuctionPlayer(player.getUniqueId());
        // The balance arrives through a callback, and both the clickable-items and enter sections
        // are drawn from that same balance value.
        currency.getBalance(apiPlayer, internalCurrency, balance -> {
            ConfigurationSection innerSection = this.section.getConfigurationSection("clickable-items");
            this.fillSectionItems(product, amount, isBidding, currency, internalCurrency,
                    inv, innerSection, player, balance);

            ConfigurationSection enterSection = this.section.getConfigurationSection("enter");
            if (enterSection == null || !enterSection.getBoolean("enabled")) return;

            this.fillSectionItems(product, amount, isBidding, currency, internalCurrency,
                    inv, enterSection, player, balance);
        });
    }

    private void fillSectionItems(AProduct<?> product, double amount, boolean isBidding,
                                  ACurrency currency, String internalCurrency, Inventory inv,
                                  ConfigurationSection innerSection, Player player, double balance) {
        if (innerSection == null) return;
        List<String> dataSections = new ArrayList<>(innerSection.getKeys(false));
        // The key has the form "currency-<name>", with "-<internal>" added when the internal
        // currency is not blank. When the config defines that exact key, other currency keys are
        // hidden; when it does not, every currency key is drawn.
        String actualCurrencyName = "currency-" + currency.getName() + 
                (internalCurrency != null && !internalCurrency.trim().isEmpty() ? "-" + internalCurrency : "");

        boolean containsCurrency = dataSections.contains(actualCurrencyName);
        APlayer apiPlayer = this.api.getAuctionPlayer(player.getUniqueId());
        // finalPrice is the player's sell price for the entered amount. [cost] shows it and
        // [remaining] shows the balance minus it, so a balance of 100 and a cost of 30 gives 70.
        double finalPrice = apiPlayer.getSellPrice(amount);
        // Placeholders show 1 for [amount] when no auctioning slot holds an item.
        long auctioningAmount = this.getAuctioningAmount(inv, 1L);

        String item = this.api.getDefaultProductProvider().getProductName(product, LangConfig.getConfig(), 
                LangConfig.getLang(), true);
        String itemName = this.api.getDefaultProductProvider().getProductName(product, LangConfig.getConfig(), 
                LangConfig.getLang(), false);
        dataSections.forEach(sectionName -> {
            // Only the button for the current mode and the selected currency is shown
            if (sectionName.equals("sell") && isBidding || sectionName.equals("bid") && !isBidding)
                return;
            if (sectionName.contains("currency")) {
                if (containsCurrency && !sectionName.equalsIgnoreCase(actualCurrencyName))
                    return;
            }

            PlaceholderExpansion placeholderExpansion = this.api.getPlugin()
                    .getExpansionRegistry().getExpansion(PlaceholderExpansion.class);
            // Bracket placeholders are replaced first, and the result then goes through the
            // placeholder expansion for the player. Money values pass through the currency prefix
            // for the selected internal currency.
            Function<String, String> placeholderFunction = str -> placeholderExpansion
                    .setPlaceholders(player, str.replace("[balance]",
                            currency.getCurrencyPrefix(internalCurrency, ItemUtils.formatNumber(balance)))
                            .replace("[balance_formatted]",
                                    currency.getCurrencyPrefix(internalCurrency, ItemUtils.formatShortNumber(balance)))
                            .replace("[remaining_formatted]",
                                    currency.getCurrencyPrefix(internalCurrency, ItemUtils.formatShortNumber(balance - finalPrice)))

                            .replace("[remaining]",
                                    currency.getCurrencyPrefix(internalCurrency, ItemUtils.formatNumber(balance - finalPrice)))
                            .replace("[cost]",
                                    currency.getCurrencyPrefix(internalCurrency, ItemUtils.formatNumber(finalPrice)))
                            .replace("[price]",
                                    currency.getCurrencyPrefix(internalCurrency, ItemUtils.formatNumber(amount)))
                            .replace("[currency]", currency.getCurrencyName())
                            .replace("[amount]", ItemUtils.formatNumber(auctioningAmount))
                            .replace("[item]", itemName)
                            .replace("[item_displayname]", item)

            );
            ItemStack itemStack = ItemStackUtils.createItem(player,
                    innerSection.getConfigurationSection(sectionName), placeholderFunction,
                    lore -> lore.stream().map(placeholderFunction).collect(Collectors.toList()), true);

            List<Integer> slots = ItemStackUtils.getSlotsForPlayer(innerSection, sectionName + ".slot", player);
            // A section whose item could not be created draws nothing, and slot -1 is skipped.
            slots.stream().filter(slot -> itemStack != null && slot != -1).forEach(slot -> inv.setItem(slot,
                    callItemEvent(player, itemStack)));
        });
    }

    /**
     * The list is cycled in registry order with wrap-around, so with three currencies index 2 goes
     * back to index 0. A currency not in the list has index -1, so the first one is returned.
     */
    public ACurrency getNextCurrency(ACurrency currency) {
        List<ACurrency> currencies = this.api.getExpansionRegistry().getExpansions(ACurrency.class);
        if (currencies.indexOf(currency) + 1 == currencies.size()) return currencies.get(0);
        return currencies.get(currencies.indexOf(currency) + 1);
    }

    /**
     * Returns null both when the currency has no internal currencies and when the last one is
     * selected, which is the signal for handleClick to move to the next currency. A null input
     * picks the first internal currency.
     */
    public String getNextInternalCurrency(ACurrency currency, String internalCurrency) {
        if (currency.getInternalCurrencies().isEmpty()) return null;
        List<String> currencies = currency.getInternalCurrencies();
        if (internalCurrency == null) return currencies.get(0);
        if (currencies.indexOf(internalCurrency) + 1 == currencies.size()) return null;
        return currencies.get(currencies.indexOf(internalCurrency) + 1);
    }

    /**
     * Reads the stack size of the first auctioning slot that holds an item, or returns defAmount.
     * Accept passes null and balance drawing passes 1.
     */
    public Long getAuctioningAmount(Inventory inv, Long defAmount) {
        return ItemStackUtils.getSlots(this.section, "slot-auctioning")
                .stream()
                .filter(slot -> slot != -1)
                .map(inv::getItem)
                .filter(Objects::nonNull)
                .map(ItemStack::getAmount)
                .map(Integer::longValue)
                .findFirst().orElse(defAmount);
    }

}
