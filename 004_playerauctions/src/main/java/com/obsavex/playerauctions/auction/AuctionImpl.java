/*
 * Represents one auction listing backed by one row of the auctions table: the constructor loads
 * that row by id, and each setter fires a plugin update event and, unless it is cancelled, changes
 * the field and rewrites the matching column. Purchases (buy) and expiry changes (setExpireTime)
 * share a one-permit semaphore, taking it with a five-second timeout and releasing it from their
 * asynchronous completion paths, so they do not overlap on one auction. Bids live in a sorted list
 * whose first entry gives the bidding price and the bidder. Ending a bid auction charges the
 * winner, pays the seller minus fees and hands the listing to the winner. A finished sale
 * withdraws from the buyer, pays the seller and removes or shrinks the listing, while handleClick
 * links cancelling from a menu to removal or expiry.
 */
package com.obsavex.playerauctions.auction;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.AuctionResponse;
import com.obsavex.playerauctions.api.auction.product.ASerializableProduct;
import com.obsavex.playerauctions.api.auction.recent.RecentAuctionType;
import com.obsavex.playerauctions.api.events.AuctionEvent;
import com.obsavex.playerauctions.api.events.auction.PlayerAuctionBidEvent;
import com.obsavex.playerauctions.api.events.auction.PlayerAuctionBidWonEvent;
import com.obsavex.playerauctions.api.events.auction.PlayerAuctionBuyEvent;
import com.obsavex.playerauctions.api.events.auction.PlayerAuctionRemoveEvent;
import com.obsavex.playerauctions.api.events.update.AuctionExpireUpdateEvent;
import com.obsavex.playerauctions.api.events.update.PlayerAuctionUpdateEvent;
import com.obsavex.playerauctions.api.expansion.AConverter;
import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.expansion.AProductProvider;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.api.utils.LogLevel;
import com.obsavex.playerauctions.core.AuctionPlugin;
import com.obsavex.playerauctions.gui.AuctionIcons;
import com.obsavex.playerauctions.gui.ClickState;
import com.obsavex.playerauctions.gui.PlayerData;
import com.obsavex.playerauctions.gui.auction.CategoryModule;
import com.obsavex.playerauctions.menu.AuctionMenu;
import com.obsavex.playerauctions.player.Bid;
import com.obsavex.playerauctions.placeholder.Placeholders;
import com.obsavex.playerauctions.utils.AuctionAction;
import com.obsavex.playerauctions.utils.ItemUtils;
import com.obsavex.playerauctions.utils.LangConfig;
import com.obsavex.playerauctions.utils.MessageUtils;

import java.io.InvalidClassException;
import java.io.PrintWriter;
import java.io.StreamCorruptedException;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Each instance is built from its id and reads its state from the database straight away, so a new
 * object reflects whatever the row holds at that moment.
 */
public class AuctionImpl extends Auction {

    /**
     * Primary key used in every WHERE id = ? statement below, and also looked up as a string in
     * the unlimited-items-id config list.
     */
    private final long auctionId;

    /**
     * Current owner (seller); setAuctionPlayer replaces it when a bid winner takes the listing,
     * and Jackson skips it.
     */
    @JsonIgnore
    private UUID playerUuid;
    private ASerializableProduct<?> product;
    /**
     * Filled once in the constructor, and only when the category menu is enabled and a product was
     * loaded.
     */
    private final List<ACategory> categories = new ArrayList<>();
    /**
     * The price still asked; for non-unlimited listings buy lowers it by the fee-free cost of the
     * units sold, and setPrice stores originalPrice next to it.
     */
    private double price, originalPrice;
    private ACurrency currency;
    /**
     * Optional second part of the currency column, passed along with every balance, withdraw and
     * deposit call.
     */
    private String internalCurrency;
    /**
     * expireTime is handled in milliseconds by the arithmetic in setExpireTime and
     * addBidderInternal, with -1 meaning no time.
     */
    private long expireTime, auctionDate;
    private boolean expired, bidding;
    /**
     * Three-state flag: null while a buy is running, false when idle. isProcessing treats null or
     * true as busy, and the buy error check rejects only true.
     */
    @JsonIgnore
    public Boolean purchasing = false;
    /**
     * Kept sorted by Bid's natural order after every change; index 0 is read as the leading bid by
     * getPrice and getBidder.
     */
    private final List<Bid> bids = new ArrayList<>();
    /**
     * Loaded from random_sort; setRandomSort changes only this field and never writes the column.
     */
    private long randomSort;
    /**
     * server is read from the row only when MySQL is enabled, otherwise it becomes this server's
     * name; payouts compare it with the current server.
     */
    private String server, world;
    /**
     * Single permit shared by buy and setExpireTime; both use tryAcquire with a timeout, so a busy
     * auction makes the second caller fail instead of waiting forever.
     */
    private final Semaphore lock = new Semaphore(1);
    private final AuctionPlugin plugin;

