/*
 * Drives the bid screen, a configurable inventory where a player raises or lowers a pending bid on
 * an auction and then confirms or cancels it. The constructor builds the menu and its click and
 * close handlers only when the bidding config enables it. open() records the auction on the
 * player's GUI state, can seed the pending amount, and renders the buttons. The pending bid lives
 * in the GUI player's amount, and each button press rewrites it and redraws the labels through
 * updateButtons and fillSection. Confirming places the bid on an async task and then returns the
 * player to the main menu.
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
import com.obsavex.playerauctions.player.DatabasePlayer;
import com.obsavex.playerauctions.hook.CommandBuilder;
import com.obsavex.playerauctions.utils.ChatUtils;
import com.obsavex.playerauctions.utils.ConfigItemUtil;
import com.obsavex.playerauctions.utils.text.ColorFormatter;
import com.obsavex.playerauctions.utils.MessageFormatter;
import com.obsavex.playerauctions.manager.AuctionManager;
import com.obsavex.playerauctions.manager.CommandToggles;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class BiddingMenu extends AuctionMenu {

    public BiddingMenu(AuctionPlugin plugin, AuctionManager auctionManager, CommandToggles commandToggles) {
        super(plugin, auctionManager, commandToggles);
        // When bidding is disabled, menu is not assigned here, and open() reports a loading error
        // whenever menu is null.
        if (!this.isActive()) return;
        this.menu = new MenuBuilder(ConfigManager.getBiddingConfig().getInt("bidding.size"),
                this.getMenuName()).onClick((clickEvent, menuBuilder) -> {
            Player player = (Player)clickEvent.getWhoClicked();
            APlayer aPlayer = auctionManager.getAuctionPlayer(player.getUniqueId());
            AGUIPlayer guiPlayer = aPlayer.getGUIPlayer();

            String slotPath = this.findSlotPath(clickEvent.getSlot(), "bidding", new String[]{"clickable-items", "items"});

            if (slotPath != null) {
                ConfigManager.getBiddingConfig().getStringList(slotPath + ".commands")
                        .forEach(s -> ChatUtils.runCommand(player, s));
                // After the generic '.commands' list, the list for the click type also runs; a
                // right click, for example, reads '<path>.right-commands'.
                ConfigManager.getBiddingConfig().getStringList(slotPath + "." + clickEvent.getClick().name().toLowerCase() + "-commands")
                        .forEach(s -> ChatUtils.runCommand(player, s));
            }

            ConfigurationSection section = ConfigManager.getBiddingConfig().getConfigurationSection("bidding.clickable-items");
            // While the GUI player is not ready, only the configured commands above run, which
            // blocks repeat clicks while a confirmed bid is being processed.
            if (section == null || guiPlayer.notReady()) return true;
            Auction auction = guiPlayer.getPlayerAuction();
            ACurrency currency = auction.getCurrency();

            if (ConfigItemUtil.getSlots(section, "accept.slot").contains(clickEvent.getSlot())) {
                // Accept is ignored if the auction is no longer among the active player auctions,
                // if the pending amount is below the current price, or if the auction is
                // mid-purchase.
                if (!auctionManager.getPlayerAuctions().contains(auction)) return true;
                if (auction.getPrice() > guiPlayer.getAmount() || ((SqlAuction)auction).buying) return true;
                // Clearing ready before the async task starts stops a second accept click from
                // submitting the same bid again.
                guiPlayer.setReady(false);
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    // An amount equal to the current price places no bid, and the player is only
                    // sent back to the main menu.
                    if (guiPlayer.getAmount() != auction.getPrice()) {
                        double minBid = ConfigManager.getConfig().getDouble("settings.bidding.min-bid");
                        // The raise over the current price must be at least
                        // settings.bidding.min-bid. With price 100 and min-bid 5, an amount of 103
                        // is rejected and 105 is accepted. On rejection ready is restored so the
                        // player can adjust the bid and retry.
                        if (guiPlayer.getAmount() - auction.getPrice() < minBid) {
                            ChatUtils.sendMessage(player, ConfigManager.getMessage(ConfigManager.getLangConfig(), "lang.errors.min-bid"));
                            guiPlayer.setReady(true);
                            return;
                        }

                        // Records the bid, queues the 'lang.bidder' message for the auction's
                        // player, tells the bidder, and runs the offer commands with %price% set
                        // to the bid amount and %amount% to the item count.
                        auction.addBidder(aPlayer, guiPlayer.getAmount());
                        ((DatabasePlayer)auction.getAuctionPlayer()).updateMessage(ConfigManager
                                .getMessage(ConfigManager.getLangConfig(), "lang.bidder"), new MessageFormatter((OfflinePlayer) player)
                                .replace("%item%", auction.getPrettyItemName(true))
                                .replace("%price%", currency.getCurrencyPrefix(ChatUtils.formatNumber(auction.getPrice()))), true);

                        ChatUtils.sendMessage(player, ConfigManager.getMessage(ConfigManager.getLangConfig(), "lang.bidded")
                                .replace("%item%", auction.getPrettyItemName(true))
                                .replace("%price%", currency.getCurrencyPrefix(ChatUtils.formatNumber(auction.getPrice()))));

                        ConfigManager.getConfig().getStringList("settings.bidding.commands-offer").forEach(s -> ChatUtils
                                .runCommand(player, new CommandBuilder().parse((OfflinePlayer) player, s.replace("%price%",
                                                currency.getCurrencyPrefix(ChatUtils.formatNumber(guiPlayer.getAmount().doubleValue()))
                                        ).replace("%amount%", ChatUtils.formatNumber(auction.getItemAmount()))
                                        .replace("%item%", auction.getPrettyItemName(true)))));
                    }
                    // Reached both after a placed bid and when no bid was needed, and opens page 0
                    // of the player's current category.
                    commandToggles.getMainMenu().open(aPlayer, guiPlayer.getCategory(), 0, false);
                });
                return true;
            }

            if (ConfigItemUtil.getSlots(section, "deny.slot").contains(clickEvent.getSlot())) {
                // Deny leaves for the main menu without touching the auction.
                commandToggles.getMainMenu().open(aPlayer, guiPlayer.getCategory(), 0, false);
                return true;
            }

            ConfigurationSection enter = ConfigManager.getBiddingConfig().getConfigurationSection("bidding.enter");
            // Bid changes are checked against the player's balance
            auction.getCurrency().getBalance(aPlayer, balance -> {
                // The enter button opens a typed-amount prompt. It applies only when the enter
                // section exists, its item.slot matches the click, and enabled is true.
                if (enter != null && clickEvent.getSlot() == enter.getInt("item.slot", -1) && enter.getBoolean("enabled")) {
                    ((AuctionGuiPlayer)guiPlayer).promptAmount(enter, amount -> {
                        // The typed value is added to the pending amount and raised to at least
                        // the current price. Returning false refuses the input when the total
                        // exceeds the balance. Example: with pending 110, typed 20 and balance
                        // 125, the total is 130 and it is refused.
                        double amount1 = guiPlayer.getAmount();
                        double newAmount = amount1 + amount.get();
                        if (newAmount < auction.getPrice()) newAmount = auction.getPrice();
                        if (newAmount > balance) {
                            ChatUtils.sendMessage(player, ConfigManager.getMessage(ConfigManager.getLangConfig(), "lang.errors.not-enough-add-bid")
                                    .replace("%amount%", ChatUtils.formatNumber(amount.get()))
                                    .replace("%bid%", ChatUtils.formatNumber(auction.getPrice())));
                            return false;
                        }
                        // Writes the combined total back into the prompt's value in place of the
                        // typed increment.
                        amount.set(newAmount);
                        return true;
                    }, () -> this.open(aPlayer, auction, false, (inventory) ->
                            this.updateButtons(guiPlayer.getAmount() - auction.getPrice(), auction.getPrice(),
                                    auction.getCurrency(),inventory)));
                    // Returning here skips the add-/remove- scan. The reopen callback keeps the
                    // stored amount, because newAmount is false, and redraws the labels from it.
                    return;
                }

                // add- and remove- keys carry their step in the name, with dashes standing for
                // decimal points: 'add-2-5' gives 2.5 and 'remove-10' gives 10.
                for (String key : section.getKeys(false)) {
                    if (key.startsWith("add-")) {
                        double amount = Double.parseDouble(key.split("add-")[1].replace("-", "."));
                        // The step is parsed before the slot check, so every add-/remove- key name
                        // must parse as a number or parseDouble throws for any click that reaches
                        // this loop.
                        if (clickEvent.getSlot() != section.getInt(key + ".slot", -1)) continue;
                        double newAmount = guiPlayer.getAmount() + amount;

                        // An increase past the player's balance is refused and ends the balance
                        // callback, which leaves the amount unchanged.
                        if (newAmount > balance) {
                            ChatUtils.sendMessage(player, ConfigManager.getMessage(ConfigManager.getLangConfig(), "lang.errors.not-enough-add-bid")
                                    .replace("%amount%", ChatUtils.formatNumber(amount))
                                    .replace("%bid%", ChatUtils.formatNumber(auction.getPrice())));
                            return;
                        }

                        guiPlayer.setAmount(newAmount);
                        // Labels are redrawn with the added portion (pending minus price) and the
                        // base price, then pushed to the client.
                        this.updateButtons(guiPlayer.getAmount() - auction.getPrice(), auction.getPrice(),
                                auction.getCurrency(), clickEvent.getClickedInventory());
                        player.updateInventory();
                    } else if (key.startsWith("remove-")) {
                        double amount = Double.parseDouble(key.split("remove-")[1].replace("-", "."));
                        if (clickEvent.getSlot() != section.getInt(key + ".slot", -1)) continue;
                        double newAmount = guiPlayer.getAmount() - amount;
                        // Removing never takes the pending amount below the current price: at
                        // price 100 and pending 103, 'remove-5' leaves 100.
                        if (newAmount < auction.getPrice()) newAmount = auction.getPrice();

                        guiPlayer.setAmount(newAmount);
                        this.updateButtons(guiPlayer.getAmount() - auction.getPrice(), auction.getPrice(),
                                auction.getCurrency(), clickEvent.getClickedInventory());
                        player.updateInventory();
                    }
                }
            });
            return true;
        }).onClose((inventoryCloseEvent, menuBuilder) -> {
            // With open-previous set, closing sends the player back to the previous menu. The
            // handler returns false either way.
            boolean enabled = ConfigManager.getBiddingConfig().getBoolean("bidding.open-previous");
            if (!enabled) return false;
            this.returnToPreviousMenu((Player)inventoryCloseEvent.getPlayer());
            return false;
        });
        this.cacheItems("bidding", "items", null);
    }

    @Override
    public boolean isActive() {
        return ConfigManager.getBiddingConfig().getBoolean("bidding.enabled");
    }

    @Override
    public String getMenuName() {
        return ColorFormatter.colorize(ConfigManager.getBiddingConfig().getString("bidding.title"));
    }

    /**
     * newAmount true seeds the pending bid at price plus min-bid, so price 100 with min-bid 5
     * gives 105. False keeps the stored amount, which is the case after a typed entry. The
     * consumer is passed on to the holder's open call.
     */
    public void open(APlayer player, Auction auction, boolean newAmount, Consumer<Inventory> consumer) {
        Player playerAuction = player.getPlayer();
        this.wakeSleepingPlayer(playerAuction);

        if (this.menu == null) {
            ChatUtils.sendMessage(playerAuction, "&cThere was an error while loading the inventory.");
            return;
        }

        player.getGUIPlayer().setPlayerAuction(auction);

        double minBid = ConfigManager.getConfig().getDouble("settings.bidding.min-bid");

        if (newAmount) player.getGUIPlayer().setAmount(auction.getPrice() + minBid);

        // The holder passes its text through CommandBuilder.parse for this player.
        AuctionGuiHolder guiHolder = this.auctionManager.getMenuManager().createHolder(this.menu, o ->
                new CommandBuilder().parse((OfflinePlayer) playerAuction, (String) o));
        this.renderPage(guiHolder, player.getGUIPlayer());

        // The first draw always shows 0 added over a base of price plus min-bid, whatever amount
        // is stored. Callers that need the stored amount redraw it through the consumer.
        this.updateButtons(0.0, auction.getPrice() + minBid, auction
                .getCurrency(), guiHolder.getInventory());

        // Each slot-buying slot other than -1 shows the auctioned item.
        ConfigItemUtil.getSlots(ConfigManager.getBiddingConfig().getConfigurationSection("bidding"), "slot-buying").stream()
                .filter(integer -> integer != -1).forEach(slot -> guiHolder.setItem(slot, auction.getItem()));
        guiHolder.open(playerAuction, consumer);

        ConfigManager.getBiddingConfig().getStringList("bidding.open-actions")
                .forEach(s -> ChatUtils.runCommand(playerAuction, s));
    }

    /**
     * Redraws the clickable items, then the enter button only when its section exists and is
     * enabled.
     */
    private void updateButtons(double newAmount, double price,
                               ACurrency currency, Inventory inventory) {
        this.fillSection(newAmount, price, currency, inventory, ConfigManager.getBiddingConfig().getConfigurationSection("bidding.clickable-items"));
        ConfigurationSection section = ConfigManager.getBiddingConfig().getConfigurationSection("bidding.enter");
        if (section == null || !section.getBoolean("enabled")) return;
        this.fillSection(newAmount, price, currency, inventory, section);
    }

    private void fillSection(double newAmount, double price, ACurrency currency, Inventory inventory, ConfigurationSection section) {
        if (section == null) return;
        // [added] is the increment, [original] the base price and [price] their sum, each with the
        // currency prefix. Example: base 100 with 12 added gives 12, 100 and 112.
        Function<String, String> function = s -> s.replace("[added]",
                currency.getCurrencyPrefix(ChatUtils.formatNumber(newAmount)))
                .replace("[original]",
                currency.getCurrencyPrefix(ChatUtils.formatNumber(price)))
                .replace("[price]",
                        currency.getCurrencyPrefix(ChatUtils.formatNumber(price + newAmount)));
        section.getKeys(false).forEach(s -> {
            // Each child key becomes an item with the placeholders applied to its text and to each
            // lore line. A null item or a slot of -1 is never placed.
            ItemStack item = ConfigItemUtil.buildItem(section.getConfigurationSection(s), function,
                    strings -> strings.stream().map(function).collect(Collectors.toList()), true);
            ConfigItemUtil.getSlots(section, s + ".slot").stream()
                    .filter(integer -> item != null && integer != -1)
                    .forEach(integer -> inventory.setItem(integer, item));
        });
    }
}
