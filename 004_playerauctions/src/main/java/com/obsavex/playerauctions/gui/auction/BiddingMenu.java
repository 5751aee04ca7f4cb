/*
 * Shows a bid screen for the auction held in the player's ClickState and lets the player raise,
 * lower, type or confirm a pending bid amount. open fires a PlayerAuctionMenuEvent on an async
 * task. Its callback builds the inventory, draws the auction item with bidding lore and refreshes
 * the balance-dependent buttons. handleClick reads the same ClickState: accept checks the minimum
 * increment, balance and blacklist before placing the bid, deny goes back, and "add-", "remove-"
 * or typed input change the stored amount. The ClickState ready flag blocks clicks while a balance
 * lookup or bid is pending.
 */
package com.obsavex.playerauctions.gui.auction;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.events.AuctionEvent;
import com.obsavex.playerauctions.api.events.menu.PlayerAuctionMenuEvent;
import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.utils.LangConfig;
import com.obsavex.playerauctions.menu.BaseMenu;
import com.obsavex.playerauctions.menu.gui.builder.GuiMenuView;
import com.obsavex.playerauctions.gui.ClickState;
import com.obsavex.playerauctions.gui.PlayerData;
import com.obsavex.playerauctions.auction.AuctionImpl;
import com.obsavex.playerauctions.placeholder.Placeholders;
import com.obsavex.playerauctions.utils.color.ColorFormatter;
import com.obsavex.playerauctions.utils.ItemUtils;
import com.obsavex.playerauctions.utils.ItemStackUtils;
import com.obsavex.playerauctions.expansion.PlaceholderExpansion;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Reads "name", "open-actions", "items", "slot-buying", "lore-buying", "clickable-items" and
 * "enter" from its configuration section.
 */
public class BiddingMenu extends BaseMenu {

    public BiddingMenu(ConfigurationSection section) {
        super(section);
    }

    @Override
    public String getMenuName() {
        return this.section.getString("name", "bidding");
    }

    @Override
    public GuiMenuView open(Player player, Consumer<Inventory> inventoryConsumer, Function<String, String> titleFunction) {
        // The view is built later inside the event callback, so this method returns null on every
        // path; callers that need the inventory must pass inventoryConsumer.
        if (!this.isEnabled() || !this.canOpen(player)) return null;
        APlayer auctionPlayer = this.api.getAuctionPlayer(player.getUniqueId());
        // Assumes the player's GUI state is a ClickState; it carries the auction being bid on and
        // the pending amount between open and handleClick.
        ClickState state = (ClickState) auctionPlayer.getGUIPlayer();
        Auction auction = state.getPlayerAuction();
        // The title gets its placeholders before the event fires, so listeners see and may replace
        // the final text; the view below takes its title from event.getTitle().
        this.api.getPlugin().getPluginScheduler().runTaskAsync((t) -> AuctionEvent.callEvent(new PlayerAuctionMenuEvent(auctionPlayer, this.formatPlaceholders(titleFunction != null ? titleFunction.apply(this.title) : this.title, state), PlayerAuctionMenuEvent.MenuType.BIDDING), (event) -> {
            // Captured before the view is rebuilt, so it reflects the menu the player was on when
            // this call began.
            boolean different = state.getCurrentMenu() != this;
            // Open actions run only when the player arrives from another menu, not when this menu
            // reopens itself after typed input.
            if (!event.isCancelled() && !this.equals(state.getCurrentMenu())) this.section.getStringList("open-actions").forEach(cmd -> ItemUtils.executeAction(player, cmd));
            GuiMenuView menuView = event.isCancelled() ? null : super.open(player, (inventory) -> {
                double min = auction.getCurrency().getMinPriceBidAmount();
                // Entering from elsewhere resets the pending amount to the next valid bid. With
                // price 100 and minimum increment 5 it becomes 105; reopening from this menu keeps
                // the amount already chosen.
                if (different) state.setAmount(auction.getPrice() + min);
                // Buttons take the increment over the current price and the price separately: 105
                // against 100 gives added 5 and original 100.
                this.updateButtons(state.getAmount() - auction.getPrice(), auction.getPrice(), auction, inventory, player);
                if (inventoryConsumer != null) inventoryConsumer.accept(inventory);
                // postEvent runs only after the caller's inventory consumer has run.
                event.postEvent();
            }, (f) -> event.getTitle());
            // A cancelled event or a failed open leaves nothing to draw.
            if (menuView == null) return;
            this.setItems(player, state, menuView, "items", null);
            // Slots of -1 are dropped, and each remaining slot gets its own clone of the auction
            // item. The "lore-buying" lines are colorized and then passed through the auction's
            // lore placeholders.
            ItemStackUtils.getSlots(this.section, "slot-buying")
                    .stream()
                    .filter(v -> v != -1)
                    .forEach(v -> {
                        ItemStack item = auction.getItem() == null ? null : auction.getItem().clone();
                        ItemMeta meta = item == null ? null : item.getItemMeta();
                        List<String> lore = auction.replaceLore(this.section.getStringList("lore-buying").stream().map(ColorFormatter::colorize).collect(Collectors.toList()), player);
                        ItemStackUtils.setLore(lore, meta, true);
                        item.setItemMeta(meta);
                        menuView.setItem(v, this.callItemEvent(player, item));
                    });
        }, true));
        return null;
    }

