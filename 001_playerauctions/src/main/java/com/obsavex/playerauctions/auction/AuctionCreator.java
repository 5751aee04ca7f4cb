package com.obsavex.playerauctions.auction;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.product.AProduct;
import com.obsavex.playerauctions.api.auction.recent.RecentAuctionType;
import com.obsavex.playerauctions.api.events.PlayerAuctionSellEvent;
import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.expansion.AProductProvider;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.command.framework.core.CommandContext;
import com.obsavex.playerauctions.command.framework.core.sub.SubCommand;
import com.obsavex.playerauctions.cooldown.CooldownHandler.Cooldown;
import com.obsavex.playerauctions.core.AuctionManager;
import com.obsavex.playerauctions.core.CurrencyRegistry;
import com.obsavex.playerauctions.commands.hooks.PlaceholderParser;
import com.obsavex.playerauctions.utils.AuctionUtils;
import com.obsavex.playerauctions.utils.ConfigUtils;
import com.obsavex.playerauctions.utils.CooldownType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Builds one listing for a seller: the constructor fixes currency and price, sell() runs the
 * checks and charges the fee, and createAuction() writes the row and registers the auction.
 */
public class AuctionCreator {

    /**
     * Players who have already been shown the fee confirmation; a second sell from them within the
     * expiry window goes through.
     */
    private final static List<CommandSender> confirmations = new ArrayList<>();
    /**
     * Held around the insert and generated-key read, which run on an async task, so concurrent
     * sales go through one at a time.
     */
    public final static Lock lock = new ReentrantLock();
    private final static Map<Player, ReentrantLock> playerLocks = new HashMap<>();
    private final AuctionManager plugin = AuctionManager.getInstance();
    private final AProductProvider<?> productProvider;
    private final AProduct product;
    private final double price;
    private final ACurrency currency;
    private final Integer amount;
    private final APlayer seller;

    public AuctionCreator(double price, Integer amount, List<ACurrency> currencies,
                          ACurrency currency, AProductProvider<?> productProvider, APlayer seller) {
        // A null amount is passed on as null; any other amount is widened to long.
        this(price, amount, currencies, currency, productProvider.setupProduct(amount == null ? null : (long) amount.intValue(),
                seller.getPlayer()), productProvider, seller);
    }

    public AuctionCreator(double price, Integer amount, List<ACurrency> currencies,
                          ACurrency currency, AProduct<?> product, AProductProvider<?> productProvider, APlayer seller) {
        this.productProvider = productProvider;
        this.product = product;
        // An explicit currency wins; otherwise the default is picked from the given list or, if
        // that list is null, from every registered currency.
        this.currency = currency == null ? defaultCurrency(currencies == null ? ((CurrencyRegistry) this.plugin.getExpansionRegistry()).getCurrencies() : currencies) : currency;
        // Prices are rounded to a whole number unless decimals are allowed and the currency
        // supports them; DecimalFormat rounds half-even, so 12.6 becomes 13 and 2.5 becomes 2.
        this.price = ConfigUtils.getConfig().getBoolean("settings.auction.allow-decimals") && this.currency.hasDecimalSupport() ? price : Double.parseDouble(new DecimalFormat("#").format(price));
        this.amount = amount;
        this.seller = seller;
        AuctionUtils.debug("Auction creator. Selected amount " + this.amount
                + ", Currency " + this.currency + ", Price " + this.price + ", Product " + product
                + ", Product provider " + this.productProvider);
    }

    public void removeAuction(DatabaseAuction auction) {
        auction.removeAuction(null, null);
    }

    public boolean isDisabledWorld(String world) {
        return ConfigUtils.getConfig().getStringList("settings.auction.disabled-worlds").contains(world);
    }

    public boolean isBlacklistedGamemode(GameMode gameMode) {
        return ConfigUtils.getConfig().getStringList("settings.auction.blacklisted-gamemodes").contains(gameMode.toString().toUpperCase());
    }

