/*
 * Lets a player price the item in hand and start an auction. open checks the held item, then
 * either resets or keeps the per-player draft stored on AuctionGuiPlayer (amount, bid or sell
 * mode, currency), renders the configured items and copies the held stack into the slot-auctioning
 * slots. The click handler edits that draft by adding or removing fixed steps, toggling the mode,
 * cycling the currency or taking typed input, and repaints the price items through updateItems
 * after each change. The accept slot hands the draft to CurrencyHelper on an async task, and the
 * inventory is closed on the main thread when processing reports back.
 */
package com.obsavex.playerauctions.gui.menu;

import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.AuctionPlugin;
import com.obsavex.playerauctions.auction.AuctionItemStack;
import com.obsavex.playerauctions.auction.CurrencyHelper;
import com.obsavex.playerauctions.menu.AuctionMenu;
import com.obsavex.playerauctions.gui.core.inventory.AuctionGuiHolder;
import com.obsavex.playerauctions.gui.core.inventory.MenuBuilder;
import com.obsavex.playerauctions.manager.AuctionManager;
import com.obsavex.playerauctions.manager.CommandToggles;
import com.obsavex.playerauctions.manager.ExpansionManager;
import com.obsavex.playerauctions.placeholder.CommandBuilder;
import com.obsavex.playerauctions.player.AuctionGuiPlayer;
import com.obsavex.playerauctions.utils.ChatUtils;
import com.obsavex.playerauctions.utils.ConfigItemUtil;
import com.obsavex.playerauctions.utils.ConfigManager;
import com.obsavex.playerauctions.utils.text.ColorFormatter;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class StartAuctionGui extends AuctionMenu {
    
    public StartAuctionGui(AuctionPlugin plugin, AuctionManager manager, CommandToggles menus) {
        super(plugin, manager, menus);
        if (!this.isActive()) return;
        // The callback always returns true; the slot's configured commands run first, then the
        // built-in controls are checked in order.
        this.inventory = new MenuBuilder(ConfigManager.getStartAuctionConfig().getInt("startauction.size"), this.getMenuName()).onClick((event, holder) -> {
            Player player = (Player) event.getWhoClicked();
            APlayer sender = manager.getAuctionPlayer(player.getUniqueId());
            AuctionGuiPlayer guiPlayer = (AuctionGuiPlayer) sender.getGUIPlayer();
            String configPath = this.findSlotPath(event.getSlot(), "startauction", new String[]{"clickable-items", "items"});
            if (configPath != null) {
                ConfigManager.getStartAuctionConfig().getStringList(configPath + ".commands").forEach(x -> ChatUtils.executeAction(player, x));
                ConfigManager.getStartAuctionConfig().getStringList(configPath + "." + event.getClick().name().toLowerCase() + "-commands").forEach(x -> ChatUtils.executeAction(player, x));
            }
            ConfigurationSection section = ConfigManager.getStartAuctionConfig().getConfigurationSection("startauction.clickable-items");
            // Built-in controls act only when a clickable-items section exists and
            // guiPlayer.notReady() is false.
            if (section != null && !guiPlayer.notReady()) {
                if (ConfigItemUtil.getSlots(section, "accept.slot").contains(event.getSlot())) {
                    // The amount and currency are read here, at click time, into the transaction.
                    CurrencyHelper transaction = new CurrencyHelper(guiPlayer.getAmount(), null, guiPlayer.getCurrency(), new AuctionItemStack(null, null), sender);
                    // Ready is cleared before the async task starts and is set again inside it,
                    // before process is called.
                    guiPlayer.setReady(false);
                    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                        sender.getGUIPlayer().setReady(true);
                        // The result callback only closes the inventory, going back to the main
                        // thread through runTask.
                        transaction.process(player, guiPlayer.isBid(), result -> Bukkit.getScheduler().runTask(plugin, player::closeInventory));
                    });
                    return true;
                } else if (ConfigItemUtil.getSlots(section, "sell.slot").contains(event.getSlot()) || ConfigItemUtil.getSlots(section, "bid.slot").contains(event.getSlot())) {
                    // The sell and bid slots flip the same flag; because updateSection draws only
                    // the item for the current mode, one visible slot acts as a toggle.
                    guiPlayer.setBid(!guiPlayer.isBid());
                    this.updateItems(guiPlayer.getAmount().doubleValue(), guiPlayer.isBid(), guiPlayer.getCurrency(), event.getClickedInventory());
                    return true;
                } else if (ConfigItemUtil.getSlots(section, "deny.slot").contains(event.getSlot())) {
                    player.closeInventory();
                    return true;
                } else if (ConfigItemUtil.getSlots(section, "currency.slot").contains(event.getSlot())) {
                    // Cycles through the registered currencies in list order.
                    guiPlayer.setCurrency(this.nextCurrency(guiPlayer.getCurrency()));
                    this.updateItems(guiPlayer.getAmount().doubleValue(), guiPlayer.isBid(), guiPlayer.getCurrency(), event.getClickedInventory());
                    return true;
                }

                ConfigurationSection enterSection = ConfigManager.getStartAuctionConfig().getConfigurationSection("startauction.enter");
                // The slot defaults to -1, so a missing item.slot never matches a clicked slot.
                if (enterSection != null && event.getSlot() == enterSection.getInt("item.slot", -1) && enterSection.getBoolean("enabled")) {
                    // The validator clamps typed input into [min-price, max-price], checking the
                    // maximum first. For example, with a minimum of 1 and a maximum of 1000, an
                    // input of 5000 becomes 1000 and 0.2 becomes 1; the validator always accepts.
                    guiPlayer.openEnterPrompt(enterSection, input -> {
                        double maxPrice = ConfigManager.getConfig().getDouble("settings.auction.max-price");
                        if (input.get() > maxPrice) {
                            input.set(maxPrice);
                        }

                        double minPrice = ConfigManager.getConfig().getDouble("settings.auction.min-price");
                        if (input.get() < minPrice) {
                            input.set(minPrice);
                        }
                        return true;
                    }, () -> this.open(sender, false, inventory -> {
                        this.updateItems(guiPlayer.getAmount().doubleValue(), guiPlayer.isBid(), guiPlayer.getCurrency(), inventory);
                    }));
                    return true;
                }


                // Keys carry their step in the name: the text after add- or remove- has its dashes
                // turned into a decimal point, so add-10 adds 10 and remove-0-5 subtracts 0.5.
                for (String key : section.getKeys(false)) {
                    if (key.startsWith("add-")) {
                        double toAdd = Double.parseDouble(key.split("add-")[1].replace("-", "."));
                        if (event.getSlot() != section.getInt(key + ".slot", -1)) continue;
                        double newAmount = guiPlayer.getAmount() + toAdd;
                        double maxPrice = ConfigManager.getConfig().getDouble("settings.auction.max-price");
                        // Adding clamps at max-price; for example, 990 plus add-50 with a maximum
                        // of 1000 stores 1000. Removing clamps at min-price in the same way.
                        if (newAmount > maxPrice) newAmount = maxPrice;
                        guiPlayer.setAmount(newAmount);
                        this.updateItems(guiPlayer.getAmount().doubleValue(), guiPlayer.isBid(), guiPlayer.getCurrency(), event.getClickedInventory());
                        // Pushes the repainted items to the client.
                        player.updateInventory();
                    } else if (key.startsWith("remove-")) {
                        double toRemove = Double.parseDouble(key.split("remove-")[1].replace("-", "."));
                        if (event.getSlot() != section.getInt(key + ".slot", -1)) continue;
                        double newAmount = guiPlayer.getAmount() - toRemove;
                        double minPrice = ConfigManager.getConfig().getDouble("settings.auction.min-price");
                        if (newAmount < minPrice) newAmount = minPrice;
                        guiPlayer.setAmount(newAmount);
                        this.updateItems(guiPlayer.getAmount().doubleValue(), guiPlayer.isBid(), guiPlayer.getCurrency(), event.getClickedInventory());
                        player.updateInventory();
                    }
                }
            }
            return true;
        });
        this.cacheItems("startauction", "items", null);
    }

    @Override
    public boolean isActive() {
        return ConfigManager.getStartAuctionConfig().getBoolean("startauction.enabled");
    }

    @Override
    public String getMenuName() {
        return ColorFormatter.colorize(ConfigManager.getStartAuctionConfig().getString("startauction.title"));
    }

    /**
     * renderBlank true resets the draft to its defaults: bid mode when startauction.default-type
     * is "bid" (case-insensitive), otherwise sell; the amount set to min-price; and the default
     * currency.
     */
    public void open(APlayer sender, boolean renderBlank, Consumer<Inventory> then) {
        Player player = sender.getPlayer();
        this.wakeSleepingPlayer(player);
        if (this.inventory == null) {
            ChatUtils.sendMessage((CommandSender) player, "&cThere was an error while loading the inventory.");
            return;
        }

        ItemStack item = player.getItemInHand();
        // An empty hand or a zero-size stack stops here with the invalid-item message, before any
        // draft is reset.
        if (item == null || item.getType() == Material.AIR || item.getAmount() <= 0) {
            ChatUtils.sendMessage((CommandSender) player, ConfigManager.getString(ConfigManager.getLang(), "lang.errors.invalid-item"));
            return;
        }

        double minPrice = ConfigManager.getConfig().getDouble("settings.auction.min-price");
        String defaultType = ConfigManager.getString(ConfigManager.getStartAuctionConfig(), "startauction.default-type");
        boolean isBid = defaultType.equalsIgnoreCase("bid");
        ACurrency currency = CurrencyHelper.defaultCurrency(((ExpansionManager) this.manager.getExpansionRegistry()).getCurrencies());
        if (renderBlank) {
            AuctionGuiPlayer guiPlayer = (AuctionGuiPlayer) sender.getGUIPlayer();
            guiPlayer.setBid(isBid);
            guiPlayer.setAmount(minPrice);
            guiPlayer.setCurrency(currency);
        }
        AuctionGuiHolder holder = this.manager.getMenuManager().create(this.inventory, s -> new CommandBuilder().parse((OfflinePlayer) player, (String) s));
        this.renderPage(holder, sender.getGUIPlayer());
        // Price items are painted from the defaults computed above even when renderBlank is false;
        // callers that keep a draft repaint through then.
        this.updateItems(minPrice, isBid, currency, holder.getInventory());
        List<Integer> slotSectionItem = ConfigItemUtil.getSlots(ConfigManager.getStartAuctionConfig().getConfigurationSection("startauction"), "slot-auctioning");
        // The held stack is placed in each configured slot-auctioning slot, skipping -1.
        slotSectionItem.stream().filter(x -> x != -1).forEach(x -> {
            holder.setSlotItem(x, item);
        });
        holder.show(player, then);
        ConfigManager.getStartAuctionConfig().getStringList("startauction.open-actions").forEach(x -> ChatUtils.executeAction(player, x));
    }

    /**
     * Clickable items are always repainted; enter items are repainted only when
     * startauction.enter.enabled is true.
     */
    private void updateItems(double amount, boolean isBid, ACurrency currency, Inventory inventory) {
        ConfigurationSection clickItems = ConfigManager.getStartAuctionConfig().getConfigurationSection("startauction.clickable-items");
        this.updateSection(amount, isBid, currency, inventory, clickItems);

        ConfigurationSection enterSection = ConfigManager.getStartAuctionConfig().getConfigurationSection("startauction.enter");
        if (enterSection != null && enterSection.getBoolean("enabled")) {
            this.updateSection(amount, isBid, currency, inventory, enterSection);
        }
    }

    private void updateSection(double amount, boolean isBid, ACurrency currency, Inventory inventory, ConfigurationSection section) {
        if (section == null) return;
        section.getKeys(false).forEach(key -> {
            // Only one of sell and bid is drawn: in bid mode the sell item is skipped, and in sell
            // mode the bid item.
            if ((key.equals("sell") && isBid) || (key.equals("bid") && !isBid)) return;
            String price = ChatUtils.formatNumber(amount);
            // [price] becomes the formatted amount wrapped by the currency's prefix and [currency]
            // becomes the currency name; the same function is applied to single strings and to
            // each entry of lists passed to createItem.
            Function<String, String> function = s -> s.replace("[price]", currency.getCurrencyPrefix(price)).replace("[currency]", currency.getCurrencyName());
            ItemStack item = ConfigItemUtil.createItem(section.getConfigurationSection(key), function, x -> x.stream().map(function).collect(Collectors.toList()), true);
            // Null items and slot -1 are skipped.
            ConfigItemUtil.getSlots(section, key + ".slot").stream().filter(x -> item != null && x != -1).forEach(x -> {
                inventory.setItem(x, item);
            });
        });
    }
    
    public ACurrency nextCurrency(ACurrency currency) {
        List<ACurrency> currencies = ((ExpansionManager) this.manager.getExpansionRegistry()).getCurrencies();
        // Wraps to the first currency after the last; for example, with three currencies, index 2
        // plus 1 equals the size, so index 0 is returned. A currency not in the list has index -1,
        // which also leads to index 0.
        return currencies.indexOf(currency) + 1 == currencies.size() ? currencies.get(0) : currencies.get(currencies.indexOf(currency) + 1);
    }
}