    @Override
    public boolean handleClick(InventoryClickEvent e, GuiMenuView view) {
        Player player = (Player) e.getWhoClicked();
        APlayer auctionPlayer = this.api.getAuctionPlayer(player.getUniqueId());
        ClickState state = (ClickState) auctionPlayer.getGUIPlayer();
        // Base click handling runs for every click, before any bidding-specific checks.
        this.onClick(state, e, this);
        ConfigurationSection section = this.section.getConfigurationSection("clickable-items");
        // Without a clickable-items section, or while an earlier action is still pending, the
        // click does nothing more.
        if (section == null || state.notReady()) return true;
        Auction auction = state.getPlayerAuction();
        ACurrency currency = auction.getCurrency();
        String internalCurrency = auction.getInternalCurrency();
        // With take-money-on-bid, a bid's amount is withdrawn when it is placed, which also
        // changes how much balance counts as available below.
        boolean takeMoney = LangConfig.getConfig().getBoolean("settings.bidding.take-money-on-bid");

        if (ItemStackUtils.getSlotsForPlayer(section, "accept.slot", player).contains(e.getSlot())) {
            // Accepting bid
            if (!this.api.getPlayerAuctions(player).contains(auction) || auction.getPrice() > state.getAmount() || ((AuctionImpl) auction).isProcessing()) return true;
            // Built here but run only after the balance lookup passes every check below.
            Runnable runnable = () -> {
                String prettyName = auction.getPrettyItemName(true);
                String itemName = auction.getPrettyItemName(false);
                // The withdrawal happens inside addBidder's callback rather than up front. After
                // the bid, the auction's own player record gets the "lang.bidder" message.
                auction.addBidder(auctionPlayer, state.getAmount(), () -> {
                    if (takeMoney) auction.getCurrency().withdraw(auctionPlayer, state.getAmount(), auction.getInternalCurrency(), null);
                });
                ((PlayerData) auction.getAuctionPlayer()).updateMessage(LangConfig.getMessage(LangConfig.getLang(player), "lang.bidder"), new Placeholders((OfflinePlayer) player).addPlaceholder("%item%", itemName)
                        .addPlaceholder("%item_displayname%", prettyName)
                        .addPlaceholder("%price%", currency.getCurrencyPrefix(internalCurrency, ItemUtils.formatNumber(auction.getPrice())))
                        , true);
                // The bidder is told of the bid using the auction's price as read after addBidder.
                ItemUtils.sendFormattedMessage(player, LangConfig.getMessage(LangConfig.getLang(player), "lang.bidded"), new Placeholders().addPlaceholder("%item%", itemName)
                        .addPlaceholder("%item_displayname%", prettyName)
                        .addPlaceholder("%price%", currency.getCurrencyPrefix(internalCurrency, ItemUtils.formatNumber(auction.getPrice())))
                );
                // Each "commands-offer" action runs with %price% set to the pending amount and
                // %amount% set to the item count.
                LangConfig.getConfig().getStringList("settings.bidding.commands-offer").forEach(cmd -> ItemUtils.executeAction(player, cmd.replace("%price%", currency.getCurrencyPrefix(internalCurrency, ItemUtils.formatNumber(state.getAmount())))
                        .replace("%amount%", ItemUtils.formatNumber(auction.getItemAmount()))
                        .replace("%item%", itemName)
                        .replace("%item_displayname%", prettyName)));
            };
            // Clicks stay blocked until every exit path of the balance callback re-enables them.
            // Error paths do this directly; the success path does it once the auction list
            // inventory exists.
            state.setReady(false);
            currency.getBalance(auctionPlayer, auction.getInternalCurrency(), (b) -> {
                // If the pending amount equals the current price, no bid is placed and the player
                // just returns to the auction list.
                if (state.getAmount() != auction.getPrice()) {
                    // With price 100 and minimum increment 5, a pending amount of 103 is only 3
                    // above and is rejected with the min-bid message.
                    if (state.getAmount() - auction.getPrice() < auction.getCurrency().getMinPriceBidAmount()) {
                        ItemUtils.sendMessage(player, LangConfig.getMessage(LangConfig.getLang(player), "lang.errors.min-bid"));
                        state.setReady(true);
                        return;
                    }
                    APlayer bidPlayer = auction.getBidder();
                    double bidPrice;
                    // A player who already holds the top bid under take-money paid the current
                    // price in already, so it counts as available. Balance 20 plus their own bid
                    // of 100 covers a raise to 110.
                    if (bidPlayer != null && auctionPlayer.getUUID().equals(bidPlayer.getUUID()) && takeMoney) bidPrice = auction.getPrice();
                    else bidPrice = 0.0;

                    if (b + bidPrice < state.getAmount()) {
                        ItemUtils.sendFormattedMessage(player, LangConfig.getMessage(LangConfig.getLang(player), "lang.errors.money-not-enough-bid"),
                                new Placeholders().addPlaceholder("%price%", currency.getCurrencyPrefix(internalCurrency, ItemUtils.formatNumber(state.getAmount()))));
                        state.setReady(true);
                        return;
                    }
                    // The blacklist check comes only after the amount and balance checks pass.
                    if (auction.getAuctionPlayer().getBlacklistedPlayers().contains(player.getUniqueId())) {
                        ItemUtils.sendMessage(player, LangConfig.getMessage(LangConfig.getLang(player), "lang.errors.player-blacklisted"));
                        state.setReady(true);
                        return;
                    }
                    runnable.run();
                }
                PlayerAuctionsMenu playerAuctionsMenu = this.menuManager.getMenu(PlayerAuctionsMenu.class);
                // The auction reference is cleared before leaving, so later clicks do not act on
                // this auction.
                state.setPlayerAuction(null);
                playerAuctionsMenu.open(player, (inventory) -> state.setReady(true));
            });
            return true;
        }
        // Deny returns to the previous menu without changing the pending amount.
        if (ItemStackUtils.getSlotsForPlayer(section, "deny.slot", player).contains(e.getSlot())) {
            // Denying bid
            this.openPrevious(player);
            return true;
        }
        ConfigurationSection enterSection = this.section.getConfigurationSection("enter");
        // The typed-amount and add/remove buttons both need the balance, so they run inside this
        // callback.
        currency.getBalance(auctionPlayer, auction.getInternalCurrency(), (b) -> {
            // Typed input applies only when the enter section exists, is enabled and owns the
            // clicked slot.
            if (enterSection != null && ItemStackUtils.getSlotsForPlayer(enterSection, "item.slot", player).contains(e.getSlot()) && enterSection.getBoolean("enabled")) {
                // Custom amount
                state.requestInput(enterSection, (f) -> {
                    double amount = f.get();
                    // A typed value below the price becomes the next valid bid: with price 100 and
                    // minimum 5, typing 50 gives 105. A value such as 102 passes here, and the
                    // min-bid check on accept stops it later.
                    if (amount < auction.getPrice()) amount = auction.getPrice() + auction.getCurrency().getMinPriceBidAmount();
                    APlayer bidPlayer = auction.getBidder();
                    double bidPrice;
                    if (bidPlayer != null && auctionPlayer.getUUID().equals(bidPlayer.getUUID()) && takeMoney) bidPrice = auction.getPrice();
                    else bidPrice = 0.0;
                    if (b + bidPrice >= amount) {
                        f.set(amount);
                        return true;
                    }
                    // The error shows the value as typed, not the adjusted one.
                    ItemUtils.sendFormattedMessage(player, LangConfig.getMessage(LangConfig.getLang(player), "lang.errors.not-enough-add-bid"), new Placeholders()
                            .addPlaceholder("%amount%", ItemUtils.formatNumber(f.get()))
                            .addPlaceholder("%bid%", ItemUtils.formatNumber(auction.getPrice())));
                    return false;

                }, () -> {
                    // After input the menu reloads and reopens, and its buttons are recomputed
                    // from the new pending amount.
                    this.reload(player);
                    this.open(player, (inventory) -> updateButtons(state.getAmount() - auction.getPrice(), auction.getPrice(), auction, inventory, player));
                });
                return;
            }
            double bidPrice;
            APlayer bidPlayer = auction.getBidder();
            if (bidPlayer != null && auctionPlayer.getUUID().equals(bidPlayer.getUUID()) && takeMoney) bidPrice = auction.getPrice();
            else bidPrice = 0.0;
            // Each "add-" key encodes its step in the suffix, with dashes read as decimal points.
            // "add-10" adds 10 and "add-2-5" adds 2.5.
            for (String key : section.getKeys(false)) {
                if (key.startsWith("add-")) {
                    double add = Double.parseDouble(key.split("add-")[1].replace("-", "."));
                    List<Integer> slots = ItemStackUtils.getSlotsForPlayer(section, key + ".slot", player);
                    if (slots.contains(e.getSlot())) {
                        double amount = state.getAmount() + add;
                        // An unaffordable step sends an error and stops scanning the remaining
                        // keys.
                        if (b + bidPrice < amount) {
                            ItemUtils.sendFormattedMessage(player, LangConfig.getMessage(LangConfig.getLang(player), "lang.errors.not-enough-add-bid"), new Placeholders()
                                    .addPlaceholder("%amount%", ItemUtils.formatNumber(add))
                                    .addPlaceholder("%bid%", ItemUtils.formatNumber(auction.getPrice())));
                            break;
                        }
                        state.setAmount(amount);
                        // Only the clicked inventory is redrawn, and the client is resynced so the
                        // new buttons show.
                        this.updateButtons(state.getAmount() - auction.getPrice(), auction.getPrice(), auction, e.getClickedInventory(), player);
                        player.updateInventory();
                    }
                } else if (key.startsWith("remove-")) {
                    // "remove-" keys use the same suffix encoding. The result is clamped to the
                    // current price, so with price 100, a pending 104 minus 10 gives 100, and no
                    // balance check is needed.
                    double add = Double.parseDouble(key.split("remove-")[1].replace("-", "."));
                    List<Integer> slots = ItemStackUtils.getSlotsForPlayer(section, key + ".slot", player);
                    if (slots.contains(e.getSlot())) {
                        double amount = state.getAmount() - add;
                        if (amount < auction.getPrice()) amount = auction.getPrice();
                        state.setAmount(amount);
                        this.updateButtons(state.getAmount() - auction.getPrice(), auction.getPrice(), auction, e.getClickedInventory(), player);
                        player.updateInventory();
                    }
                }
            }
        });
        return true;
    }