    /**
     * Stores the listing and fires the sell event; a cancelled event or an empty stored item
     * deletes the row and gives the product back. Does nothing if the seller is offline.
     */
    public void createAuction(boolean bidding, Consumer<Auction> consumer) {
        if (this.seller.getPlayer() == null) return;
        long id = -1L;
        try {
            lock.lock();
            Connection conn = this.plugin.getConnection();
            // The "server" column and its extra placeholder are added under the same flag, so
            // parameter 8 is set only in multi-server mode; keep all three in step.
            PreparedStatement ps = conn.prepareStatement("REPLACE INTO playerauctions_auctions(uuid, price, currency, item, expire, bidding, date"
                            + (AuctionManager.multiServer.get() ? ", server" : "")
                            + ") VALUES(?, ?, ?, ?, ?, ?, ?"
                            + (AuctionManager.multiServer.get() ? ", ?" : "") + ")",
                    Statement.RETURN_GENERATED_KEYS);
            ps.setString(1, String.valueOf(this.seller.getUUID()));
            ps.setDouble(2, this.price);
            ps.setString(3, this.currency.getName());
            ps.setBytes(4, this.product.getSerializableProduct().serialize());
            // Hours; -1 means no expiry and is stored unchanged. For 24 hours the stored value is
            // 86,400,000 - 60,000 = 86,340,000 ms.
            int expire = this.seller.getExpireTime(bidding);
            // hours to milliseconds, minus one minute
            ps.setLong(5, expire == -1 ? -1L : (long) (expire * 3600000L) - 60000L);
            ps.setBoolean(6, bidding);
            ps.setLong(7, new Date().getTime());
            if (AuctionManager.multiServer.get())
                ps.setString(8, AuctionUtils.getServerName(this.plugin));
            ps.executeUpdate();
            ResultSet rs = ps.getGeneratedKeys();
            if (rs.next())
                id = rs.getLong(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        lock.unlock();

        // -1 means no row was created or no key came back, so no event fires and no auction object
        // is built.
        if (id == -1L) return;
        DatabaseAuction auction = new DatabaseAuction(id, this.seller.getUUID());
        PlayerAuctionSellEvent sellEvent = new PlayerAuctionSellEvent(auction, this.seller.getPlayer());
        Bukkit.getPluginManager().callEvent(sellEvent);
        // Read back from the stored auction, so a product that serializes to nothing or to air
        // counts as a failed sale.
        ItemStack item = auction.getItem();
        // The seller is checked again because listeners ran in between and the player may have
        // left.
        if (!sellEvent.isCancelled() && item != null && item.getType() != Material.AIR && this.seller.getPlayer() != null) {
            AuctionUtils.debug("Successfully created a auction item");
            this.plugin.auctions.add(auction);
            if (consumer != null)
                consumer.accept(auction);
            // Add recent auction to player
            this.seller.addRecentAuction(auction.getID(), this.seller.getUUID(),
                    auction.getPrice(), auction.getCurrency(), auction.getSerializableProduct(), RecentAuctionType.AUCTIONED, null);
            sellEvent.postEvent();
        } else {
            // Roll back: delete the row, unlock the seller's GUI and return the product taken in
            // sell().
            this.removeAuction(auction);
            this.seller.getGUIPlayer().setReady(true);
            this.productProvider.giveProduct(this.product, this.seller.getPlayer());
        }
    }

    /**
     * Checks run in this order and stop at the first failure with a message: price bounds, auction
     * limit, world, cooldown, gamemode, damage, validity, amount, fee confirmation, readiness.
     * After that, cooldown is set, balance is checked, the product is taken and creation runs
     * async.
     */
    public void sell(Player player, boolean bidding, Consumer<Auction> consumer) {
        CooldownType cooldownType = bidding ?
                CooldownType.BIDDING
                : CooldownType.SELLING;
        Runnable cooldownRun = () -> {
            seller.getGUIPlayer().setReady(true);
            cooldownType.removeCooldown(player);
        };
        List categories = this.productProvider.getCategories(this.product);
        // Across all the product's categories the lowest minimum and the highest maximum apply, so
        // the loosest bound wins.
        double minPrice = AuctionPrices.lowestMinPrice(categories, this.currency);
        if (price < minPrice) {
            AuctionUtils.sendMessage(player, ConfigUtils.getString(ConfigUtils.getLanguage(player), "lang.errors.min-price")
                    .replace("%min%", this.currency.getCurrencyPrefix(AuctionUtils.formatNumber(minPrice))));
            return;
        }
        double maxPrice = AuctionPrices.highestMaxPrice(categories, this.currency);
        if (price > maxPrice) {
            AuctionUtils.sendMessage(player, ConfigUtils.getString(ConfigUtils.getLanguage(player), "lang.errors.max-price")
                    .replace("%max%", this.currency.getCurrencyPrefix(AuctionUtils.formatNumber(maxPrice))));
            return;
        }
        APlayer auctionPlayer = this.plugin.getAuctionPlayer(player.getUniqueId());
        long maxAuctions = auctionPlayer.getMaximumAuctions();
        // With a maximum of 5 and 5 in use, a sixth listing is refused.
        if (auctionPlayer.getUsedAuctions() >= maxAuctions) {
            AuctionUtils.sendMessage(player, ConfigUtils.getString(ConfigUtils.getLanguage(player), "lang.errors.too-many-auctions")
                    .replace("%amount%",AuctionUtils.formatNumber(maxAuctions)));
            return;
        }
        if (this.isDisabledWorld(player.getWorld().getName())) {
            AuctionUtils.sendMessage(player, ConfigUtils.getString(ConfigUtils.getLanguage(player), "lang.errors.disabled-world-sell"));
            return;
        }
        Cooldown cooldown = (bidding ?
                CooldownType.BIDDING
                : CooldownType.SELLING).getCooldown(player);
        if (cooldown != null) {
            AuctionUtils.sendMessage(player, ConfigUtils.getString(ConfigUtils.getLanguage(player), "lang.errors." + (bidding ? "bidding" : "sell") + "-cooldown")
                    .replace("%cooldown%", cooldown.getTimeLeft()));
            return;
        }

        if (isBlacklistedGamemode(player.getGameMode())) {
            AuctionUtils.sendMessage(player, ConfigUtils.getString(ConfigUtils.getLanguage(player), "lang.errors.invalid-gamemode"));
            return;
        }

        if (this.productProvider.isDamagedProduct(product, player) && ConfigUtils.getConfig().getBoolean("settings.auction.disallow-damaged-items")) {
            AuctionUtils.debug("Damaged product checker! Damaged? " + true);
            AuctionUtils.sendMessage(player, ConfigUtils.getString(ConfigUtils.getLanguage(player), "lang.errors.damaged-item"));
            return;
        }

        if (this.productProvider.isInvalidProduct(product, player)
                || auctionPlayer.getGUIPlayer().notReady()) {
            AuctionUtils.debug("Invalid item checker. Ready? " + !auctionPlayer.getGUIPlayer().notReady());
            AuctionUtils.sendMessage(player, ConfigUtils.getString(ConfigUtils.getLanguage(player), "lang.errors.invalid-item"));
            return;
        }
        // Null means no quantity was given; zero or negative is rejected.
        if (this.amount != null && this.amount < 1) {
            AuctionUtils.debug("Invalid item checker. Ready? " + !auctionPlayer.getGUIPlayer().notReady());
            AuctionUtils.sendMessage(player, ConfigUtils.getString(ConfigUtils.getLanguage(player), "lang.errors.invalid-item"));
            return;
        }

        // A flat fee, unless the rate setting is on; then it is a percent of the price, truncated:
        // price 1250 at rate 3 gives 37.5, so 37.
        double fee = auctionPlayer.getSellPrice();
        // If fee rate is enabled, check for that
        if (ConfigUtils.getConfig().getBoolean("settings.auction.economy.sell-price-rate") &&
                fee > 0) {
            fee = (int) (this.price * (fee / 100));
        }

        // Only sales with a fee need confirming. The expiry is in seconds, times 20 ticks.
        if (fee > 0 && ConfigUtils.getConfig().getBoolean("settings.auction.confirmation")
                && !confirmations.contains(player)) {
            AuctionUtils.sendMessage(player, ConfigUtils.getString(ConfigUtils.getLanguage(player), "lang.auction-confirmation")
                    .replace("%price%", this.currency.getCurrencyPrefix(AuctionUtils.formatNumber(fee))));
            confirmations.add(player);
            Bukkit.getScheduler().runTaskLater(this.plugin.getPlugin(), () -> confirmations.remove(player),
                    (20L * ConfigUtils.getConfig().getInt("settings.auction.confirmation-expire-time")));
            return;
        }
        // Cleared so the next sale asks for confirmation again.
        confirmations.remove(player);
        if (auctionPlayer.getGUIPlayer().notReady()) {
            AuctionUtils.sendMessage(player, ConfigUtils.getString(ConfigUtils.getLanguage(player), "lang.errors.invalid-item"));
            AuctionUtils.debug("Player is not ready! " + auctionPlayer.getGUIPlayer().notReady());
            cooldownRun.run();
            return;
        }
        // Not ready until cooldownRun or the delayed tasks below reset it, so a second sell in the
        // meantime fails the readiness checks.
        auctionPlayer.getGUIPlayer().setReady(false);
        List<Runnable> runnables = new ArrayList<>();
        double finalFee = fee;
        // Holding pa.cooldown.<second underscore-separated part of the key, lowercased> skips the
        // cooldown; the key must contain an underscore.
        if (!player.hasPermission("pa.cooldown." + cooldownType.key.split("_")[1].toLowerCase()))
            cooldownType.setCooldown(player, ConfigUtils.getConfig().getInt("settings." + (bidding ? "bidding" : "auction") + ".cooldown"));

        if (!player.isOnline()) return;
        // The result comes back through this callback, so everything that follows runs only once
        // the balance is known.
        this.currency.hasBalance(auctionPlayer, finalFee, hasMoney -> {
            // A fee of -1 skips the balance check and the withdrawal.
            if (finalFee != -1.0) {
                if (!hasMoney) {
                    AuctionUtils.sendMessage(player, ConfigUtils.getString(ConfigUtils.getLanguage(player), "lang.errors.money-not-enough-sell")
                            .replace("%price%", this.currency.getCurrencyPrefix(AuctionUtils.formatNumber(finalFee))));
                    cooldownRun.run();
                    return;
                } else
                    runnables.add(() -> {
                        this.currency.withdraw(auctionPlayer, finalFee);
                        AuctionUtils.sendMessage(player, ConfigUtils.getString(ConfigUtils.getLanguage(player), "lang.money-taken")
                                .replace("%price%", this.currency.getCurrencyPrefix(AuctionUtils.formatNumber(finalFee))));
                    });
            }
            // Creation runs on an async task because it writes to the database.
            Runnable createItemRunnable = () -> Bukkit.getScheduler().runTaskAsynchronously(this.plugin.getPlugin(), () -> {
                if (!player.isOnline()) return;
                // With stacking on, a match is an unexpired listing of the same seller with a
                // similar product, the same original price, the same bidding mode and the same
                // currency.
                Auction existingItem = ConfigUtils.getConfig().getBoolean("settings.auction.stack-exact-item") ?
                        this.plugin.getPlayerAuctions().stream()
                                .filter(auction -> auction.getSerializableProduct().getProductProvider(this.plugin)
                                        .isSimilarProduct(this.product.getSerializableProduct(), auction.getSerializableProduct())
                                        && auction.getOriginalPrice() == this.price
                                        && auction.getAuctionPlayer().getUUID().equals(this.seller.getUUID())
                                        && !auction.hasExpired()
                                        && auction.isBidding() == bidding
                                        && auction.getCurrency().equals(this.currency))
                                .findFirst().orElse(null)
                        : null;
                // Bidding listings are never stacked.
                if (existingItem != null && !existingItem.isBidding()) {
                    long amount = this.product.getSerializableProduct().getAmount();
                    // Per-unit price of the existing listing: 64 items at 128 gives 2, so adding
                    // 16 makes 80 items at 160.
                    double customPrice = existingItem.getPrice() / existingItem.getItemAmount();
                    existingItem.setProduct(existingItem.getSerializableProduct(), (existingItem.getItemAmount() + amount));
                    existingItem.setPrice(existingItem.getPrice() + (customPrice * amount));
                    if (consumer != null)
                        consumer.accept(existingItem);
                    // Give a 5 tick delay
                    Bukkit.getScheduler().runTaskLater(this.plugin.getPlugin(),
                            () -> auctionPlayer.getGUIPlayer().setReady(true), 5L);
                    AuctionUtils.sendMessage(player, ConfigUtils.getString(ConfigUtils.getLanguage(player), "lang.auction-added")
                            .replace("%amount%", AuctionUtils.formatNumber(amount))
                            .replace("%price%", existingItem.getCurrency().getCurrencyPrefix(AuctionUtils.formatNumber(existingItem.getPrice())))
                            .replace("%priceper%", AuctionUtils.formatNumber(customPrice)));
                    return;
                }
                this.createAuction(bidding, auction -> {
                    AuctionUtils.sendMessage(player, ConfigUtils.getString(ConfigUtils.getLanguage(player), "lang.auction-" + (bidding ? "bid" : "sell"))
                            .replace("%item%", auction.getPrettyItemName(true))
                            .replace("%price%", this.currency.getCurrencyPrefix(AuctionUtils.formatNumber(this.price)))
                            .replace("%amount%", AuctionUtils.formatNumber(auction.getSerializableProduct().getAmount())));
                    ConfigUtils.getConfig().getStringList("settings." + (bidding ? "bidding" : "auction") + ".commands").forEach(command ->
                            AuctionUtils.runCommand(player, new PlaceholderParser().setPlaceholders((OfflinePlayer) player,
                                    command
                                            .replace("%price%", this.currency.getCurrencyPrefix(AuctionUtils.formatNumber(this.price)))
                                            .replace("%amount%", AuctionUtils.formatNumber(auction.getSerializableProduct().getAmount()))
                                            .replace("%item%", auction.getPrettyItemName(true)))));
                    runnables.forEach(Runnable::run);
                    if (consumer != null)
                        consumer.accept(auction);
                    // Give a 5 tick delay
                    Bukkit.getScheduler().runTaskLater(this.plugin.getPlugin(), () ->
                            auctionPlayer.getGUIPlayer().setReady(true), 5L);
                });
            });
            // Re-checked here because the callback may run well after the earlier checks.
            if (!this.productProvider.isCorrect(this.product, player)) {
                AuctionUtils.debug("Invalid item checker. Same item?");
                AuctionUtils.sendMessage(player, ConfigUtils.getString(ConfigUtils.getLanguage(player), "lang.errors.invalid-item"));
                cooldownRun.run();
                return;
            }
            if (!player.isOnline()) return;
            // The product leaves the inventory before the async insert; createAuction returns it
            // if the listing fails.
            this.productProvider.takeProduct(this.product, player);
            createItemRunnable.run();
        });
    }

    /**
     * Parses "<sub> <price> [currency words] [quantity]". With currency "Gold Coins" and args
     * sell, 100, Gold, Coins, 5, the length is 4 and the quantity comes from args[4], which is 5.
     */
    public static void handleSellCommand(SubCommand sub, CommandContext context, Player player, String[] args, boolean bidding) {
        AuctionManager plugin = AuctionManager.getInstance();
        String quantityType = ConfigUtils.getString(ConfigUtils.getConfig(), "settings.auction.quantity-type").toUpperCase();
        // An empty setting counts as DISABLED.
        if (quantityType.isEmpty()) quantityType = "DISABLED";
        int length = 2;
        List<ACurrency> currencies = ((CurrencyRegistry) plugin.getExpansionRegistry()).getCurrencies();
        // Digits are stripped so a trailing quantity does not spoil the name: "Gold Coins 5"
        // becomes "Gold Coins".
        String currencyArg = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length))
                .replaceAll("[0-9]", "").trim() : "";
        // Looked up only when a currency could have been typed and more than one is registered;
        // otherwise null, which selects the default.
        ACurrency currencyType = args.length > 2 && currencies.size() > 1 ? currencies.stream()
                .filter(currency -> currency.getCurrencyName().equalsIgnoreCase(currencyArg))
                .findFirst().orElse(null) : null;
        // Adds one for each word in the chosen currency's name.
        length = (int) (length + IntStream.range(0,
                currencyType == null ? 0 : currencyType.getCurrencyName().split(" ").length)
                .count());
        // REQUIRED needs one more argument, for the quantity.
        if (args.length < length || (quantityType.equals("REQUIRED") && args.length < length + 1)) {
            sub.sendUsage(context);
            return;
        }
        double price;
        Integer quantity = null;
        try {
            price = Double.parseDouble(args[1]);
            // With DISABLED, or with no extra argument, quantity stays null.
            if (!quantityType.equals("DISABLED") && args.length > length) {
                quantity = Integer.parseInt(args[length]);
            }
        } catch (Throwable ex) {
            AuctionUtils.sendMessage(player, ConfigUtils.getString(ConfigUtils.getLanguage(player), "lang.errors.not-a-number"));
            return;
        }
        // parseDouble accepts "NaN", so it is rejected separately.
        if (Double.isNaN(price)) {
            AuctionUtils.sendMessage(player, ConfigUtils.getString(ConfigUtils.getLanguage(player), "lang.errors.not-a-number"));
            return;
        }
        APlayer auctionPlayer = plugin.getAuctionPlayer(player.getUniqueId());
        if (auctionPlayer.getPlayer() == null) return;
        AuctionCreator auctionCreator = new AuctionCreator(price, quantity, currencies, currencyType, AuctionCreator.defaultProductProvider(), auctionPlayer);
        auctionCreator.sell(player, bidding, null);
    }

