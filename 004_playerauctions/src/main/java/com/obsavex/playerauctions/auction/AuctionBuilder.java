/*
 * Turns a sell or bid request into a stored listing. startAuction parses the command arguments
 * into price, currency and quantity and builds an instance; the constructor settles the currency,
 * internal currency and price rounding. create() runs the player-side checks in a fixed order, may
 * ask for a fee confirmation, checks the balance, takes the product and hands off to an async
 * task. That task either stacks the product onto a matching listing or calls start(), which
 * inserts the row under the shared lock and registers the auction only if the sell event is not
 * cancelled. The static confirmations list and databaseLock are shared by every builder.
 */
package com.obsavex.playerauctions.auction;

import com.obsavex.playerauctions.action.ActionType;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.product.AProduct;
import com.obsavex.playerauctions.api.auction.recent.RecentAuctionType;
import com.obsavex.playerauctions.api.events.AuctionEvent;
import com.obsavex.playerauctions.api.events.auction.PlayerAuctionSellEvent;
import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.expansion.AProductProvider;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.core.AuctionPlugin;
import com.obsavex.playerauctions.gui.ClickState;
import com.obsavex.playerauctions.gui.PlayerData;
import com.obsavex.playerauctions.gui.auction.AuctionConfirmSettings;
import com.obsavex.playerauctions.lib.command.api.CommandContext;
import com.obsavex.playerauctions.lib.command.api.base.SubCommand;
import com.obsavex.playerauctions.utils.AuctionAction;
import com.obsavex.playerauctions.utils.ItemUtils;
import com.obsavex.playerauctions.utils.LangConfig;
import com.obsavex.playerauctions.utils.MessageUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Builds one listing for a seller: the constructor fixes currency and price, create() runs the
 * checks and charges the listing fee, and start() writes the row and registers the auction.
 */
public class AuctionBuilder {

    /**
     * Senders with a fee confirmation pending. A second create() for a sender already in this list
     * goes past the confirmation step, and the entry is removed on that pass, on a declined menu,
     * or when the expiry task runs.
     */
    private final static List<CommandSender> confirmations = new ArrayList<>();
    /**
     * Held around each insert and generated-key read (auctions and recents), which run on async
     * tasks, so concurrent writes go through one at a time.
     */
    public final static Lock databaseLock = new ReentrantLock();
    private final AuctionPlugin plugin = AuctionPlugin.getImplementation();
    /**
     * Supplies the categories, checks, take and give-back operations for the product.
     */
    private final AProductProvider<?> productProvider;
    private final AProduct product;
    private final double price;
    private final ACurrency currency;
    /**
     * May be null: the currency then has no internal currency, or none was named.
     */
    private final String internalCurrency;
    private final Long amount;
    private final APlayer seller;

    /**
     * Takes the product from the seller's hand; a null amount means the whole stack.
     */
    public AuctionBuilder(double price, Long amount, List<ACurrency> currencies, ACurrency currency,
                          String internalCurrency, AProductProvider<?> productProvider, APlayer seller) {
        // The product is set up from the seller's online player, so this constructor needs the
        // seller to be online.
        this(price, amount, currencies, currency, internalCurrency, productProvider.setupProduct(amount, seller.getPlayer()), productProvider, seller);
    }

    /**
     * For an already built product; with no currency given, the default is picked from every
     * registered currency.
     */
    public AuctionBuilder(double price, Long amount, ACurrency currency, String internalCurrency,
                          AProduct<?> product, AProductProvider<?> productProvider, APlayer seller) {
        this(price, amount, null, currency, internalCurrency, product, productProvider, seller);
    }