    /**
     * Fetches the balance asynchronously, then redraws the clickable-items buttons and, if
     * enabled, the enter section's buttons using that balance.
     */
    private void updateButtons(double added, double original, Auction auction, Inventory inventory, Player player) {
        auction.getCurrency().getBalance(this.api.getAuctionPlayer(player.getUniqueId()), auction.getInternalCurrency(), (bal) -> {
            this.updateSectionButtons(added, original, auction, inventory, this.section.getConfigurationSection("clickable-items"), player, bal);
            ConfigurationSection section = this.section.getConfigurationSection("enter");
            if (section == null || !section.getBoolean("enabled")) return;
            this.updateSectionButtons(added, original, auction, inventory, section, player, bal);
        });
    }

    /**
     * Resolves bracket tokens from the balance and amounts before applying the placeholder
     * expansion. With balance 500, original 100 and added 20, [price] is 120, [remaining] is 380
     * and [added] is 20. Each key's item is then placed at its slots, skipping null items and -1
     * slots.
     */
    private void updateSectionButtons(double added, double original, Auction auction, Inventory inventory, ConfigurationSection section, Player player, double bal) {
        if (section == null) return;
        ACurrency currency = auction.getCurrency();
        String internalCurrency = auction.getInternalCurrency();
        PlaceholderExpansion placeholderExpansion = this.api.getPlugin().getExpansionRegistry().getExpansion(PlaceholderExpansion.class);
        Function<String, String> func = (f) -> placeholderExpansion.setPlaceholders(player, f.replace("[balance]", currency.getCurrencyPrefix(internalCurrency, ItemUtils.formatNumber(bal)))
                .replace("[balance_formatted]", currency.getCurrencyPrefix(internalCurrency, ItemUtils.formatShortNumber(bal)))
                .replace("[remaining_formatted]", currency.getCurrencyPrefix(internalCurrency, ItemUtils.formatShortNumber((bal - (original + added)))))
                .replace("[remaining]", currency.getCurrencyPrefix(internalCurrency, ItemUtils.formatNumber((bal - (original + added)))))
                .replace("[added]", currency.getCurrencyPrefix(internalCurrency, ItemUtils.formatNumber(added)))
                .replace("[original]", currency.getCurrencyPrefix(internalCurrency, ItemUtils.formatNumber(original)))
                .replace("[price]", currency.getCurrencyPrefix(internalCurrency, ItemUtils.formatNumber((original + added))))
        );
        section.getKeys(false).forEach(key -> {
            ItemStack item = ItemStackUtils.createItem(player, section.getConfigurationSection(key), func,
                    (f) -> auction.replaceLore(f.stream().map(func).collect(Collectors.toList()), player), true);
            List<Integer> slots = ItemStackUtils.getSlotsForPlayer(section, key + ".slot", player);
            slots.stream().filter(v -> item != null && v != -1).forEach(v -> inventory.setItem(v, this.callItemEvent(player, item)));
        });
    }

}