    /**
     * Matches "<default-currency> Currency" ignoring case, with "Vault Currency" when the setting
     * is blank, and falls back to the first entry. orElse evaluates get(0) every time, so the list
     * must not be empty.
     */
    public static ACurrency defaultCurrency(List<ACurrency> currency) {
        String defaultCurrencyName = ConfigUtils.getString(ConfigUtils.getConfig(),"settings.default-currency");
        String vaultName = (defaultCurrencyName.isEmpty() ? "Vault" : defaultCurrencyName) + " Currency";
        return currency.stream().filter(c -> c.getName().equalsIgnoreCase(vaultName)).findFirst().orElse(currency.get(0));
    }

    /**
     * Same lookup for products: "<default-product> Product", or "Item Product" when blank, else
     * the first provider; the list must not be empty.
     */
    public static AProductProvider defaultProductProvider() {
        String defaultProductName = ConfigUtils.getString(ConfigUtils.getConfig(),"settings.default-product");
        List<AProductProvider> productProviders = ((CurrencyRegistry) AuctionManager.getInstance().getExpansionRegistry()).getProductProviders();
        String defaultProductProviderName = (defaultProductName.isEmpty() ? "Item" : defaultProductName) + " Product";
        return productProviders.stream().filter(c -> c.getName().equalsIgnoreCase(defaultProductProviderName))
                .findFirst().orElse(productProviders.get(0));
    }