    private AuctionBuilder(double price, Long amount, List<ACurrency> currencies, ACurrency currency,
                           String internalCurrency, AProduct<?> product, AProductProvider<?> productProvider, APlayer seller) {
        this.productProvider = productProvider;
        this.product = product;
        // An explicit currency wins; otherwise the default is picked from the given list or, if
        // that list is null, from every registered currency, together with its default internal
        // currency.
        this.currency = currency == null ? getDefaultCurrency(currencies == null ? this.plugin.getExpansionRegistry().getExpansions(ACurrency.class) : currencies) : currency;
        // The default internal currency is used only when both currency and internal currency are
        // null; a null currency with an explicit internal currency keeps that internal currency.
        this.internalCurrency = currency == null && internalCurrency == null ? getDefaultInternalCurrency() : internalCurrency;
        // Without decimals the price is rounded by DecimalFormat's default half-even rule: 12.5
        // becomes 12 and 13.5 becomes 14.
        this.price = LangConfig.getConfig().getBoolean("settings.auction.allow-decimals") && this.currency.hasDecimalSupport() ? price : Double.parseDouble(new DecimalFormat("#").format(price));
        this.amount = amount;
        this.seller = seller;
        MessageUtils.logMinor("Auction builder. Selected amount " + this.amount
                + ", Currency " + this.currency + ", Internal currency " + this.internalCurrency
                + ", Price " + this.price + ", Product " + product
                + ", Product provider " + this.productProvider);
    }

    public boolean isDisabledWorld(String world) {
        // The world name must match a list entry exactly, case included.
        return LangConfig.getConfig().getStringList("settings.auction.disabled-worlds").contains(world);
    }

    public boolean isBlacklistedGamemode(GameMode gameMode) {
        // The game mode's upper-case enum name is looked up case-sensitively, so list entries must
        // be written in upper case, e.g. CREATIVE.
        return LangConfig.getConfig().getStringList("settings.auction.blacklisted-gamemodes").contains(gameMode.toString().toUpperCase());
    }

