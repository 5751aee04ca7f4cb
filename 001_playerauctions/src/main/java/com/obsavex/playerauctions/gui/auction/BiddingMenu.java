/*
 * Runs the bidding screen for the auction stored on a player's GUI state. open builds the
 * inventory on an async task behind a cancellable BIDDING menu event, sets the bid amount to the
 * current price plus the currency's minimum bid step, and draws the buttons. That GUI amount is
 * the shared state: add and remove buttons and typed input change it, refusing totals above the
 * balance and raising totals below the price up to it. placeItems redraws the buttons from the
 * amount each time. Accept clears the ready flag, fetches the balance and places the bid when the
 * amount rose by at least the step, then opens the main menu, whose callback restores the flag.
 */
package com.obsavex.playerauctions.gui.auction;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.events.PlayerAuctionMenuEvent;
import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.auction.PlayerAuction;
import com.obsavex.playerauctions.gui.AuctionMenu;
import com.obsavex.playerauctions.gui.builder.menu.InventoryMenu;
import com.obsavex.playerauctions.hooks.PlaceholderHook;
import com.obsavex.playerauctions.placeholders.PlayerPlaceholders;
import com.obsavex.playerauctions.player.AuctionPlayer;
import com.obsavex.playerauctions.player.GuiPlayer;
import com.obsavex.playerauctions.utils.AuctionUtils;
import com.obsavex.playerauctions.utils.ConfigUtils;
import com.obsavex.playerauctions.utils.ConfigUtils2;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class BiddingMenu extends AuctionMenu {

    /**
     * Passes the config section to AuctionMenu and loads the entries under "items".
     */
    public BiddingMenu(ConfigurationSection section) {
        super(section);
        loadItems("items", (String) null);
    }

    @Override
    public String getName() {
        // Falls back to "bidding" when the config has no name.
        return config.getString("name", "bidding");
    }

    @Override
    public InventoryMenu open(Player player, Consumer<Inventory> consumer, Function<String, String> titleChanger) {
        // A disabled menu, or a player who fails canOpen, gets nothing and no event is fired.
        if (!isEnabled()) return null;
        if (!this.canOpen(player)) return null;

        APlayer aPlayer = api.getAuctionPlayer(player.getUniqueId());
        GuiPlayer guiPlayer = (GuiPlayer) aPlayer.getGUIPlayer();
        Auction auction = guiPlayer.getPlayerAuction();
        // The event, the menu and all item placement run off the main thread. The title given to
        // the event is formatted after titleChanger, and the menu later takes whatever title the
        // event holds, so listeners can rewrite it.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            PlayerAuctionMenuEvent playerAuctionMenuEvent = new PlayerAuctionMenuEvent(aPlayer, formatTitle(titleChanger == null ? title : titleChanger.apply(title), guiPlayer), PlayerAuctionMenuEvent.MenuType.BIDDING);
            Bukkit.getPluginManager().callEvent(playerAuctionMenuEvent);
            // A cancelled event leaves menu null. Otherwise this callback fills the new inventory
            // before the rest of the task runs.
            InventoryMenu menu = playerAuctionMenuEvent.isCancelled() ? null : super.open(player, inventory -> {
                double price = auction.getCurrency().getMinPriceBidAmount();
                // The amount is seeded only when none is kept, so reopening keeps an earlier
                // choice. Example: price 100 and minimum step 5 give 105, drawn as added 5,
                // original 100, [price] 105.
                if (aPlayer.getGUIPlayer().getAmount() == null) aPlayer.getGUIPlayer().setAmount(auction.getPrice() + price);

                // Here "added" is the kept amount minus the price, as in later redraws.
                this.placeItems(aPlayer.getGUIPlayer().getAmount() - auction.getPrice(), auction.getPrice(), auction.getCurrency(), inventory, player);

                // The consumer runs after the buttons are placed, and postEvent is called only
                // after both.
                if (consumer != null) consumer.accept(inventory);
                playerAuctionMenuEvent.postEvent();
            }, s -> playerAuctionMenuEvent.getTitle());
            // Stops here when the event was cancelled or super.open gave no menu.
            if (menu == null) return;
            super.fillMenu(menu, guiPlayer);
            // Shows the auctioned item in every slot-buying slot, skipping -1.
            ConfigUtils2.getSlots(config, "slot-buying").stream().filter(s -> s != -1).forEach(i -> menu.setItem(i, auction.getItem()));

            // Runs every open-actions entry for the player each time the menu opens.
            config.getStringList("open-actions").forEach(action -> AuctionUtils.runAction(player, action));
        });
        // The menu is built later on the async task, so this returns null on every path. Callers
        // reach the inventory only through consumer.
        return null;
    }

    @Override
    public boolean onClick(InventoryClickEvent e, InventoryMenu menu) {
        Player player = (Player) e.getWhoClicked();
        APlayer aPlayer = api.getAuctionPlayer(player.getUniqueId());
        GuiPlayer guiPlayer = (GuiPlayer) aPlayer.getGUIPlayer();
        // Click actions run for every click, before the ready and section checks.
        this.runClickActions(player, e);

        ConfigurationSection section = config.getConfigurationSection("clickable-items");
        // Clicks are ignored while the player is not ready. The flag is false while a bid is
        // pending, so repeated clicks cannot start a second one.
        if (section == null || guiPlayer.notReady()) return true;

        Auction auction = guiPlayer.getPlayerAuction();
        ACurrency currency = auction.getCurrency();

        if (ConfigUtils2.getPlayerSlots(section, "accept.slot", player).contains(e.getSlot())) {

            // Accept does nothing when the auction is no longer listed, when the price has risen
            // above the kept amount, or when the auction is being processed.
            if (!api.getPlayerAuctions().contains(auction)
                    || auction.getPrice() > guiPlayer.getAmount()
                    || ((PlayerAuction) auction).processing) return true;

            // Cleared before the async balance lookup. Each error path below sets it back, and the
            // main-menu callback sets it back on success.
            guiPlayer.setReady(false);

            auction.getCurrency().getBalance(aPlayer, balance -> {
                // an unchanged amount places no bid
                if (guiPlayer.getAmount() != auction.getPrice()) {
                    // Example: price 100, step 5, amount 103 gives an increment of 3, below 5, so
                    // the min-bid error is shown.
                    if ((guiPlayer.getAmount() - auction.getPrice()) < auction.getCurrency().getMinPriceBidAmount()) {
                        AuctionUtils.sendMessage(player, ConfigUtils.getMessage(ConfigUtils.getLanguage(player), "lang.errors.min-bid"));
                        guiPlayer.setReady(true);
                        return;
                    }

                    // The balance is compared with the whole bid, not just the increment.
                    if (balance < guiPlayer.getAmount()) {
                        AuctionUtils.sendMessage(player, ConfigUtils.getMessage(ConfigUtils.getLanguage(player), "lang.errors.money-not-enough-bid")
                                .replace("%price%", currency.getCurrencyPrefix(AuctionUtils.formatPrice(guiPlayer.getAmount()))));
                        guiPlayer.setReady(true);
                        return;
                    }
                    // The seller and bidder messages after this read auction.getPrice(), while
                    // commands-offer uses the GUI amount for %price%.
                    auction.addBidder(aPlayer, guiPlayer.getAmount());

                    ((AuctionPlayer) auction.getAuctionPlayer()).sendMessage(ConfigUtils.getMessage(ConfigUtils.getLanguage(player), "lang.bidder"),
                            new PlayerPlaceholders((OfflinePlayer) player)
                                    .add("%item%", auction.getPrettyItemName(true))
                                    .add("%price%", currency.getCurrencyPrefix(AuctionUtils.formatPrice(auction.getPrice()))), true);

                    AuctionUtils.sendMessage(player, ConfigUtils.getMessage(ConfigUtils.getLanguage(player), "lang.bidded")
                            .replace("%item%", auction.getPrettyItemName(true))
                            .replace("%price%", currency.getCurrencyPrefix(AuctionUtils.formatPrice(auction.getPrice()))));

                    // Each command from settings.bidding.commands-offer gets its placeholders
                    // replaced, is parsed by PlaceholderHook for the player, and is then run as an
                    // action.
                    ConfigUtils.getConfig().getStringList("settings.bidding.commands-offer").forEach(s ->
                            AuctionUtils.runAction(player, new PlaceholderHook().parse((OfflinePlayer) player,
                                    s.replace("%price%", currency.getCurrencyPrefix(AuctionUtils.formatPrice(guiPlayer.getAmount())))
                                    .replace("%amount%", AuctionUtils.formatAmount(auction.getItemAmount()))
                                    .replace("%item%", auction.getPrettyItemName(true)))));
                }
                MainMenu mainMenu = ConfirmMenu.menuManager.getMenu(MainMenu.class);
                // The previous menu is cleared so the main menu opens with no link back to this
                // screen.
                guiPlayer.setPreviousMenu(null);
                mainMenu.openMenu(player, inventory -> {
                    // Ready comes back only once the main menu's inventory has been filled.
                    guiPlayer.setReady(true);
                });
            });
            return true;
        } else if (ConfigUtils2.getPlayerSlots(section, "deny.slot", player).contains(e.getSlot())) {
            this.goBack(player);
            return true;
        }
        ConfigurationSection enterSection = config.getConfigurationSection("enter");
        // All remaining clicks wait for the balance, because added and typed amounts are checked
        // against it.
        auction.getCurrency().getBalance(aPlayer, balance -> {
            if (enterSection != null && ConfigUtils2.getPlayerSlots(enterSection, "item.slot", player).contains(e.getSlot()) && enterSection.getBoolean("enabled")) {
                guiPlayer.requestInput(enterSection,
                        amount -> {
                            // The typed number is added to the current amount rather than
                            // replacing it. Example: amount 105 and typed 20 give 125, while typed
                            // -50 with price 100 gives 55, raised to 100.
                            double total = guiPlayer.getAmount() + amount.get();
                            if (total < auction.getPrice()) total = auction.getPrice();
                            if (total > balance) {
                                AuctionUtils.sendMessage(player, ConfigUtils.getMessage(ConfigUtils.getLanguage(player), "lang.errors.not-enough-add-bid")
                                        .replace("%amount%", AuctionUtils.formatPrice(amount.get()))
                                        .replace("%bid%", AuctionUtils.formatPrice(auction.getPrice())));
                                // A total above the balance is rejected with a message, and the
                                // kept amount stays unchanged.
                                return false;
                            }
                            // The clamped total is written back into the input holder.
                            amount.set(total);
                            return true;
                        }, () -> {
                            // After input ends, the viewer is reset and the menu reopened, redrawn
                            // from the stored amount.
                            this.resetViewer(player);
                            this.openMenu(player, inventory ->
                                    this.placeItems(guiPlayer.getAmount() - auction.getPrice(), auction.getPrice(), auction.getCurrency(), inventory, player));
                        });
                return;
            }

            // Every add- and remove- key is tested against the clicked slot, so each key that
            // matches that slot is applied.
            for (String item : section.getKeys(false)) {
                if (item.startsWith("add-")) {
                    // the key suffix uses '-' in place of a decimal point
                    double add = Double.parseDouble(item.split("add-")[1].replace("-", "."));
                    if (ConfigUtils2.getPlayerSlots(section, item + ".slot", player).contains(e.getSlot())) {
                        double total = guiPlayer.getAmount() + add;
                        // An increase that would pass the balance is refused and the amount is
                        // left as it was.
                        if (total > balance) {
                            AuctionUtils.sendMessage(player, ConfigUtils.getMessage(ConfigUtils.getLanguage(player), "lang.errors.not-enough-add-bid")
                                    .replace("%amount%", AuctionUtils.formatPrice(add))
                                    .replace("%bid%", AuctionUtils.formatPrice(auction.getPrice())));
                            return;
                        }
                        guiPlayer.setAmount(total);
                        // Redraws the clicked inventory in place and pushes the change to the
                        // client.
                        this.placeItems(guiPlayer.getAmount() - auction.getPrice(), auction.getPrice(), auction.getCurrency(),
                                e.getClickedInventory(), player);
                        player.updateInventory();
                    }
                } else if (item.startsWith("remove-")) {
                    double remove = Double.parseDouble(item.split("remove-")[1].replace("-", "."));
                    if (ConfigUtils2.getPlayerSlots(section, item + ".slot", player).contains(e.getSlot())) {
                        double total = guiPlayer.getAmount() - remove;
                        // Removing never drops the bid below the current price. Example: price
                        // 100, amount 103 and remove-10 give 93, raised to 100.
                        if (total < auction.getPrice()) total = auction.getPrice();
                        guiPlayer.setAmount(total);
                        this.placeItems(guiPlayer.getAmount() - auction.getPrice(), auction.getPrice(), auction.getCurrency(),
                                e.getClickedInventory(), player);
                        player.updateInventory();
                    }
                }
            }
        });
        return true;
    }

    private void placeItems(double added, double original, ACurrency currency, Inventory inventory, Player player) {
        this.placeSectionItems(added, original, currency, inventory, config.getConfigurationSection("clickable-items"), player);
        ConfigurationSection enterSection = config.getConfigurationSection("enter");
        // The clickable items are always drawn. The enter section is drawn only when present and
        // enabled.
        if (enterSection == null || !enterSection.getBoolean("enabled")) return;
        this.placeSectionItems(added, original, currency, inventory, enterSection, player);
    }

    private void placeSectionItems(double added, double original, ACurrency currency, Inventory inventory,
                                   ConfigurationSection section, Player player) {
        if (section == null) return;
        // [price] is original plus added. Example: added 5 and original 100 fill [added] 5,
        // [original] 100 and [price] 105, each with the currency prefix.
        Function<String, String> s = s1 -> s1.replace("[added]", currency.getCurrencyPrefix(AuctionUtils.formatPrice(added)))
                .replace("[original]", currency.getCurrencyPrefix(AuctionUtils.formatPrice(original)))
                .replace("[price]", currency.getCurrencyPrefix(AuctionUtils.formatPrice(original + added)));
        section.getKeys(false).forEach(clickableKey -> {
            // Applies s to single strings and line by line to string lists of each key's item
            // config.
            ItemStack item = ConfigUtils2.buildItem(section.getConfigurationSection(clickableKey), s, l ->
                    l.stream().map(s).collect(Collectors.toList()), true);
            // Items that fail to build and slots of -1 are skipped.
            ConfigUtils2.getPlayerSlots(section, clickableKey + ".slot", player).stream()
                    .filter(slot -> item != null && slot != -1).forEach(slot -> inventory.setItem(slot, item));
        });
    }

}