    /**
     * Loads the row with this id. If no row matches, or an exception is printed, the object still
     * exists with price -1 and a null product.
     */
    public AuctionImpl(long auctionId, UUID playerUuid) {
        this.plugin = AuctionPlugin.getImplementation();
        this.auctionId = auctionId;
        this.playerUuid = playerUuid;
        this.price = -1.0D;
        // Fetched once so the currency column can be matched by name below.
        List<ACurrency> currencies = plugin.getExpansionRegistry().getExpansions(ACurrency.class);
        try (PreparedStatement statement = plugin.getConnection().prepareStatement("SELECT * FROM " + plugin.getTablePrefix() + "auctions WHERE id = ?")) {
            statement.setLong(1, this.auctionId);
            ResultSet set = statement.executeQuery();
            while (set.next()) {
                // Declared outside the try so the InvalidClassException branch can still hand the
                // raw bytes to the converters.
                byte[] data = new byte[0];
                try {
                    data = set.getBytes("item");
                    this.product = AProductProvider.deserializeProduct(data);
                } catch (StreamCorruptedException ex) {
                    // The bytes are not a Java object stream, so the column is read as text and
                    // converted; setProduct then writes the new serialized form back to the row.
                    ASerializableProduct<?> serializableProduct = ItemProductProvider.convert(set.getString("item"));
                    this.setProduct(serializableProduct, serializableProduct.getAmount());
                } catch (InvalidClassException ex) {
                    // Every converter that returns a product replaces the current one and rewrites
                    // the row, so when several match, the last one wins; none matching only logs.
                    boolean converted = false;
                    for (AConverter converter : AuctionPlugin.getImplementation().getExpansionRegistry().getExpansions(AConverter.class)) {
                        ASerializableProduct<?> serializableProduct = converter.convertProduct(data);
                        if (serializableProduct == null) {
                            continue;
                        }
                        this.product = serializableProduct;
                        this.setProduct(this.product, this.product.getAmount());
                        converted = true;
                    }
                    if (!converted) {
                        ItemUtils.logInfo("Failed to convert item from auction " + this.auctionId + " to new format. Please contact the developer.");
                        ex.printStackTrace();
                    }
                }
                // stored as "price:originalPrice", older rows only hold the price
                String priceString = set.getString("price");
                String[] priceSplit = priceString == null ? null : priceString.split(":");
                // A null price column skips the rest of the row, so price stays -1 and the
                // currency, times and bids stay unset.
                if (priceSplit == null) continue;
                // For "25.0:30.0" this gives price 25.0 and originalPrice 30.0; for "25.0" both
                // become 25.0.
                this.price = Double.parseDouble(priceSplit[0]);
                this.originalPrice = priceSplit.length == 1 ? price : Double.parseDouble(priceSplit[1]);
                String string = MessageUtils.emptyIfNull(set.getString("currency"));
                // The column is split on a separator character: the first part is the currency
                // name, which falls back to the default currency when unmatched. The second part
                // becomes internalCurrency only when there are exactly two parts, so "Coins" gives
                // a null internal currency.
                String[] currency = string.split("\u00b1");
                this.currency = currencies.stream().filter(accurrency -> accurrency.getName().equals(currency[0])).findFirst().orElse(AuctionBuilder.getDefaultCurrency(currencies));
                this.internalCurrency = currency.length == 2 ? currency[1] : null;
                this.expired = set.getBoolean("expired");
                this.expireTime = set.getLong("expire");
                this.auctionDate = set.getLong("date");
                this.bidding = set.getBoolean("bidding");
                if (set.getString("bidder") != null) {
                    String bids = set.getString("bidder");
                    // "uuid:price" entries separated by commas, older rows only hold a single uuid
                    if (bids.contains(":")) {
                        // For example "uuidA:50.0,uuidB:40.0" yields two bids of 50.0 and 40.0,
                        // while a bare uuid becomes one bid at the listing's price.
                        Arrays.stream(bids.split(",")).map(accu -> accu.split(":")).forEach(split -> this.bids.add(new Bid(UUID.fromString(split[0]), Double.parseDouble(split[1]))));
                    } else this.bids.add(new Bid(UUID.fromString(bids), this.price));
                    // Sorting here restores the order that index 0 relies on.
                    Collections.sort(this.bids);
                }
                if (AuctionPlugin.mysqlEnabled.get()) {
                    this.server = set.getString("server");
                }
                this.world = set.getString("world");
                this.randomSort = set.getLong("random_sort");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Also covers rows loaded while MySQL is off, where the server column is never read.
        if (this.server == null) this.server = ItemUtils.getServerName(this.plugin);
        // Categories come from the product's provider, so a listing whose product failed to load
        // gets none.
        if (this.plugin.getGuiHandler().getMenu(CategoryModule.class).isEnabled() && this.product != null) {
            this.categories.addAll(product.getProductProvider(this.plugin).getCategories(product.getAProduct()));
        }
    }

    @Override
    public long getID() {
        return this.auctionId;
    }

    @Override
    public UUID getUUID() {
        return this.playerUuid;
    }

    @Override
    public APlayer getAuctionPlayer() {
        // Resolved on each call from the current playerUuid, so it follows setAuctionPlayer.
        return this.plugin.getAuctionPlayer(this.playerUuid);
    }

    @Override
    public ItemStack getItem() {
        // Only this getter checks for a missing product; getItemAmount and getPrettyItemName call
        // the product directly.
        if (this.product == null) {
            return null;
        }
        return this.product.getProductProvider(this.plugin).getIcon(this.product.getAProduct());
    }

    @Override
    public ASerializableProduct<?> getSerializableProduct() {
        return product;
    }

    @Override
    public long getItemAmount() {
        return this.product.getAmount();
    }

    @Override
    public String getPrettyItemName(boolean withAmount) {
        return this.product.getProductProvider(this.plugin).getProductName(this.product.getAProduct(), LangConfig.getConfig(), LangConfig.getLang(this.playerUuid), withAmount);
    }

    @Override
    public List<ACategory> getAuctionCategories() {
        return this.categories;
    }

    @Override
    public long getExpireTime() {
        // Unlimited listings report -1 whatever the stored value is.
        return this.isUnlimited() ? -1 : this.expireTime;
    }

    @Override
    public long getAuctionDate() {
        return this.auctionDate;
    }

    @Override
    public boolean hasExpired() {
        return this.expired;
    }

    @Override
    public void setExpireTime(Long expireTime, Consumer<AuctionResponse> responseConsumer, Player player) {
        // A null expireTime means cancel: the listing is marked expired and given the purge delay.
        // The listing must still be among the plugin's auctions, or the consumer gets the
        // auction-doesnt-exist message.
        if (!this.plugin.getPlayerAuctions(null).contains(this)) {
            if (responseConsumer != null) {
                responseConsumer.accept(AuctionResponse.CANCELLED.setMessage(LangConfig.getMessage(LangConfig.getLang(this.playerUuid), "lang.errors.auction-doesnt-exist")));
            }
            return;
        }
        // Snapshot of both fields so every rejected path below can roll them back.
        long currentExpire = this.expireTime;
        boolean alreadyExpired = this.expired;
        // expired only ever turns on here, for the null case; a given time keeps the current flag.
        this.expired = expireTime == null || this.expired;
        this.expireTime = expireTime == null ? LangConfig.getConfig().getLong("settings.auction.purge-expire", -1) : expireTime;
        // For a cancel with purge-expire 10 this gives 10 * 60000 - 1000 = 599000; with
        // purge-expire -1 the value stays -1, and a given time is stored unchanged.
        this.expireTime = expireTime == null && this.expireTime != -1 ? this.expireTime * 60000 - 1000 : this.expireTime;
        if (this.expired && expireTime == null) {
            ItemUtils.logMinor("Successfully canceled the auction item from " + this.getAuctionPlayer().getName() + " with id " + this.auctionId);
        }
        ItemUtils.logMinor("Attempting to expire, acquiring lock.");
        boolean acquired = false;
        try {
            acquired = this.lock.tryAcquire(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        // Without a permit (timeout or interruption) nothing is persisted: the fields go back and
        // the caller is told the change was cancelled.
        if (!acquired) {
            this.expireTime = currentExpire;
            this.expired = alreadyExpired;
            if (responseConsumer != null) {
                responseConsumer.accept(AuctionResponse.CANCELLED.setMessage(null));
            }
            return;
        }
        ItemUtils.logMinor("Lock acquired, updating expire time.");
        // Two events wrap the change: a general update event, then an expire-update event that
        // carries the previous expire time.
        AuctionEvent.callEvent(new PlayerAuctionUpdateEvent(this, PlayerAuctionUpdateEvent.Type.EXPIRE_TIME), expireTimeEvent -> {

            // output the new plus the old one
            AuctionEvent.callEvent(new AuctionExpireUpdateEvent(currentExpire, this), event -> {

                // Membership is checked again because the auction may have been removed while the
                // lock and events were pending; any rejection restores the fields and releases the
                // permit.
                if (event.isCancelled() || expireTimeEvent.isCancelled() || !plugin.getPlayerAuctions(null).contains(this)) {
                    this.expireTime = currentExpire;
                    this.expired = alreadyExpired;
                    if (responseConsumer != null) {
                        responseConsumer.accept(AuctionResponse.CANCELLED.setMessage(null));
                    }
                    ItemUtils.logMinor("Releasing lock for expiring.");
                    this.lock.release();
                    return;
                }

                // Only a cancel with a consumer is told of success, and that happens before the
                // row is written.
                if (expireTime == null && responseConsumer != null) responseConsumer.accept(AuctionResponse.SUCCESS);

                APlayer previousBidder = this.getBidder();

                // With money taken on bid, a cancel made through a caller with a consumer refunds
                // every stored bid.
                if (LangConfig.getConfig().getBoolean("settings.bidding.take-money-on-bid")) {
                    // A cancel made with a consumer refunds bids here and skips the settlement
                    // below, which needs a null consumer.
                    if (previousBidder != null && responseConsumer != null) {
                        this.refundBids();
                    }
                }
                // Settlement runs only for an expiry with bids that came with no player and no
                // consumer, so a player's cancel never hands the item to the top bidder.
                if (expireTime == null && !this.bids.isEmpty() && player == null && responseConsumer == null) {
                    // Fees are based on getPrice(), which is the leading bid while bids exist.
                    FeeCalculator feeCalculator = FeeCalculator.create(this, getPrice(), LangConfig.getConfig().getConfigurationSection("settings.bidding"));
                    AuctionEvent.callEvent(new PlayerAuctionBidWonEvent(this, previousBidder, getPrice()), bidEvent -> {
                        if (bidEvent.isCancelled()) return;
                        // Without take-money-on-bid, the winner is charged only now, on the
                        // scheduler, and the auction is settled only when that succeeds.
                        Runnable settle = () -> {
                        APlayer sellingPlayer = this.getAuctionPlayer();
                        boolean online = sellingPlayer.getPlayer() != null;
                        // Since && binds tighter than ||, the seller is paid directly when online
                        // on this auction's server, or when offline and deposit-offline is set;
                        // otherwise the money is stored as offline earnings further down.
                        boolean canDeposit = online && this.server.equals(ItemUtils.getServerName(this.plugin)) || !online && LangConfig.getConfig().getBoolean("settings.deposit-offline");
                        double sellingPrice = feeCalculator.getSellerAmount();
                        if (canDeposit) {
                            ItemUtils.logMinor("Depositing for " + sellingPlayer.getName() + ": " + sellingPrice);
                            this.currency.deposit(sellingPlayer, sellingPrice, this.internalCurrency, depositSuccess -> {
                                if (!depositSuccess) {
                                    // A failed deposit falls back to offline earnings, so the
                                    // amount is not lost.
                                    sellingPlayer.addMadeOffline(this.server, this.currency, this.internalCurrency, sellingPrice);
                                }
                            });
                        }
                        // The fee is applied after the seller's deposit has been started.
                        feeCalculator.applyFee();
                        // winner is null when the bidder is offline; it is passed to executeAction
                        // as it is.
                        Player winner = previousBidder.getPlayer();
                        String bidName = this.getPrettyItemName(true);
                        String serialized = this.getPrettyItemName(false);

                        LangConfig.getConfig().getStringList("settings.bidding.commands-ended").forEach(command -> ItemUtils.executeAction(winner, command.replace("%price%", this.currency.getCurrencyPrefix(this.internalCurrency, ItemUtils.formatNumber(bidEvent.getPrice()))).replace("%seller%", this.getAuctionPlayer().getName()).replace("%amount%", ItemUtils.formatNumber(this.getItemAmount())).replace("%item%", serialized).replace("%item_displayname%", bidName)));
                        ((PlayerData) this.getAuctionPlayer()).updateMessage(LangConfig.getMessage(LangConfig.getLang(this.playerUuid), "lang.bid-success"), new Placeholders(previousBidder.getOfflinePlayer()).addPlaceholder("%item%", serialized).addPlaceholder("%item_displayname%", bidName).addPlaceholder("%price%", this.currency.getCurrencyPrefix(this.internalCurrency, ItemUtils.formatNumber(sellingPrice))).addPlaceholder("%amount%", ItemUtils.formatNumber(this.getItemAmount())), true);

                        if (!canDeposit) {
                            this.getAuctionPlayer().addMadeOffline(this.server, this.currency, this.internalCurrency, sellingPrice);
                        }
                        previousBidder.addRecentAuction(this, this.playerUuid, bidEvent.getPrice(), this.currency, this.internalCurrency, this.product, RecentAuctionType.BOUGHT, () -> this.getAuctionPlayer().addRecentAuction(this, previousBidder.getUUID(), sellingPrice, this.currency, this.internalCurrency, this.product, RecentAuctionType.SOLD, null));
                        Player sellingPlayerPlayer = this.getAuctionPlayer().getPlayer();
                        LangConfig.getConfig().getStringList("settings.bidding.commands-ended-seller").forEach(command -> ItemUtils.executeAction(sellingPlayerPlayer, command.replace("%price%", this.currency.getCurrencyPrefix(this.internalCurrency, ItemUtils.formatNumber(bidEvent.getPrice()))).replace("%buyer%", previousBidder.getName()).replace("%amount%", ItemUtils.formatNumber(this.getItemAmount())).replace("%item%", serialized).replace("%item_displayname%", bidName)));

                        previousBidder.manageMessage(LangConfig.getMessage(LangConfig.getLang(this.playerUuid), "lang.bidder-success").replace("%item%", serialized).replace("%item_displayname%", bidName).replace("%price%", this.currency.getCurrencyPrefix(this.internalCurrency, ItemUtils.formatNumber(this.getPrice()))).replace("%amount%", ItemUtils.formatNumber(this.getItemAmount())), true);
                        // Passing null and -1 clears every bid, and then ownership moves to the
                        // winner, so the listing becomes the winner's.
                        this.addBidder(null, -1, null);
                        this.setAuctionPlayer(previousBidder);
                        bidEvent.postEvent();
                        };
                        // Without take-money-on-bid, the winning bid is withdrawn on the scheduler
                        // and settle runs only if that succeeds; with it, the money was taken at
                        // bid time, so settle runs directly.
                        if (!LangConfig.getConfig().getBoolean("settings.bidding.take-money-on-bid")) this.plugin.getPlugin().getPluginScheduler().runTask(() -> this.currency.withdraw(previousBidder, bidEvent.getPrice(), this.internalCurrency, success -> {
                            if (success) settle.run();
                        }));
                        else settle.run();
                    }, true);
                }

                // The new expiry is written whether or not settlement ran, and it can land before
                // the scheduled settle has finished.
                try (PreparedStatement statement = this.plugin.getConnection().prepareStatement("UPDATE " + this.plugin.getTablePrefix() + "auctions SET expire = ?, expired = ? WHERE id = ?")) {
                    statement.setLong(1, this.expireTime);
                    statement.setBoolean(2, this.expired);
                    statement.setLong(3, this.auctionId);
                    statement.executeUpdate();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                event.postEvent();
                // The permit is released only after the write and postEvent, which closes the path
                // that acquired it at the top.
                this.lock.release();
            }, !expireTimeEvent.isCancelled());
        }, true);
    }

    @Override
    public void setProduct(ASerializableProduct<?> product, long amount) {
        // A cancelled event leaves both the field and the row unchanged. Otherwise the amount is
        // set on the given product object itself before it is serialized into the item column.
        AuctionEvent.callEvent(new PlayerAuctionUpdateEvent(this, PlayerAuctionUpdateEvent.Type.PRODUCT), event -> {
            if (event.isCancelled()) return;
            this.product = product;
            this.product.setAmount(amount);
            try (PreparedStatement statement = this.plugin.getConnection().prepareStatement("UPDATE " + this.plugin.getTablePrefix() + "auctions SET item = ? WHERE id = ?")) {
                statement.setBytes(1, this.product.serialize());
                statement.setLong(2, this.auctionId);
                statement.executeUpdate();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            event.postEvent();
        }, true);
    }

    @Override
    public double getPrice() {
        // For example a bidding listing with bids of 50 and 40, sorted so that 50 comes first,
        // returns 50; without bids, or when not bidding, the stored price is returned.
        if (this.bidding && !bids.isEmpty()) {
            MessageUtils.logDebug("Returning price from bidder: " + this.bids.get(0).getPrice(), LogLevel.MAJOR);
            return this.bids.get(0).getPrice();
        }
        return this.price;
    }

    @Override
    public double getOriginalPrice() {
        return this.originalPrice;
    }

    @Override
    public ACurrency getCurrency() {
        return this.currency;
    }

    @Override
    public String getInternalCurrency() {
        return this.internalCurrency;
    }

    @Override
    public String getAuctionServer() {
        return this.server;
    }

    @Override
    public String getWorld() {
        return this.world;
    }

    @Override
    public void setPrice(double price) {
        AuctionEvent.callEvent(new PlayerAuctionUpdateEvent(this, PlayerAuctionUpdateEvent.Type.PRICE), event -> {
            if (event.isCancelled()) return;
            this.price = price;
            try (PreparedStatement statement = this.plugin.getConnection().prepareStatement("UPDATE " + this.plugin.getTablePrefix() + "auctions SET price = ? WHERE id = ?")) {
                // Written as "price:originalPrice", the form the constructor splits on the colon.
                statement.setString(1, this.price + ":" + this.originalPrice);
                statement.setLong(2, this.auctionId);
                statement.executeUpdate();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            event.postEvent();
        }, true);
    }

    @Override
    public void setAuctionPlayer(APlayer player) {
        AuctionEvent.callEvent(new PlayerAuctionUpdateEvent(this, PlayerAuctionUpdateEvent.Type.AUCTION_PLAYER), event -> {
            if (event.isCancelled()) return;
            // The field and the uuid column change together, so getAuctionPlayer and the stored
            // row name the same owner.
            this.playerUuid = player.getUUID();
            try (PreparedStatement statement = this.plugin.getConnection().prepareStatement("UPDATE " + this.plugin.getTablePrefix() + "auctions SET uuid = ? WHERE id = ?")) {
                statement.setString(1, String.valueOf(player.getUUID()));
                statement.setLong(2, this.auctionId);
                statement.executeUpdate();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            event.postEvent();
        }, true);
    }

    @Override
    public boolean isBidding() {
        return this.bidding;
    }

    @Override
    public void addBidder(APlayer player, double price, Runnable runnable) {
        // Always passes bypassEvent true, which the bid event receives as false.
        this.addBidderInternal(player, price, true, runnable);
    }

    /**
     * Returns false without firing events when the auction isn't bidding, is gone, or has expired
     * while a player is given;
     * a true result means only that the events were dispatched. A null player with price -1 clears
     * all bids.
     */
    public boolean addBidderInternal(APlayer player, double price, boolean bypassEvent, Runnable onceCompleted) {
        // An expired listing still accepts a null player, so clearing bids works after expiry.
        if (!this.bidding || !this.plugin.getPlayerAuctions(null).contains(this) || (this.hasExpired() && player != null)) {
            return false;
        }
        AuctionEvent.callEvent(new PlayerAuctionUpdateEvent(this, PlayerAuctionUpdateEvent.Type.ADDED_BIDDER), event -> AuctionEvent.callEvent(new PlayerAuctionBidEvent(this, player, price, !bypassEvent), bidEvent -> {
            if (bidEvent.isCancelled() || event.isCancelled()) {
                return;
            }
            // With take-money-on-bid and a real bid, each stored bid is refunded and the list is
            // cleared before the new bid is added; only this path runs onceCompleted.
            if (LangConfig.getConfig().getBoolean("settings.bidding.take-money-on-bid")) {
                if (player != null && price > 0D) {
                    // The completion callback runs once, after the last bid is deposited or
                    // credited offline.
                    AtomicInteger bidLoop = new AtomicInteger(this.bids.size());
                    this.bids.forEach(bid -> {
                        APlayer bidPlayer = this.plugin.getAuctionPlayer(bid.getUuid());
                        ItemUtils.logInfo("Returning " + bid.getPrice() + " to " + bidPlayer.getName());
                        boolean online = bidPlayer.getPlayer() != null;
                        // Same payout rule as elsewhere: a direct deposit when the bidder is
                        // online on this auction's server, or when offline and deposit-offline is
                        // set.
                        if (online && this.server.equals(ItemUtils.getServerName(this.plugin)) || !online && LangConfig.getConfig().getBoolean("settings.deposit-offline")) {
                            this.currency.deposit(bidPlayer, bid.getPrice(), this.internalCurrency, depositSuccess -> {
                                if (!depositSuccess) {
                                    bidPlayer.addMadeOffline(this.server, this.currency, this.internalCurrency, bid.getPrice());
                                }
                                if (bidLoop.decrementAndGet() == 0 && onceCompleted != null) {
                                    onceCompleted.run();
                                }
                            });
                            return;
                        }
                        ItemUtils.logInfo("Made offline for " + bidPlayer.getName() + ": " + bid.getPrice());
                        bidPlayer.addMadeOffline(this.server, this.currency, this.internalCurrency, bid.getPrice());
                        if (bidLoop.decrementAndGet() == 0 && onceCompleted != null) {
                            onceCompleted.run();
                        }
                    });
                    // An empty list leaves the counter at 0 with no refunds to reach it, so the
                    // callback is run directly.
                    if (this.bids.isEmpty() && onceCompleted != null) {
                        onceCompleted.run();
                    }
                    this.bids.clear();
                }
            }
            // This removes the player's earlier bid so each player holds at most one entry; a null
            // player removes them all.
            this.bids.removeIf(bid -> player == null || bid.getUuid().equals(player.getUUID()));
            // -1 means no new bid, which is how the clearing call adds nothing.
            if (price != -1) {
                this.bids.add(new Bid(player.getUUID(), price));
                MessageUtils.logMinor("Added bidder: " + player.getName() + " with price: " + price);
                MessageUtils.logMinor("Bidders: " + this.bids);

                Player p = player.getPlayer();
                // The offer cooldown is skipped for holders of pa.cooldown.offer.
                if (!p.hasPermission("pa.cooldown.offer")) {
                    AuctionAction.offer.setCooldown(p, LangConfig.getConfig().getInt("settings.bidding.offer-cooldown"));
                }

                // For example expireTime 25000 with extended-needed-time 30 gives 25 <= 30, so an
                // extended-time of 60 moves it to 85000; an extended-time of -1 turns this off.
                // The call passes no consumer or player, so it never settles the auction.
                if (this.expireTime != -1 && this.expireTime / 1000 <= LangConfig.getConfig().getInt("settings.bidding.extended-needed-time")) {
                    int extendedTime = LangConfig.getConfig().getInt("settings.bidding.extended-time");
                    if (extendedTime != -1) {
                        this.setExpireTime(this.expireTime + (extendedTime * 1000L), null, null);
                    }
                }
            }
            // Sorting after every change keeps the leading bid at index 0.
            Collections.sort(this.bids);
            MessageUtils.logMinor("Sorted Bidders: " + this.bids);
            StringBuilder serializedBids = new StringBuilder();
            // Each bid becomes "uuid:price," and the trailing comma is cut below, giving for
            // example "uuidA:50.0,uuidB:40.0".
            this.bids.forEach(accu -> serializedBids.append(accu.getUuid()).append(":").append(accu.getPrice()).append(","));
            try (PreparedStatement statement = this.plugin.getConnection().prepareStatement("UPDATE " + this.plugin.getTablePrefix() + "auctions SET bidder = ? WHERE id = ?")) {
                // An empty list is stored as null, which the constructor reads as no bids.
                statement.setString(1, serializedBids.length() == 0 ? null : serializedBids.substring(0, serializedBids.toString().length() - 1));
                statement.setLong(2, this.auctionId);
                statement.executeUpdate();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            bidEvent.postEvent();
        }, player != null && !event.isCancelled()), player != null);
        return true;
    }

    @Override
    public APlayer getBidder() {
        // Returns null when there are no bids; otherwise the leading bid's player.
        if (this.bids.isEmpty()) return null;
        MessageUtils.logMinor("Sorted Bidders: " + this.bids);
        MessageUtils.logMinor("Bidder: " + this.bids.get(0));
        return this.plugin.getAuctionPlayer(this.bids.get(0).getUuid());
    }

    @Override
    public double getBuyPrice(long amount, boolean useFee) {
        // A value of -1 takes the whole price; otherwise the price is split per unit, so price 100
        // over 10 units with amount 3 gives 30.
        double price = amount == -1 ? this.getPrice() : (this.getPrice() / this.product.getAmount() * amount);
        // Without decimal support the value is rounded to a whole number by DecimalFormat("#"), so
        // 29.6 becomes 30.
        double newPrice = LangConfig.getConfig().getBoolean("settings.auction.allow-decimals") && this.currency.hasDecimalSupport() ? price : Double.parseDouble(new DecimalFormat("#").format(price));
        // The fee path passes the unrounded price, and it reads the bidding or auction config
        // section depending on the listing's mode.
        return !useFee ? newPrice : FeeCalculator.create(this, price, LangConfig.getConfig().getConfigurationSection("settings." + (this.isBidding() ? "bidding" : "auction"))).getBuyerPrice();
    }

    @Override
    public void buy(APlayer player, long amount, Consumer<Boolean> callback) {
        // Every path that ends after the permit is taken goes through this wrapper, which reports
        // to the callback and then releases the permit.
        Consumer<Boolean> consumer = success -> {
            if (callback != null) {
                callback.accept(success);
            }
            ItemUtils.logMinor("Releasing lock for purchasing.");
            this.lock.release();
        };
        Player p = player.getPlayer();
        AtomicLong bAmount = new AtomicLong(amount);
        // Amounts below 1 become 1; the upper bound is applied once the balance is known.
        if (bAmount.get() < 1) bAmount.set(1);
        // The null value marks this purchase as running, so isProcessing reports true and
        // handleClick will not give the item back.
        this.purchasing = null;
        ItemUtils.logMinor("Attempting to purchase, acquiring lock.");
        boolean acquired = false;
        try {
            acquired = this.lock.tryAcquire(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        // Without a permit (timeout or interruption) the purchase does not start; the callback is
        // called directly because the consumer releases a permit that was never taken.
        if (!acquired) {
            this.purchasing = false;
            if (callback != null) {
                callback.accept(false);
            }
            return;
        }
        ItemUtils.logMinor("Lock acquired, checking balance for purchasing.");
        this.currency.getBalance(player, this.internalCurrency, bal -> {
            // For example a request for 64 from a listing of 10 becomes 10.
            if (bAmount.get() > this.product.getAmount()) {
                bAmount.set(this.product.getAmount());
            }
            // parsedPrice includes the buyer fee and is compared to the balance and withdrawn,
            // while parsedOriginalPrice has no fee and drives the price cut and the seller fee.
            double parsedPrice = getBuyPrice(bAmount.get(), true);
            double parsedOriginalPrice = getBuyPrice(bAmount.get(), false);

            // Re-run before the event, after it and after the withdrawal, because the listing can
            // be removed, expire or switch to bidding between these asynchronous steps. When it
            // trips, the callback receives true.
            Supplier<Boolean> errorChecker = () -> {
                // purchasing is null for this running purchase, so only an explicit true counts as
                // a clash.
                if (!this.plugin.getPlayerAuctions(null).contains(this) || (this.purchasing != null && this.purchasing) || this.hasExpired() || this.bidding) {
                    if (p != null) {
                        ItemUtils.sendMessage(p, LangConfig.getMessage(LangConfig.getLang(this.playerUuid), "lang.errors.auction-doesnt-exist"));
                    }
                    this.purchasing = false;
                    consumer.accept(true);
                    return true;
                }
                return false;
            };

            if (errorChecker.get()) {
                return;
            }

            // The balance is checked against the fee-inclusive price.
            if (bal < parsedPrice) {
                ItemUtils.sendFormattedMessage(p, LangConfig.getMessage(LangConfig.getLang(p), "lang.errors.money-not-enough-buy"), new Placeholders().addPlaceholder("%price%", this.currency.getCurrencyPrefix(this.internalCurrency, ItemUtils.formatNumber(parsedPrice))));
                this.purchasing = false;
                consumer.accept(false);
                return;
            }
            if (player.hasReachedPurchaseLimit()) {
                ItemUtils.sendMessage(p, LangConfig.getMessage(LangConfig.getLang(p), "lang.errors.purchase-limit"));
                this.purchasing = false;
                consumer.accept(false);
                return;
            }
            // The buyer is rejected when they are on the seller's blacklist; this path also passes
            // true to the callback.
            if (p != null && this.getAuctionPlayer().getBlacklistedPlayers().contains(p.getUniqueId())) {
                ItemUtils.sendMessage(p, LangConfig.getMessage(LangConfig.getLang(p), "lang.errors.player-blacklisted"));
                this.purchasing = false;
                consumer.accept(true);
                return;
            }
            // Computed before the product changes, so 10 listed minus 3 bought leaves 7.
            long deductedFromAmount = this.getItemAmount() - bAmount.get();
            // Names are taken now, before setProduct changes the amount they may include.
            String itemName = this.getPrettyItemName(true);
            String serialized = this.getPrettyItemName(false);
            // The event carries a product of just the bought amount, and its product is what the
            // buyer receives later.
            AuctionEvent.callEvent(new PlayerAuctionBuyEvent(this, p, parsedPrice, this.product.getSerializableProduct(bAmount.get())), event -> {
                if (event.isCancelled()) {
                    this.purchasing = false;
                    consumer.accept(false);
                    return;
                }
                if (errorChecker.get()) {
                    return;
                }
                this.currency.withdraw(player, parsedPrice, this.internalCurrency, success -> {
                    // When the check trips after a successful withdrawal, the money is deposited
                    // back, or credited offline if that deposit fails.
                    if (errorChecker.get()) {
                        // The auction vanished during the withdrawal, so the buyer is refunded;
                        // this refund is made only when the withdrawal itself succeeded.
                        if (success) this.currency.deposit(player, parsedPrice, this.internalCurrency, depositSuccess -> {
                            if (!depositSuccess) {
                                player.addMadeOffline(this.server, this.currency, this.internalCurrency, parsedPrice);
                            }
                        });
                        return;
                    }
                    if (!success) {
                        this.purchasing = false;
                        consumer.accept(false);
                        return;
                    }

                    LangConfig.getConfig().getStringList("settings.auction.commands-purchase").forEach(command -> ItemUtils.executeAction(p, command.replace("%price%", this.currency.getCurrencyPrefix(this.internalCurrency, ItemUtils.formatNumber(parsedPrice))).replace("%seller%", this.getAuctionPlayer().getName()).replace("%amount%", ItemUtils.formatNumber(bAmount.get())).replace("%item%", serialized).replace("%item_displayname%", itemName)));
                    ItemUtils.sendFormattedMessage(p, LangConfig.getMessage(LangConfig.getLang(p), "lang.bought-item"), new Placeholders().addPlaceholder("%price%", this.currency.getCurrencyPrefix(this.internalCurrency, ItemUtils.formatNumber(parsedPrice))).addPlaceholder("%item%", serialized).addPlaceholder("%item_displayname%", itemName).addPlaceholder("%amount%", ItemUtils.formatNumber(bAmount.get())));

                    // For example price 100 with 3 of 10 units sold becomes 70; unlimited listings
                    // keep their price and stock.
                    if (!this.isUnlimited()) {
                        this.setPrice(this.getPrice() - parsedOriginalPrice);
                    }
                    ASerializableProduct<?> boughtProduct = event.getSerializableProduct();
                    if (!this.isUnlimited()) {
                        this.setProduct(this.product, deductedFromAmount);
                    }
                    // The seller's share uses the fee-free price and the auction section, even
                    // though the buyer paid parsedPrice.
                    FeeCalculator feeCalculator = FeeCalculator.create(this, parsedOriginalPrice, LangConfig.getConfig().getConfigurationSection("settings.auction"));
                    double sellingPrice = feeCalculator.getSellerAmount();
                    APlayer sellingPlayer = this.getAuctionPlayer();
                    boolean online = sellingPlayer.getPlayer() != null;
                    boolean canDeposit = online && this.server.equals(ItemUtils.getServerName(this.plugin)) || (!online && LangConfig.getConfig().getBoolean("settings.deposit-offline"));
                    // Unlimited listings pay the seller nothing, neither here nor as offline
                    // earnings below.
                    if (canDeposit && !this.isUnlimited()) {
                        ItemUtils.logMinor("Depositing for " + sellingPlayer.getName() + ": " + sellingPrice);
                        this.currency.deposit(sellingPlayer, sellingPrice, this.internalCurrency, depositSuccess -> {
                            if (!depositSuccess) {
                                sellingPlayer.addMadeOffline(this.server, this.currency, this.internalCurrency, sellingPrice);
                            }
                        });
                    }
                    feeCalculator.applyFee();
                    // The product taken from the event after it fired is what goes to the buyer.
                    this.product.getProductProvider(this.plugin).giveProduct(boughtProduct.getAProduct(), p);
                    // the lock is released by the purchase consumer
                    this.removeAuctionInternal(PlayerAuctionRemoveEvent.Cause.SOLD, response -> {
                        ItemUtils.logMinor("Lock released, auction removed.");
                        consumer.accept(true);
                    }, this.product.getAmount(), p);
                    // The purchase cooldown is skipped for holders of pa.cooldown.purchase.
                    if (!p.hasPermission("pa.cooldown.purchase")) {
                        AuctionAction.purchase.setCooldown(p, LangConfig.getConfig().getInt("settings.auction.purchase-cooldown"));
                    }
                    event.postEvent();
                    // Sellers who could not be paid directly get the amount as offline earnings.
                    if (!canDeposit && !this.isUnlimited()) {
                        this.getAuctionPlayer().addMadeOffline(this.server, this.currency, this.internalCurrency, sellingPrice);
                    }
                    player.addRecentAuction(this, this.playerUuid, parsedOriginalPrice, this.currency, this.internalCurrency, boughtProduct, RecentAuctionType.BOUGHT, () -> this.getAuctionPlayer().addRecentAuction(this, player.getUUID(), sellingPrice, this.currency, this.internalCurrency, boughtProduct, RecentAuctionType.SOLD, null));
                    // Cleared here because the removal callback above does not reset it.
                    this.purchasing = false;
                    Player sellerPlayer = this.getAuctionPlayer().getPlayer();
                    if (sellerPlayer != null) {
                        LangConfig.getConfig().getStringList("settings.auction.commands-purchase-seller").forEach(command -> ItemUtils.executeAction(sellerPlayer, command.replace("%price%", this.currency.getCurrencyPrefix(this.internalCurrency, ItemUtils.formatNumber(sellingPrice))).replace("%buyer%", p.getName()).replace("%amount%", ItemUtils.formatNumber(bAmount.get())).replace("%item%", serialized).replace("%item_displayname%", itemName)));
                    }
                    // A seller who buys their own listing gets no purchase notice.
                    if (this.playerUuid.equals(p.getUniqueId())) return;
                    ((PlayerData) this.getAuctionPlayer()).updateMessage(LangConfig.getMessage(LangConfig.getLang(this.playerUuid), "lang.someone-purchased"), new Placeholders((OfflinePlayer) p).addPlaceholder("%price%", this.currency.getCurrencyPrefix(this.internalCurrency, ItemUtils.formatNumber(sellingPrice))).addPlaceholder("%item%", serialized).addPlaceholder("%item_displayname%", itemName).addPlaceholder("%amount%", ItemUtils.formatNumber(bAmount.get())), true);
                });
            }, true);
        });
    }

    @Override
    public long getRandomSort() {
        return this.randomSort;
    }

    @Override
    public void setRandomSort(long num) {
        // Changes only the in-memory value and never touches the random_sort column.
        AuctionEvent.callEvent(new PlayerAuctionUpdateEvent(this, PlayerAuctionUpdateEvent.Type.RANDOM_SORT), event -> {
            if (event.isCancelled()) return;
            this.randomSort = num;
            event.postEvent();
        }, true);
    }

    @Override
    public void removeAuction(PlayerAuctionRemoveEvent.Cause cause, Consumer<AuctionResponse> callback, CommandSender sender) {
        // An amount of 0 always means full removal of the listing and its row.
        this.removeAuctionInternal(cause, callback, 0, sender);
    }

    @Override
    public ItemStack[] getPreviewItems(boolean removeNull) {
        return ItemUtils.getContainerPreview(removeNull, this.getItem(), this.auctionId);
    }

    /**
     * The amount says what is left after a sale: 0 removes the listing from memory and the
     * database, and any other amount leaves both in place.
     */
    private void removeAuctionInternal(PlayerAuctionRemoveEvent.Cause cause, Consumer<AuctionResponse> callback, long amount, CommandSender sender) {
        AuctionEvent.callEvent(new PlayerAuctionRemoveEvent(this, sender, cause), event -> {
            // A listing that is already gone or a cancelled event gives CANCELLED, which buy still
            // reports as success through its consumer.
            if (!this.plugin.getPlayerAuctions().contains(this) || event.isCancelled()) {
                if (callback != null) callback.accept(AuctionResponse.CANCELLED);
                return;
            }
            // A stack trace is logged for diagnosis only. The owner's cached auction list is then
            // dropped so it is rebuilt without this listing.
            if (amount == 0) {
                ItemUtils.logMinor("Successfully removed a auction item from " + this.getAuctionPlayer().getName() + " with id " + this.auctionId + " with cause " + cause + " and currency " + this.currency.getName());
                final StringWriter sw = new StringWriter();
                final PrintWriter pw = new PrintWriter(sw);
                new Exception().printStackTrace(pw);
                ItemUtils.logMinor("Stack trace of auction removal: \n" + sw + "\n**THIS IS NOT AN ERROR!**");
                this.plugin.auctions.remove(this);
                ((PlayerData) this.getAuctionPlayer()).cachedAuctions = null;
            }
            if (callback != null) {
                callback.accept(AuctionResponse.SUCCESS);
            }
            // A partial sale ends here, since setPrice and setProduct have already written the
            // row.
            if (amount != 0) return;
            try (PreparedStatement statement = this.plugin.getConnection().prepareStatement("DELETE FROM " + this.plugin.getTablePrefix() + "auctions WHERE id = ?")) {
                statement.setLong(1, this.auctionId);
                statement.executeUpdate();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            event.postEvent();
        }, cause != null && amount == 0 && this.plugin.getPlayerAuctions().contains(this));
    }

    @Override
    public boolean isUnlimited() {
        // A listing is unlimited only when the feature is on and its id appears, as text, in the
        // unlimited-items-id list.
        if (!LangConfig.isUnlimitedEnabled()) return false;
        return LangConfig.getConfig().getStringList("settings.auction.unlimited-items-id").contains(String.valueOf(this.auctionId));
    }

    @Override
    public List<String> replaceLore(List<String> strings, CommandSender sender) {
        return AuctionIcons.replacePlaceholders(strings, sender, this, null);
    }

    public boolean isProcessing() {
        return this.purchasing == null || this.purchasing;
    }

    // Refunds every stored bid: straight to the bidder when they are online on this server, or
    // offline when offline deposits are allowed; otherwise, and when a deposit fails, the amount is
    // kept as offline earnings.
    private void refundBids() {
        this.bids.forEach(bid -> {
            APlayer bidPlayer = plugin.getAuctionPlayer(bid.getUuid());
            ItemUtils.logInfo("Returning " + bid.getPrice() + " to " + bidPlayer.getName() + " due to auction cancellation.");
            boolean online = bidPlayer.getPlayer() != null;
            if (online && this.server.equals(ItemUtils.getServerName(this.plugin)) || !online && LangConfig.getConfig().getBoolean("settings.deposit-offline")) {
                this.currency.deposit(bidPlayer, bid.getPrice(), this.internalCurrency, depositSuccess -> {
                    if (!depositSuccess) {
                        bidPlayer.addMadeOffline(this.server, this.currency, this.internalCurrency, bid.getPrice());
                    }
                });
                return;
            }
            bidPlayer.addMadeOffline(this.server, this.currency, this.internalCurrency, bid.getPrice());
        });
    }

    /**
     * The cancel is blocked while bids exist unless the player has pa.admin.cancel or cancel-bid
     * is enabled.
     */
    public void handleClick(ConfigurationSection config, ClickState state, AuctionMenu menu, Player player, InventoryClickEvent event, PlayerAuctionRemoveEvent.Cause cause) {
        if (!this.bids.isEmpty() && player != null && !player.hasPermission("pa.admin.cancel") && !LangConfig.getConfig().getBoolean("settings.bidding.cancel-bid")) {
            ItemUtils.sendMessage(player, LangConfig.getMessage(LangConfig.getLang(this.playerUuid), "lang.errors.cancel-bid"));
            return;
        }
        // With cancel-collect the listing is removed and its item handed back; without it the
        // listing is only expired through setExpireTime.
        if (config.getBoolean("cancel-collect")) {
            this.removeAuction(cause, cancelled -> {
                if (!cancelled.isSuccessful()) {
                    state.setReady(true);
                    return;
                }
                // After removal, bids are refunded when money was taken at bid time.
                if (LangConfig.getConfig().getBoolean("settings.bidding.take-money-on-bid")) {
                    this.refundBids();
                }
                event.setCurrentItem(null);
                player.updateInventory();
                menu.resetPage(player);
                menu.clearCachedItems(player);
                menu.open(player);
                ASerializableProduct<?> product = this.getSerializableProduct();
                // The item goes back only when no purchase holds it: purchasing must be false, not
                // null or true.
                Boolean purchasing = this.purchasing;
                if (purchasing != null && !purchasing) {
                    product.getProductProvider(this.plugin).giveProduct(product.getAProduct(), player);
                }
                state.setReady(true);
            }, player);
            return;
        }
        // Passing a consumer and a player makes setExpireTime refund bids instead of settling with
        // the top bidder, and the response message is sent to the player in every case.
        this.setExpireTime(null, response -> {
            ItemUtils.sendMessage(player, response.getMessage());
            if (!response.isSuccessful()) {
                state.setReady(true);
                return;
            }

            menu.resetPage(player);
            menu.clearCachedItems(player);
            // The click state becomes ready again only once the reopened menu has loaded.
            menu.open(player, inventory -> state.setReady(true));
        }, player);
    }
}
