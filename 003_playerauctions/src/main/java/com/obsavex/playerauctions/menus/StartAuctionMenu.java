/*
 * Builds the menu where a player prices the item in their hand and lists it for sale or bid. open
 * checks the hand item and fires a cancellable menu event. On first use it seeds the player's GUI
 * state (bidding flag, price, currency), then draws the price buttons and a copy of the item into
 * the auction slots. onClick edits that shared GUI state through price steps, a typed price or
 * quantity, the sale/bid toggle and currency cycling, redrawing through updateItems each time.
 * Accept then hands the price, quantity and currency to an AuctionFactory. Price edits are clamped
 * to the minimum and maximum that PriceRange derives from the hand item's categories.
 */
package com.obsavex.playerauctions.menus;

import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.events.menu.PlayerAuctionMenuEvent;
import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.auction.AuctionFactory;
import com.obsavex.playerauctions.auction.PriceRange;
import com.obsavex.playerauctions.gui.MenuItem;
import com.obsavex.playerauctions.gui.base.menu.MenuResult;
import com.obsavex.playerauctions.player.GuiPlayer;
import com.obsavex.playerauctions.expansion.ExpansionRegistryImpl;
import com.obsavex.playerauctions.utils.ItemUtils;
import com.obsavex.playerauctions.utils.Log;
import com.obsavex.playerauctions.utils.PluginConfig;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class StartAuctionMenu extends MenuItem {

    public StartAuctionMenu(ConfigurationSection section) {
        super(section);
        this.setItemSections("items", null);
    }

    @Override
    public String getName() {
        return this.config.getString("name", "startauction");
    }

    @Override
    public MenuResult open(Player player, Consumer<Inventory> consumer, Function<String, String> function) {
        if (!this.isEnabled() || !this.hasAccess(player)) return null;
        APlayer actionPlayer = this.plugin.getAuctionPlayer(player.getUniqueId());
        GuiPlayer guiPlayer = (GuiPlayer) actionPlayer.getGUIPlayer();
        this.plugin.getScheduler().getExecutor().execute(task -> {
            // The hand is read inside the task, so a hand that is empty at that moment sends the
            // invalid-item message and opens nothing.
            ItemStack hand = player.getItemInHand();
            if (hand == null || hand.getType() == Material.AIR || hand.getAmount() < 1) {
                Log.sendMessage(player, PluginConfig.getString(PluginConfig.getLanguage(player), "lang.errors.invalid-item"));
                return;
            }
            PlayerAuctionMenuEvent auctionMenuEvent = new PlayerAuctionMenuEvent(actionPlayer, this.formatTitle(function == null ? this.title : function.apply(this.title), actionPlayer.getGUIPlayer()), PlayerAuctionMenuEvent.MenuType.START_AUCTION);
            Bukkit.getPluginManager().callEvent(auctionMenuEvent);
            // A cancelled event gives no menu. Otherwise the event's title is used, and postEvent
            // runs after the caller's consumer.
            MenuResult menuResult = auctionMenuEvent.isCancelled() ? null : super.open(player, inventory -> {
                if (consumer != null)
                    consumer.accept(inventory);
                auctionMenuEvent.postEvent();
            }, string -> auctionMenuEvent.getTitle());
            if (menuResult == null) return;

            // Categories come from the hand item, so the allowed price range depends on what is
            // held.
            List<ACategory> categories = AuctionFactory.getApi().getCategories(hand);
            ACurrency currency = AuctionFactory.getDefaultCurrency(((ExpansionRegistryImpl) this.plugin.getExpansionRegistry()).getCurrencies());
            double minPrice = PriceRange.getMinPrice(categories, currency);

            // Any default-type other than "bid", case ignored, starts the menu in sale mode.
            boolean type = PluginConfig.getString(this.config, "default-type").equalsIgnoreCase("bid");
            // State is seeded only while no amount is stored, so reopening keeps the player's
            // edited price, mode and currency.
            if (guiPlayer.getAmount() == null) {
                guiPlayer.setBidding(type);
                guiPlayer.setAmount(minPrice);
                guiPlayer.setCurrency(currency);
                // When a consumer is supplied it is also called with null, and the stored amount
                // is then clamped. With a minimum of 10 and a maximum of 100, an amount of 5
                // becomes 10 and 250 becomes 100.
                if (consumer != null) {
                    consumer.accept(null);
                    if (guiPlayer.getAmount() < minPrice)
                        guiPlayer.setAmount(minPrice);

                    double maxPrice = PriceRange.getMaxPrice(categories, currency);
                    if (guiPlayer.getAmount() > maxPrice)
                        guiPlayer.setAmount(maxPrice);
                }
            }
            this.fillItems(menuResult, actionPlayer.getGUIPlayer());
            // The button shown follows the bidding flag stored on the GUI player.
            this.updateItems(guiPlayer.getAmount(), guiPlayer.isBidding(), currency, menuResult.getInventory(), player);
            // Slots set to -1 are skipped, and the hand stack is placed in each remaining auction
            // slot.
            ItemUtils.getSlots(this.config, "slot-auctioning").stream().filter(num -> num != -1).forEach(num -> menuResult.setItem(num, hand));
            this.config.getStringList("open-actions").forEach(s -> Log.runAction(player, s));
        });
        // All work is deferred to the executor, so null is returned here in every case.
        return null;
    }

    @Override
    public boolean onClick(InventoryClickEvent event, MenuResult menuResult) {
        Player player = (Player) event.getWhoClicked();
        APlayer actionPlayer = this.plugin.getAuctionPlayer(player.getUniqueId());
        GuiPlayer guiPlayer = (GuiPlayer) actionPlayer.getGUIPlayer();
        this.handleItemClick(player, event, this);
        ConfigurationSection clicks = this.config.getConfigurationSection("clickable-items");
        // notReady blocks every button while an accept is still being processed. A missing
        // clickable-items section makes every click a no-op.
        if (clicks == null || guiPlayer.notReady()) return true;
        if (ItemUtils.getPlayerSlots(clicks, "accept.slot", player).contains(event.getSlot())) {
            // The quantity is the amount of the first non-null item in the auction slots, so a
            // quantity typed through enter-2 is what gets listed. If no item is there, null is
            // passed.
            AuctionFactory auctionFactory = new AuctionFactory(guiPlayer.getAmount(), ItemUtils.getSlots(this.config, "slot-auctioning").stream().filter(num -> num != -1)
                    .map(num -> menuResult.getInventory().getItem(num)).filter(Objects::nonNull).map(ItemStack::getAmount).findFirst().orElse(null), null, guiPlayer.getCurrency(), AuctionFactory.getApi(), actionPlayer);

            // Marking the player not ready before scheduling stops a second accept click from
            // building another auction until the task starts. The task restores readiness and
            // closes the inventory through the executor once the auction callback fires.
            guiPlayer.setReady(false);
            this.plugin.getScheduler().getExecutor().execute(task -> {
                actionPlayer.getGUIPlayer().setReady(true);
                auctionFactory.create(player, guiPlayer.isBidding(), auction -> this.plugin.getScheduler().getExecutor().run(player::closeInventory));
            });
            return true;
        }

        if (ItemUtils.getPlayerSlots(clicks, "sell.slot", player).contains(event.getSlot()) || ItemUtils.getPlayerSlots(clicks, "bid.slot", player).contains(event.getSlot())) {
            // The sale and bid buttons both just flip the mode, and updateSection then shows only
            // the button for the other mode.
            guiPlayer.setBidding(!guiPlayer.isBidding());
            this.updateItems(guiPlayer.getAmount(), guiPlayer.isBidding(), guiPlayer.getCurrency(), event.getClickedInventory(), player);
            return true;
        }

        if (ItemUtils.getPlayerSlots(clicks, "deny.slot", player).contains(event.getSlot())) {
            player.closeInventory();
            return true;
        }

        if (ItemUtils.getPlayerSlots(clicks, "currency.slot", player).contains(event.getSlot())) {
            guiPlayer.setCurrency(this.nextCurrency(guiPlayer.getCurrency()));
            this.updateItems(guiPlayer.getAmount(), guiPlayer.isBidding(), guiPlayer.getCurrency(), event.getClickedInventory(), player);
            return true;
        }

        ConfigurationSection enter = this.config.getConfigurationSection("enter");
        // Bounds come from the current hand and currency at click time, and the typed price is
        // clamped to them. With a minimum of 10 and a maximum of 100, typing 150 stores 100 and
        // typing 3 stores 10. After input the menu is reopened and its buttons are redrawn, unless
        // reopen gives a null inventory.
        if (enter != null && ItemUtils.getPlayerSlots(enter, "item.slot", player).contains(event.getSlot()) && enter.getBoolean("enabled")) {
            List<ACategory> categories = AuctionFactory.getApi().getCategories(player.getItemInHand());
            double minPrice = PriceRange.getMinPrice(categories, guiPlayer.getCurrency());
            double maxPrice = PriceRange.getMaxPrice(categories, guiPlayer.getCurrency());
            guiPlayer.requestInput(enter, holder -> {
                if (holder.get() > maxPrice)
                    holder.set(maxPrice);
                if (holder.get() < minPrice)
                    holder.set(minPrice);
                return true;
            }, () -> this.reopen(player, inventory -> {
                if (inventory == null) return;
                this.updateItems(guiPlayer.getAmount(), guiPlayer.isBidding(), guiPlayer.getCurrency(), inventory, player);
            }));
            return true;
        }

        ConfigurationSection enter2 = this.config.getConfigurationSection("enter-2");
        if (enter2 != null && ItemUtils.getPlayerSlots(enter2, "item.slot", player).contains(event.getSlot()) && enter2.getBoolean("enabled")) {
            // The hand item is cloned, so the typed quantity changes only the displayed copy. The
            // value is cast to int: with 32 held, typing 50 gives 32, 2.9 gives 2 and 0 gives 1.
            // After reopen the clone fills each auction slot, which is where accept reads the
            // quantity.
            ItemStack itemInHand = player.getItemInHand().clone();
            int maxAmount = itemInHand.getAmount();
            guiPlayer.requestInput(enter2, holder -> {
                int amount = (int) holder.get();
                itemInHand.setAmount(amount > maxAmount ? maxAmount : Math.max(amount, 1));
                return false;
            }, () -> this.reopen(player, inventory -> {
                if (inventory == null) return;
                ItemUtils.getSlots(this.config, "slot-auctioning").stream().filter(num -> num != -1)
                        .forEach(num -> inventory.setItem(num, itemInHand));
            }));
            return true;
        }

        List<ACategory> categories = AuctionFactory.getApi().getCategories(player.getItemInHand());
        double minPrice = PriceRange.getMinPrice(categories, guiPlayer.getCurrency());
        double maxPrice = PriceRange.getMaxPrice(categories, guiPlayer.getCurrency());
        // keys such as "add-0-5" step the price by 0.5
        for (String key : clicks.getKeys(false)) {
            // Add keys clamp only against the maximum and remove keys only against the minimum, so
            // with a maximum of 100, 99.5 plus 1 gives 100. The loop does not stop at a match, so
            // every key listing the clicked slot is applied in turn.
            if (key.startsWith("add-")) {
                // Every add- and remove- key is parsed before its slot is checked. Each one must
                // therefore give a number, or any click that reaches this loop throws
                // NumberFormatException.
                double amountToAdd = Double.parseDouble(key.split("add-")[1].replace("-", "."));
                if (!ItemUtils.getPlayerSlots(clicks, key + ".slot", player).contains(event.getSlot())) continue;
                double newAmount = guiPlayer.getAmount() + amountToAdd;
                if (newAmount > maxPrice) {
                    newAmount = maxPrice;
                }
                guiPlayer.setAmount(newAmount);
                this.updateItems(guiPlayer.getAmount(), guiPlayer.isBidding(), guiPlayer.getCurrency(), event.getClickedInventory(), player);
                player.updateInventory();
            }
            if (key.startsWith("remove-")) {
                double amountToRemove = Double.parseDouble(key.split("remove-")[1].replace("-", "."));
                if (!ItemUtils.getPlayerSlots(clicks, key + ".slot", player).contains(event.getSlot())) continue;
                double newAmount = guiPlayer.getAmount() - amountToRemove;
                if (newAmount < minPrice) {
                    newAmount = minPrice;
                }
                guiPlayer.setAmount(newAmount);
                this.updateItems(guiPlayer.getAmount(), guiPlayer.isBidding(), guiPlayer.getCurrency(), event.getClickedInventory(), player);
                player.updateInventory();
            }
        }
        return true;
    }

    /**
     * clickable-items is always redrawn, while the enter section is redrawn only when it is
     * enabled.
     */
    private void updateItems(double amount, boolean type, ACurrency currency, Inventory inventory, Player player) {
        this.updateSection(amount, type, currency, inventory, this.config.getConfigurationSection("clickable-items"), player);
        ConfigurationSection enter = this.config.getConfigurationSection("enter");
        if (enter != null && enter.getBoolean("enabled"))
            this.updateSection(amount, type, currency, inventory, enter, player);
    }

    private void updateSection(double assigned_coins, boolean type, ACurrency currency, Inventory inventory, ConfigurationSection section, Player player) {
        if (section == null) return;
        section.getKeys(false).forEach(key -> {
            // only the button for the other auction type is shown
            if (key.equals("sell") && type || key.equals("bid") && !type) return;

            // [price] becomes the formatted amount passed through the currency's
            // getCurrencyPrefix, and [currency] becomes its name. The same function is applied to
            // each line of the list that the item builder passes.
            Function<String, String> function = str -> str.replace("[price]", currency.getCurrencyPrefix(Log.formatNumber(assigned_coins)))
                    .replace("[currency]", currency.getCurrencyName());

            ItemStack item = ItemUtils.buildItem(section.getConfigurationSection(key), function,
                    s -> s.stream().map(function).collect(Collectors.toList()), true);

            // A null item or a -1 slot places nothing.
            ItemUtils.getPlayerSlots(section, key + ".slot", player).stream().filter(num -> item != null && num != -1)
                    .forEach(num -> inventory.setItem(num, item));
        });
    }

    /**
     * With three currencies, the one at index 2 gives 2 + 1 == 3, so index 0 is returned. A
     * currency not in the list has index -1, so it also yields the first.
     */
    public ACurrency nextCurrency(ACurrency currency) {
        List<ACurrency> currencies = ((ExpansionRegistryImpl) this.plugin.getExpansionRegistry()).getCurrencies();
        // wraps around to the first currency after the last one
        if (currencies.indexOf(currency) + 1 == currencies.size())
            return currencies.get(0);
        return currencies.get(currencies.indexOf(currency) + 1);
    }
}