    /**
     * Stores the listing and fires the sell event; a cancelled event or an empty stored item
     * deletes the row and runs onFailure (the caller gives back what it took). Does nothing if the
     * seller is offline. The expire time is in hours, -1 for none.
     */
    public void start(boolean bidding, Runnable onFailure, int expire, Consumer<Auction> consumer) {
        // The seller may be offline when the auction comes through the API (an imported listing):
        // it then has no world.
        Player player = this.seller.getPlayer();
        // Stays -1 if the insert throws or returns no generated key, which sends the flow to
        // onFailure.
        long id = -1L;
        // Only the insert and the key read run under the lock; the sell event and any rollback run
        // after it is released.
        databaseLock.lock();
        try {
            Connection conn = this.plugin.getConnection();
            // The "server" column and its extra placeholder are added under the same flag, so
            // parameter 9 is set only with MySQL; keep all three in step.
            try (PreparedStatement ps = conn.prepareStatement("REPLACE INTO " + this.plugin.getTablePrefix() + "auctions(uuid, world, price, currency, item, expire, bidding, date"
                            + (AuctionPlugin.mysqlEnabled.get() ? ", server" : "")
                            + ") VALUES(?, ?, ?, ?, ?, ?, ?, ?"
                            + (AuctionPlugin.mysqlEnabled.get() ? ", ?" : "") + ")",
                    Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, String.valueOf(this.seller.getUUID()));
                // Null when the seller is offline, as there is then no world to record.
                ps.setString(2, player == null ? null : player.getWorld().getName());
                ps.setDouble(3, this.price);
                // Written as "name±internal", the form AuctionImpl splits back.
                ps.setString(4, this.currency.getName() + (this.internalCurrency != null ? "\u00b1" + this.internalCurrency : ""));
                // The product is stored as the bytes its serializable form produces.
                ps.setBytes(5, this.product.getSerializableProduct().serialize());
                // hours to milliseconds, minus one minute; -1 means no expiry and is stored
                // unchanged. For 24 hours the stored value is 86,400,000 - 60,000 = 86,340,000 ms.
                ps.setLong(6, expire == -1 ? -1L : expire * 3600000L - 60000L);
                ps.setBoolean(7, bidding);
                // Creation time in milliseconds since the epoch.
                ps.setLong(8, new Date().getTime());
                if (AuctionPlugin.mysqlEnabled.get())
                    ps.setString(9, ItemUtils.getServerName(this.plugin));
                ps.executeUpdate();
                // The generated key is the new auction's id, used for the in-memory auction and
                // for any later rollback.
                ResultSet rs = ps.getGeneratedKeys();
                if (rs.next())
                    id = rs.getLong(1);
            }
        } catch (Exception e) {
            // The error is only printed; id keeps -1, so the caller's onFailure runs below.
            e.printStackTrace();
        }
        databaseLock.unlock();

        if (id == -1L) {
            if (onFailure != null) onFailure.run();
            return;
        }
        AuctionImpl auction = new AuctionImpl(id, this.seller.getUUID());
        // An effectively final copy of id for use inside the event lambda.
        long auctionId = id;
        AuctionEvent.callEvent(new PlayerAuctionSellEvent(auction, player), sellEvent -> {
            // The item is read from the new auction; a null or AIR item counts as a failed
            // listing.
            ItemStack item = auction.getItem();
            // A seller who was online is checked again because listeners ran in between and the
            // player may have left.
            if (!sellEvent.isCancelled() && item != null && item.getType() != Material.AIR && (player == null || this.seller.getPlayer() != null)) {
                MessageUtils.logMinor("Successfully created a auction item");
                // The auction reaches the in-memory list only on this success path; the event
                // consumer runs after the listeners.
                this.plugin.auctions.add(auction);
                ((PlayerData) this.seller).cachedAuctions = null;
                if (consumer != null)
                    consumer.accept(auction);
                // Add recent auction to player
                this.seller.addRecentAuction(auction, this.seller.getUUID(), auction.getPrice(), auction.getCurrency(),
                        auction.getInternalCurrency(), auction.getSerializableProduct(), RecentAuctionType.AUCTIONED, null);
                // Actions queued by listeners run only here, after the auction is listed and
                // recorded as a recent AUCTIONED entry; the rollback path does not run them.
                sellEvent.postEvent();
                return;
            }
            // Roll back: the auction was never listed, so its row is deleted here.
            try (PreparedStatement ps = this.plugin.getConnection().prepareStatement("DELETE FROM " + this.plugin.getTablePrefix() + "auctions WHERE id = ?")) {
                ps.setLong(1, auctionId);
                ps.executeUpdate();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (onFailure != null) onFailure.run();
        });
    }

    public void create(Player player, boolean bidding, Consumer<Auction> consumer) {
        // Bids and sales keep separate cooldowns.
        AuctionAction cooldownType = bidding ? AuctionAction.bid : AuctionAction.sell;
        // Used on failures after the cooldown may already be set: it marks the player ready again
        // and clears the cooldown so a failed attempt costs nothing.
        Runnable cooldownRun = () -> {
            seller.getGUIPlayer().setReady(true);
            cooldownType.removeCooldown(player);
        };
        // Price limits come from the product's configured categories for this currency.
        List categories = this.productProvider.getCategories(this.product);
        double minPrice = ConfiguredCategory.getMinPrice(categories, this.currency);
        if (price < minPrice) {
            ItemUtils.sendMessage(player, LangConfig.getMessage(LangConfig.getLang(player), "lang.errors.min-price")
                    .replace("%min%", this.currency.getCurrencyPrefix(this.internalCurrency, ItemUtils.formatNumber(minPrice))));
            return;
        }
        double maxPrice = ConfiguredCategory.getMaxPrice(categories, this.currency);
        if (price > maxPrice) {
            ItemUtils.sendMessage(player, LangConfig.getMessage(LangConfig.getLang(player), "lang.errors.max-price")
                    .replace("%max%", this.currency.getCurrencyPrefix(this.internalCurrency, ItemUtils.formatNumber(maxPrice))));
            return;
        }
        APlayer auctionPlayer = this.plugin.getAuctionPlayer(player.getUniqueId());
        long maxAuctions = auctionPlayer.getMaximumAuctions();
        // The limit is inclusive: with a maximum of 5 and 5 auctions in use, the sale is refused.
        if (auctionPlayer.getUsedAuctions(player) >= maxAuctions) {
            ItemUtils.sendMessage(player, LangConfig.getMessage(LangConfig.getLang(player), "lang.errors.too-many-auctions")
                    .replace("%amount%", ItemUtils.formatNumber(maxAuctions)));
            return;
        }
        if (this.isDisabledWorld(player.getWorld().getName())) {
            ItemUtils.sendMessage(player, LangConfig.getMessage(LangConfig.getLang(player), "lang.errors.disabled-world-sell"));
            return;
        }
        ActionType.Cooldown cooldown = cooldownType.getCooldown(player);
        if (cooldown != null) {
            ItemUtils.sendMessage(player, LangConfig.getMessage(LangConfig.getLang(player), "lang.errors." + (bidding ? "bidding" : "sell") + "-cooldown")
                    .replace("%cooldown%", cooldown.getFormattedTime()));
            return;
        }

        if (isBlacklistedGamemode(player.getGameMode())) {
            ItemUtils.sendMessage(player, LangConfig.getMessage(LangConfig.getLang(player), "lang.errors.invalid-gamemode"));
            return;
        }

        // The provider is asked first; a damaged product is refused only when
        // disallow-damaged-items is on.
        if (this.productProvider.isDamagedProduct(product, player) && LangConfig.getConfig().getBoolean("settings.auction.disallow-damaged-items")) {
            MessageUtils.logMinor("Damaged product checker! Damaged? " + true);
            ItemUtils.sendMessage(player, LangConfig.getMessage(LangConfig.getLang(player), "lang.errors.damaged-item"));
            return;
        }

        if (this.productProvider.isInvalidProduct(product, player)
                || auctionPlayer.getGUIPlayer().notReady()) {
            MessageUtils.logMinor("Invalid item checker. Ready? " + !auctionPlayer.getGUIPlayer().notReady());
            ItemUtils.sendMessage(player, LangConfig.getMessage(LangConfig.getLang(player), "lang.errors.invalid-item"));
            return;
        }
        // A null amount means the whole stack; an explicit amount must be at least 1.
        if (this.amount != null && this.amount < 1) {
            MessageUtils.logMinor("Invalid item checker. Ready? " + !auctionPlayer.getGUIPlayer().notReady());
            ItemUtils.sendMessage(player, LangConfig.getMessage(LangConfig.getLang(player), "lang.errors.invalid-item"));
            return;
        }

        // The listing fee: a flat amount, or with the rate setting a percent of the price.
        double fee = auctionPlayer.getSellPrice(this.price);

        // Confirmation is asked only when there is a positive fee, the setting is on and the
        // player has no pending confirmation.
        if (fee > 0 && LangConfig.getConfig().getBoolean("settings.auction.confirmation")
                && !confirmations.contains(player)) {
            confirmations.add(player);
            // The setting is in seconds and the scheduler counts ticks at 20 per second: 30
            // seconds gives 600 ticks.
            this.plugin.getPlugin().getPluginScheduler().runTaskLater(task -> confirmations.remove(player),
                    (20L * LangConfig.getConfig().getInt("settings.auction.confirmation-expire-time")));
            // The confirm menu holds the pending sale; accepting runs this creation again.
            AuctionConfirmSettings confirmMenu = this.plugin.getGuiHandler().getMenu(AuctionConfirmSettings.class);
            // With the menu disabled the fee is announced in chat and the method returns; running
            // the command again while the player is still in the list skips this step and goes on.
            if (confirmMenu.isEnabled()) {
                ClickState state = (ClickState) auctionPlayer.getGUIPlayer();
                state.setBuilder(this);
                // Declining removes the pending entry, so the next attempt asks for confirmation
                // again.
                state.setCallback(accepted -> {
                    if (accepted) this.create(player, bidding, consumer);
                    else confirmations.remove(player);
                });
                confirmMenu.open(player);
                return;
            }
            ItemUtils.sendMessage(player, LangConfig.getMessage(LangConfig.getLang(player), "lang.auction-confirmation")
                    .replace("%price%", this.currency.getCurrencyPrefix(this.internalCurrency, ItemUtils.formatNumber(fee))));
            return;
        }
        // Past this point the confirmation, if any, has been used up.
        confirmations.remove(player);
        if (auctionPlayer.getGUIPlayer().notReady()) {
            ItemUtils.sendMessage(player, LangConfig.getMessage(LangConfig.getLang(player), "lang.errors.invalid-item"));
            MessageUtils.logMinor("Player is not ready! " + auctionPlayer.getGUIPlayer().notReady());
            cooldownRun.run();
            return;
        }
        // Marks this player as busy so concurrent attempts fail the ready checks; it is reset by
        // cooldownRun, the failure callback or the 5-tick tasks below.
        auctionPlayer.getGUIPlayer().setReady(false);
        List<Runnable> runnables = new ArrayList<>();
        // Holding pa.cooldown.<second underscore-separated part of the name, lowercased> skips
        // the cooldown: pa.cooldown.sell or pa.cooldown.bid.
        if (!player.hasPermission("pa.cooldown." + cooldownType.getName().split("_")[1].toLowerCase()))
            cooldownType.setCooldown(player, LangConfig.getConfig().getInt("settings." + (bidding ? "bidding" : "auction") + ".cooldown"));

        // Stops before the balance check if the player has gone offline.
        if (!player.isOnline()) return;
        this.currency.hasBalance(auctionPlayer, fee, this.internalCurrency, hasMoney -> {
            // A fee of -1.0 skips both the balance result and any charge.
            if (fee != -1.0) {
                if (!hasMoney) {
                    ItemUtils.sendMessage(player, LangConfig.getMessage(LangConfig.getLang(player), "lang.errors.money-not-enough-sell")
                            .replace("%price%", this.currency.getCurrencyPrefix(this.internalCurrency, ItemUtils.formatNumber(fee))));
                    cooldownRun.run();
                    return;
                } else
                    runnables.add(() -> {
                        this.currency.withdraw(auctionPlayer, fee, this.internalCurrency, null);
                        ItemUtils.sendMessage(player, LangConfig.getMessage(LangConfig.getLang(player), "lang.money-taken")
                                .replace("%price%", this.currency.getCurrencyPrefix(this.internalCurrency, ItemUtils.formatNumber(fee))));
                    });
            }
            // Creation runs on an async task because it writes to the database.
            // The product is already taken, so a seller who leaves before this runs still gets the
            // listing (start() stores an offline seller's auction).
            Runnable createItemRunnable = () -> this.plugin.getPlugin().getPluginScheduler().runTaskAsync(task -> {
                // With stack-exact-item on, the first listing is looked for that has a similar
                // product and the same original price, seller, bidding flag, currency and internal
                // currency, and has not expired.
                Auction existingItem = LangConfig.getConfig().getBoolean("settings.auction.stack-exact-item") ?
                        this.plugin.getPlayerAuctions().stream()
                                .filter(auction -> auction.getSerializableProduct().getProductProvider(this.plugin)
                                        .isSimilarProduct(this.product.getSerializableProduct(), auction.getSerializableProduct())
                                        && auction.getOriginalPrice() == this.price
                                        && auction.getAuctionPlayer().getUUID().equals(this.seller.getUUID())
                                        && !auction.hasExpired()
                                        && auction.isBidding() == bidding
                                        && auction.getCurrency().equals(this.currency)
                                        && Objects.equals(auction.getInternalCurrency(), this.internalCurrency))
                                .findFirst().orElse(null)
                        : null;
                // Bidding listings are not stacked; the new product then goes through start() as
                // its own listing.
                if (existingItem != null && !existingItem.isBidding()) {
                    long amount = this.product.getSerializableProduct().getAmount();
                    // The existing per-unit price is kept: 3 items at 30 give 10 each, and adding
                    // 2 makes 5 items priced 30 + 10 × 2 = 50.
                    double customPrice = existingItem.getPrice() / existingItem.getItemAmount();
                    existingItem.setProduct(existingItem.getSerializableProduct(), (existingItem.getItemAmount() + amount));
                    existingItem.setPrice(existingItem.getPrice() + (customPrice * amount));
                    // The listing fee is charged for a stacked listing as for a new one.
                    runnables.forEach(Runnable::run);
                    if (consumer != null)
                        consumer.accept(existingItem);
                    // Give a 5 tick delay
                    this.plugin.getPlugin().getPluginScheduler().runTaskLater(
                            later -> auctionPlayer.getGUIPlayer().setReady(true), 5L);
                    ItemUtils.sendMessage(player, LangConfig.getMessage(LangConfig.getLang(player), "lang.auction-added")
                            .replace("%amount%", ItemUtils.formatNumber(amount))
                            .replace("%price%", existingItem.getCurrency().getCurrencyPrefix(existingItem.getInternalCurrency(), ItemUtils.formatNumber(existingItem.getPrice())))
                            .replace("%priceper%", ItemUtils.formatNumber(customPrice)));
                    return;
                }
                // The failure callback gives the taken product back and marks the player ready;
                // the expiry hours come from the seller.
                this.start(bidding, () -> {
                    // The listing failed: the player gets the product back and may try again.
                    auctionPlayer.getGUIPlayer().setReady(true);
                    this.productProvider.giveProduct(this.product, player);
                }, this.seller.getExpireTime(bidding), auction -> {
                    ItemUtils.sendMessage(player, LangConfig.getMessage(LangConfig.getLang(player), "lang.auction-" + (bidding ? "bid" : "sell"))
                            .replace("%item%", auction.getPrettyItemName(true))
                            .replace("%price%", this.currency.getCurrencyPrefix(this.internalCurrency, ItemUtils.formatNumber(this.price)))
                            .replace("%amount%", ItemUtils.formatNumber(auction.getSerializableProduct().getAmount())));
                    // Each configured command runs for the player with %price%, %amount% and
                    // %item% filled in.
                    LangConfig.getConfig().getStringList("settings." + (bidding ? "bidding" : "auction") + ".commands").forEach(command ->
                            ItemUtils.executeAction(player, command
                                    .replace("%price%", this.currency.getCurrencyPrefix(this.internalCurrency, ItemUtils.formatNumber(this.price)))
                                    .replace("%amount%", ItemUtils.formatNumber(auction.getSerializableProduct().getAmount()))
                                    .replace("%item%", auction.getPrettyItemName(true))));
                    // The deferred withdrawal and its message run only after the listing exists.
                    runnables.forEach(Runnable::run);
                    if (consumer != null)
                        consumer.accept(auction);
                    // Give a 5 tick delay
                    this.plugin.getPlugin().getPluginScheduler().runTaskLater(later ->
                            auctionPlayer.getGUIPlayer().setReady(true), 5L);
                });
            });
            // Checked after the balance callback and before anything is taken; if the provider no
            // longer accepts the product, the attempt ends and ready and cooldown are reset.
            if (!this.productProvider.isCorrect(this.product, player)) {
                MessageUtils.logMinor("Invalid item checker. Same item?");
                ItemUtils.sendMessage(player, LangConfig.getMessage(LangConfig.getLang(player), "lang.errors.invalid-item"));
                cooldownRun.run();
                return;
            }
            if (!player.isOnline()) return;
            // The product leaves the inventory before the async insert; start() returns it if the
            // listing fails.
            this.productProvider.takeProduct(this.product, player);
            // The take happens on the current thread; only the stacking lookup and start() run on
            // the async task.
            createItemRunnable.run();
        });
    }

    /**
     * Parses "<sub> <price> [currency words] [quantity]". With currency "Gold Coins" and args
     * sell, 100, Gold, Coins, 5, the length is 4 and the quantity comes from args[4], which is 5.
     * A currency with internal currencies is chosen by the name of one of them.
     */
    public static void startAuction(SubCommand sub, CommandContext context, Player player, String[] args, boolean bidding) {
        AuctionPlugin plugin = AuctionPlugin.getImplementation();
        // An empty setting is read as DISABLED. DISABLED ignores any quantity, REQUIRED demands
        // one, and any other value parses a quantity only if one is given.
        String quantityType = LangConfig.getMessage(LangConfig.getConfig(), "settings.auction.quantity-type").toUpperCase();
        if (quantityType.isEmpty()) quantityType = "DISABLED";
        int length = 2;
        List<ACurrency> currencies = plugin.getExpansionRegistry().getExpansions(ACurrency.class);
        // Digits are stripped from everything after the price to leave the currency words. For bid
        // 250 Shards 3 the text is Shards 3, which becomes Shards.
        String currencyArg = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length))
                .replaceAll("[0-9]", "").trim() : "";
        // A currency is parsed only when more than one is registered and a third argument exists.
        // Otherwise currencyType stays null, the constructor picks the default, and args[2] is
        // read as the quantity: sell 100 5 lists 5 items.
        ACurrency currencyType = args.length > 2 && currencies.size() > 1 ? currencies.stream()
                .filter(currency -> currency.getInternalCurrencies().isEmpty() ? currency.getCurrencyName().equalsIgnoreCase(currencyArg)
                        : currency.getInternalCurrencies().stream().anyMatch(currencyArg::equalsIgnoreCase))
                .findFirst().orElse(null) : null;
        // For a currency with internal currencies, the matching internal name becomes the internal
        // currency; for the Shards example it is Shards.
        String internalCurrency = currencyType == null || currencyType.getInternalCurrencies().isEmpty() ? null
                : currencyType.getInternalCurrencies().stream().filter(currencyArg::equalsIgnoreCase).findFirst().orElse(null);
        // The range's count is the number of words in the chosen name, so length becomes 2 plus
        // that number: 3 for Shards, and the quantity is read from args[3].
        length = (int) (length + IntStream.range(0,
                currencyType == null ? 0 : (internalCurrency == null ? currencyType.getCurrencyName() : internalCurrency).split(" ").length)
                .count());
        // With REQUIRED, one more argument than the price and currency words is needed.
        if (args.length < length || (quantityType.equals("REQUIRED") && args.length < length + 1)) {
            sub.sendUsage(context);
            return;
        }
        double price;
        Long quantity = null;
        try {
            // A malformed price or quantity throws NumberFormatException, caught below and
            // reported as not a number.
            price = Double.parseDouble(args[1]);
            if (!quantityType.equals("DISABLED") && args.length > length) {
                quantity = Long.parseLong(args[length]);
            }
        } catch (Throwable ex) {
            ItemUtils.sendMessage(player, LangConfig.getMessage(LangConfig.getLang(player), "lang.errors.not-a-number"));
            return;
        }
        // Double.parseDouble accepts the text NaN, so it is refused here.
        if (Double.isNaN(price)) {
            ItemUtils.sendMessage(player, LangConfig.getMessage(LangConfig.getLang(player), "lang.errors.not-a-number"));
            return;
        }
        APlayer auctionPlayer = plugin.getAuctionPlayer(player.getUniqueId());
        // Nothing is sent when the auction player has no online player.
        if (auctionPlayer.getPlayer() == null) return;
        // The full currency list is passed so that, when currencyType is null, the default is
        // picked among all registered currencies.
        AuctionBuilder auctionBuilder = new AuctionBuilder(price, quantity, currencies, currencyType, internalCurrency, plugin.getDefaultProductProvider(), auctionPlayer);
        auctionBuilder.create(player, bidding, null);
    }

    public static ACurrency getDefaultCurrency(List<ACurrency> currency) {
        String defaultCurrencyName = LangConfig.getMessage(LangConfig.getConfig(), "settings.default-currency");
        // The configured name gets " Currency" appended, with Vault as the default name: an empty
        // setting looks for Vault Currency.
        String vaultName = (defaultCurrencyName.isEmpty() ? "Vault" : defaultCurrencyName) + " Currency";
        // Names are matched ignoring case; with no match the first currency is used, and an empty
        // list throws IndexOutOfBoundsException from get(0).
        return currency.stream().filter(c -> c.getName().equalsIgnoreCase(vaultName)).findFirst().orElse(currency.get(0));
    }

    /**
     * The first internal currency of the default currency, or null when it has none.
     */
    public static String getDefaultInternalCurrency() {
        // Looked up afresh on each call, from every registered currency.
        List<String> internalCurrencies = getDefaultCurrency(AuctionPlugin.getImplementation().getExpansionRegistry().getExpansions(ACurrency.class)).getInternalCurrencies();
        return internalCurrencies.isEmpty() ? null : internalCurrencies.get(0);
    }

    /**
     * Decides whether a product is blocked by a set of rules, read either as a whitelist or as a
     * blacklist.
     */
    public static class ItemFilter {

        private final List<Rule> rules = new ArrayList<>();
        protected final boolean whitelist;

        public ItemFilter(boolean whitelist) {this.whitelist = whitelist;}

        public void addRule(Rule rule) {this.rules.add(rule);}

        /**
         * A rule matches when its predicate accepts its own values. As a whitelist: some match
         * gives false, no match gives true. As a blacklist: some match gives true, no match gives
         * false. With no rules a whitelist blocks and a blacklist does not.
         */
        public boolean isBlocked() {
            // anyMatch stops at the first matching rule, so later rules are neither tested nor
            // logged.
            boolean anyMatch = this.rules.stream().anyMatch(rule ->
            {
                boolean value = rule.test.test(rule.values);
                if (this.whitelist == value) {
                    MessageUtils.logMinor("Blacklist match. Whitelist == match");
                    return value;
                }
                // A rule's message is logged only when its result differs from the whitelist flag.
                MessageUtils.logMinor(rule.message);
                return value;
            });
            boolean result = (anyMatch && this.whitelist);
            if (result) {
                MessageUtils.logMinor("Blacklist result. Whitelist && anyMatch. Success.");
                return false;
            }
            MessageUtils.logMinor("Blacklist result. whitelist " + this.whitelist + ", anyMatch " + anyMatch);
            return this.whitelist || anyMatch;
        }


        /**
         * One test: the predicate receives the rule's own value collection, and the message is the
         * debug line logged for it.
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