    public static class Filter {

        private final List<Rule> rules = new ArrayList<>();
        protected final boolean whitelist;

        public Filter(boolean whitelist) {this.whitelist = whitelist;}

        public void addRule(Rule rule) {this.rules.add(rule);}

        /**
         * True means filtered out: with a whitelist, when no rule matches; with a blacklist, when
         * any rule matches. With no rules, a whitelist gives true and a blacklist gives false.
         */
        public boolean matches() {
            // anyMatch stops at the first matching rule, so later rules are neither tested nor
            // logged.
            boolean anyMatch = this.rules.stream().anyMatch(rule ->
            {
                boolean value = rule.test.test(rule.values);
                if (this.whitelist == value) {
                    AuctionUtils.debug("Blacklist match. Whitelist == match");
                    return value;
                }
                AuctionUtils.debug(rule.message);
                return value;
            });
            boolean result = (anyMatch && this.whitelist);
            if (result) {
                AuctionUtils.debug("Blacklist result. Whitelist && anyMatch. Success.");
                return false;
            }
            AuctionUtils.debug("Blacklist result. whitelist " + this.whitelist + ", anyMatch " + anyMatch);
            return this.whitelist || anyMatch;
        }


        /**
         * A predicate that is applied to its own stored values, plus a debug message for when its
         * result differs from the filter mode.
         */
        public static class Rule {
            private final Collection<String> values;
            private final Predicate<Collection<String>> test;
            private final String message;

            public Rule(Collection<String> values, Predicate<Collection<String>> test, String message) {
                this.values = values;
                this.test = test;
                this.message = message;
            }
        }
    }
}
