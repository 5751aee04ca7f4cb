/*
 * Represents one listing backed by a row of the prefixed auctions table. The constructor loads
 * every column, and each change is written back with a single UPDATE or DELETE keyed by id.
 * Setters fire an update event first and only change the field and the row inside the event
 * callback when nothing cancelled it. Purchases, expiry and bid settlement move money through the
 * listing's currency, falling back to made-offline records when a direct deposit cannot happen or
 * fails. A one-permit semaphore is shared by setExpireTime and buy, and each releases it from its
 * own callbacks.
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
import com.obsavex.playerauctions.database.AuctionCore;
import com.obsavex.playerauctions.gui.AbstractPagedMenu;
import com.obsavex.playerauctions.gui.AuctionIcons;
import com.obsavex.playerauctions.gui.menu.CategoryMenu;
import com.obsavex.playerauctions.placeholders.PlaceholderBuilder;
import com.obsavex.playerauctions.player.AuctionPlayerImpl;
import com.obsavex.playerauctions.player.Bidder;
import com.obsavex.playerauctions.player.GuiPlayer;
import com.obsavex.playerauctions.utils.AsyncStarter;
import com.obsavex.playerauctions.utils.Cooldowns;
import com.obsavex.playerauctions.utils.DebugLog;
import com.obsavex.playerauctions.utils.MessageUtils;

import java.io.InvalidClassException;
import java.io.StreamCorruptedException;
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
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class SqlAuction extends Auction {

    /**
     * Primary key of the row; every UPDATE and DELETE here is keyed by it, and isUnlimited matches
     * it as text against a config list.
     */
    private final long id;
    /**
     * Current owner of the listing; setAuctionPlayer replaces it, which happens when a bid auction
     * ends and the row passes to the winner.
     */
    @JsonIgnore
    private UUID sellerUuid;
    /**
     * Null when the row was missing or its item bytes could neither be read nor converted; getItem
     * checks for that case.
     */
    private ASerializableProduct<?> product;
    /**
     * Filled once in the constructor from the product provider, and only when the category menu is
     * enabled.
     */
    private final List<ACategory> categories = new ArrayList<>();
    /**
     * Stays -1 when no row or no price was loaded. For a bidding auction with bids, getPrice
     * reports the leading bid instead of this value.
     */
    private double price;
    /**
     * Persisted after a colon in the price column; setPrice keeps it unchanged while lowering
     * price on partial purchases.
     */
    private double originalPrice;
    private ACurrency currency;
    /**
     * Sub-currency key stored after a ± in the currency column, or null when there is none; passed
     * along with every deposit, withdraw and made-offline record.
     */
    private String internalCurrency;
    /**
     * Milliseconds; -1 means no expiry, and unlimited listings report -1 from getExpireTime
     * whatever is stored.
     */
    private long expireTime;
    private long auctionDate;
    private boolean expired;
    private boolean bidding;
    @JsonIgnore
    public Boolean purchaseState = false;
    /**
     * Sorted with Collections.sort after every change, and index 0 is read as the leading bid by
     * getPrice and getBidder.
     */
    private final List<Bidder> bidders = new ArrayList<>();
    /**
     * Sort key loaded from random_sort; setRandomSort changes only this field.
     */
    private long randomSort;
    /**
     * The server falls back to this server's name when it is not read from the row; deposits go
     * straight to an online player only when that player is on this server.
     */
    private String server, world;
    /**
     * Single permit shared by setExpireTime and buy; each waits up to five seconds for it and
     * gives up otherwise.
     */
    private final Semaphore lock = new Semaphore(1);
    private final AuctionCore plugin;

    /**
     * Loads the row for id, leaving the defaults in place (price -1, product null) if no row
     * matches. Any SQL or parsing error is printed and the half-filled object is still built.
     */
    public SqlAuction(long id, UUID uuid) {
        this.plugin = AuctionCore.getInstance();
        this.id = id;
        this.sellerUuid = uuid;
        this.price = -1;
        List<ACurrency> currencies = this.plugin.getExpansionRegistry().getExpansions(ACurrency.class);
        try (PreparedStatement smt = this.plugin.getConnection().prepareStatement("SELECT * FROM " + plugin.getTablePrefix() + "auctions WHERE id = ?")) {
            smt.setLong(1, id);
            ResultSet resultSet = smt.executeQuery();
            while (resultSet.next()) {
                // Declared outside the try so the InvalidClassException branch can hand the raw
                // bytes to the converters.
                byte[] bytes = new byte[0];
                try {
                    bytes = resultSet.getBytes("item");
                    this.product = AProductProvider.deserializeProduct(bytes);
                } catch (StreamCorruptedException e) {
                    ASerializableProduct<?> itemsProduct = ItemProductProvider.convert(resultSet.getString("item"));
                    this.setProduct(itemsProduct, itemsProduct.getAmount());
                } catch (InvalidClassException e) {
                    boolean noFound = false;
                    for (AConverter converter : AuctionCore.getInstance().getExpansionRegistry().getExpansions(AConverter.class)) {
                        ASerializableProduct<?> itemsProduct = converter.convertProduct(bytes);
                        if (itemsProduct == null) continue;
                        noFound = true;
                        this.product = itemsProduct;
                        this.setProduct(this.product, this.product.getAmount());
                    }
                    if (!noFound) {
                        MessageUtils.log("Failed to convert item from auction " + id + " to new format. Please contact the developer.");
                        e.printStackTrace();
                    }
                }

                // The price column holds price:originalPrice. For example 150.0:200.0 gives price
                // 150 and original 200, while a bare 200 sets both to 200. A null column skips the
                // rest of the row.
                String[] temp = resultSet.getString("price") == null ? null : resultSet.getString("price").split(":");
                if (temp == null) continue;
                this.price = Double.parseDouble(temp[0]);
                this.originalPrice = temp.length == 1 ? this.price : Double.parseDouble(temp[1]);
                // The currency column holds name±internal. An unknown name falls back to the
                // default currency, and without a ± the internal currency stays null.
                String[] currency = DebugLog.normalize(resultSet.getString("currency")).split("±");
                this.currency = currencies.stream().filter(e -> e.getName().equals(currency[0])).findFirst().orElse(AuctionUtils.getDefaultCurrency(currencies));
                this.internalCurrency = currency.length == 2 ? currency[1] : null;
                this.expired = resultSet.getBoolean("expired");
                this.expireTime = resultSet.getLong("expire");
                this.auctionDate = resultSet.getLong("date");
                this.bidding = resultSet.getBoolean("bidding");
                // Bids are stored as uuid:price pairs joined by commas, as addBidder writes them;
                // a value with no colon is a single bidder UUID whose bid is the listing price.
                if (resultSet.getString("bidder") != null) {
                    String string = resultSet.getString("bidder");
                    if (string.contains(":")) {
                        Arrays.stream(string.split(",")).map(e -> e.split(":")).forEach(e ->
                                this.bidders.add(new Bidder(UUID.fromString(e[0]), Double.parseDouble(e[1]))));
                    } else {
                        this.bidders.add(new Bidder(UUID.fromString(string), this.price));
                    }
                    Collections.sort(this.bidders);
                }
                // Only read in multi-server mode; otherwise the server is filled in below with
                // this server's name.
                if (AuctionCore.multiServer.get()) {
                    this.server = resultSet.getString("server");
                }
                this.world = resultSet.getString("world");
                this.randomSort = resultSet.getLong("random_sort");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (this.server == null) this.server = MessageUtils.getServerName(plugin);
        // Categories need a loaded product, so a row whose item failed to load gets none.
        if (plugin.getMenuManager().getMenu(CategoryMenu.class).isEnabled() && this.product != null)
            this.categories.addAll(this.product.getProductProvider(plugin).getCategories(this.product.getAProduct()));
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public UUID getUUID() {
        return this.sellerUuid;
    }

    @Override
    public APlayer getAuctionPlayer() {
        return this.plugin.getAuctionPlayer(this.sellerUuid);
    }

    @Override
    public ItemStack getItem() {
        // A listing without a loaded product has no icon.
        if (this.product == null) return null;
        return this.product.getProductProvider(this.plugin).getIcon(this.product.getAProduct());
    }

    @Override
    public ASerializableProduct<?> getSerializableProduct() {
        return this.product;
    }

    @Override
    public long getItemAmount() {
        return this.product.getAmount();
    }

    @Override
    public String getPrettyItemName(boolean withColors){
        // The name is rendered in the seller's language, not the viewer's.
        return this.product.getProductProvider(this.plugin).getProductName(product.getAProduct(), AsyncStarter.getConfig(),
                AsyncStarter.getLang(this.sellerUuid), withColors);
    }

    @Override
    public List<ACategory> getAuctionCategories() {
        return this.categories;
    }

    @Override
    public long getExpireTime() {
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

    /**
     * A null expireTime cancels or ends the listing: it is marked expired and expireTime becomes
     * the purge delay. A value only moves the expiry. The change is made in memory first and
     * rolled back if either event is cancelled or the listing vanished meanwhile.
     */
    @Override
    public void setExpireTime(Long expireTime, Consumer<AuctionResponse> response, Player player) {
        // Listings no longer in the plugin's list are refused before any state changes or the lock
        // is touched.
        if (!this.plugin.getPlayerAuctions(null).contains(this)) {
            if (response != null) {
                response.accept(AuctionResponse.CANCELLED
                        .setMessage(AsyncStarter.getString(AsyncStarter.getLang(this.sellerUuid), "lang.errors.auction-doesnt-exist")));
            }
            return;
        }
        // The old values are kept so the else branch can restore them.
        long oldExpire = this.expireTime;
        boolean oldExpired = this.expired;
        // An already expired listing stays expired even when a new expire time is given.
        this.expired = expireTime == null || this.expired;
        this.expireTime = expireTime == null ? AsyncStarter.getConfig().getLong("settings.auction.purge-expire", -1) : expireTime;
        // The purge delay is configured in minutes and converted to milliseconds minus one second:
        // purge-expire 60 gives 60 × 1000 × 60 − 1000 = 3,599,000. A purge-expire of -1 stays -1.
        this.expireTime = expireTime == null && this.expireTime != -1 ? ((this.expireTime * 1000 * 60) - 1000) : this.expireTime;

        if (this.expired && expireTime == null) {
            MessageUtils.debug("Successfully canceled the auction item from " + this.getAuctionPlayer().getName() + " with id " + this.id);
        }
        MessageUtils.debug("Attempting to expire, acquiring lock.");
        // Taken after the in-memory change but before the events, and released in both branches of
        // the inner callback. If the permit is not free within five seconds, the method returns
        // without firing the events.
        try {
            if (!this.lock.tryAcquire(5, TimeUnit.SECONDS))
                return;
        } catch (InterruptedException e) {
            MessageUtils.debug("Releasing lock for expiring.");
            this.lock.release();
            return;
        }
        MessageUtils.debug("Lock acquired, updating expire time.");
        AuctionEvent.callEvent(new PlayerAuctionUpdateEvent(this, PlayerAuctionUpdateEvent.Type.EXPIRE_TIME), updateEvent -> {
            AuctionEvent.callEvent(new AuctionExpireUpdateEvent(oldExpire, this), event -> {
                // The listing is checked again here because it may have been removed while the
                // events ran.
                if (!event.isCancelled() && !updateEvent.isCancelled() && this.plugin.getPlayerAuctions(null).contains(this)) {
                    if (expireTime == null && response != null) {
                        response.accept(AuctionResponse.SUCCESS);
                    }
                    // Read before any refund or clearing, so it is the leading bidder at the
                    // moment of the change.
                    APlayer bidder = this.getBidder();
                    // With take-money-on-bid, bidders have already paid, so a cancellation made
                    // with a response callback refunds every bid through the usual
                    // online-or-offline rule.
                    if (AsyncStarter.getConfig().getBoolean("settings.bidding.take-money-on-bid")
                            && bidder != null && response != null) {
                        this.bidders.forEach(e -> {
                            APlayer auctionPlayer = this.plugin.getAuctionPlayer(e.getUUID());
                            MessageUtils.log("Returning " + e.getPrice() + " to " + auctionPlayer.getName() + " due to auction cancellation.");
                            boolean online = auctionPlayer.getPlayer() != null;
                            // Deposit directly only when the player is online and this is the
                            // auction's server, or offline with deposit-offline on. Otherwise, or
                            // when the deposit reports failure, the amount is recorded as made
                            // offline for that server.
                            boolean condition = (online && server.equals(MessageUtils.getServerName(this.plugin))) || (!online && AsyncStarter.getConfig().getBoolean("settings.deposit-offline"));
                            if (condition) {
                                this.currency.deposit(auctionPlayer, e.getPrice(), this.internalCurrency, s -> {
                                    if (!s) auctionPlayer.addMadeOffline(this.server, this.currency, this.internalCurrency, e.getPrice());
                                });
                            } else auctionPlayer.addMadeOffline(this.server, this.currency, this.internalCurrency, e.getPrice());
                        });
                    }
                    // A natural end is a null expire time with bids and neither a player nor a
                    // response; the leading bidder then wins at getPrice.
                    if (expireTime == null && !bidders.isEmpty() && player == null && response == null) {
                        double aPrice = this.getPrice();
                        AuctionEvent.callEvent(new PlayerAuctionBidWonEvent(this, bidder, aPrice), bidEvent -> {
                            if (bidEvent.isCancelled()) return;
                            // Money is only taken here when it was not already held at bid time;
                            // the withdraw is scheduled as a task with no result callback.
                            if (!AsyncStarter.getConfig().getBoolean("settings.bidding.take-money-on-bid")) {
                                this.plugin.getPlugin().getPluginScheduler().runTask(
                                        () -> this.currency.withdraw(bidder, aPrice, this.internalCurrency, null));
                            }
                            // A cut of -1 pays the seller the full price. Otherwise, with a cut of
                            // 10 on a 500 bid, the seller gets 500 − 50 = 450, rounded when the
                            // currency has no decimals, and the cut holder gets the difference.
                            double percentageCut = AsyncStarter.getConfig().getInt("settings.bidding.percentage-cut");
                            double price = percentageCut == -1 ? aPrice : aPrice - (percentageCut * aPrice / 100.0);
                            if (!this.currency.hasDecimalSupport()) {
                                price = Math.round(price);
                            }
                            double priceFinal = price;
                            APlayer auctionPlayer = this.getAuctionPlayer();
                            boolean online = auctionPlayer.getPlayer() != null;
                            boolean condition = (online && server.equals(MessageUtils.getServerName(this.plugin))) || (!online && AsyncStarter.getConfig().getBoolean("settings.deposit-offline"));
                            if (condition) {
                                MessageUtils.debug("Depositing for " + auctionPlayer.getName() + ": " + price);
                                this.currency.deposit(auctionPlayer, price, this.internalCurrency, s -> {
                                    if (!s) auctionPlayer.addMadeOffline(this.server, this.currency, this.internalCurrency, priceFinal);
                                });
                            }
                            // An empty holder setting sends the cut nowhere. A malformed UUID
                            // throws and is printed without stopping the settlement.
                            String uuid = AsyncStarter.getString(AsyncStarter.getConfig(), "settings.bidding.percentage-cut-holder");
                            if (!uuid.isEmpty()) {
                                try {
                                    APlayer cutPlayer = this.plugin.getAuctionPlayer(UUID.fromString(uuid));
                                    this.currency.deposit(cutPlayer, aPrice - price, this.internalCurrency,
                                            s -> {
                                                if (!s) cutPlayer.addMadeOffline(this.server, this.currency, this.internalCurrency, aPrice - priceFinal);
                                            });
                                } catch(Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            Player bidderPlayer = bidder.getPlayer();
                            String name = this.getPrettyItemName(true);
                            String itemName = this.getPrettyItemName(false);
                            // The ended commands run as the winning bidder, with %price% set to
                            // the full bid, while the seller's message below shows the share after
                            // the cut.
                            AsyncStarter.getConfig().getStringList("settings.bidding.commands-ended").forEach(m ->
                                    MessageUtils.runCommand(bidderPlayer, m
                                            .replace("%price%", this.currency.getCurrencyPrefix(this.internalCurrency,
                                                    MessageUtils.formatNumber(aPrice)))
                                            .replace("%seller%", this.getAuctionPlayer().getName())
                                            .replace("%amount%", MessageUtils.formatNumber(getItemAmount()))
                                            .replace("%item%", itemName)
                                            .replace("%item_displayname%", name)));
                            ((AuctionPlayerImpl) this.getAuctionPlayer())
                                    .sendMessage(AsyncStarter.getString(AsyncStarter.getLang(this.sellerUuid),
                                            "lang.bid-success"), new PlaceholderBuilder(bidder.getOfflinePlayer())
                                            .add("%item%", itemName)
                                            .add("%item_displayname%", name)
                                            .add("%price%", this.currency.getCurrencyPrefix(this.internalCurrency, MessageUtils.formatNumber(price)))
                                            .add("%amount%", MessageUtils.formatNumber(getItemAmount())), true);
                            // When the direct-deposit condition was false, the seller's share is
                            // recorded as made offline here instead.
                            if (!condition) {
                                this.getAuctionPlayer().addMadeOffline(this.server, this.currency, this.internalCurrency, price);
                            }
                            // The seller's SOLD history entry is added in the buyer's BOUGHT
                            // callback, so it always comes after it.
                            bidder.addRecentAuction(this, this.sellerUuid, aPrice, this.currency, this.internalCurrency,
                                    this.product, RecentAuctionType.BOUGHT, () -> {
                                        this.getAuctionPlayer().addRecentAuction(this, bidder.getUUID(), priceFinal, this.currency, this.internalCurrency,
                                                this.product, RecentAuctionType.SOLD, null);
                                    });
                            Player player2 = this.getAuctionPlayer().getPlayer();
                            AsyncStarter.getConfig().getStringList("settings.bidding.commands-ended-seller").forEach(c ->
                                    MessageUtils.runCommand(player2, c
                                            .replace("%price%", this.currency.getCurrencyPrefix(this.internalCurrency,
                                                    MessageUtils.formatNumber(aPrice)))
                                            .replace("%buyer%", bidder.getName())
                                            .replace("%amount%", MessageUtils.formatNumber(getItemAmount()))
                                            .replace("%item%", itemName)
                                            .replace("%item_displayname%", name)));
                            bidder.manageMessage(AsyncStarter.getString(AsyncStarter.getLang(this.sellerUuid), "lang.bidder-success")
                                    .replace("%item%", itemName)
                                    .replace("%item_displayname%", name)
                                    .replace("%price%", this.currency.getCurrencyPrefix(this.internalCurrency,
                                            MessageUtils.formatNumber(aPrice)))
                                    .replace("%amount%", MessageUtils.formatNumber(getItemAmount())), true);
                            // A null player with price -1 clears every bid and writes a null
                            // bidder column. Ownership then passes to the winner, whose UUID
                            // becomes the row's uuid.
                            this.addBidder(null, -1, null);
                            this.setAuctionPlayer(bidder);
                            bidEvent.postEvent();
                        }, true);
                    }
                    // Persists both the new expire time and the expired flag, on the bid-won path
                    // as on the others.
                    try (PreparedStatement smt = this.plugin.getConnection().prepareStatement("UPDATE " + this.plugin.getTablePrefix() +
                            "auctions SET expire = ?, expired = ? WHERE id = ?")) {
                        smt.setLong(1, this.expireTime);
                        smt.setBoolean(2, this.expired);
                        smt.setLong(3, this.id);
                        smt.executeUpdate();
                    } catch (Exception e) {e.printStackTrace();}
                    event.postEvent();
                    this.lock.release();
                } else {
                    // Rolls back the in-memory change made before the events.
                    this.expireTime = oldExpire;
                    this.expired = oldExpired;
                    if (response != null) {
                        response.accept(AuctionResponse.CANCELLED.setMessage(null));
                    }
                    MessageUtils.debug("Releasing lock for expiring.");
                    this.lock.release();
                }
            }, !updateEvent.isCancelled());
        }, true);
    }

    /**
     * Sets the amount on the given product and stores its serialized bytes; a cancelled update
     * event leaves both the field and the row unchanged. buy uses it to shrink the remaining
     * amount after a partial sale.
     */
    @Override
    public void setProduct(ASerializableProduct<?> product, long amount) {
        AuctionEvent.callEvent(new PlayerAuctionUpdateEvent(this, PlayerAuctionUpdateEvent.Type.PRODUCT), event -> {
            if (event.isCancelled()) return;
            this.product = product;
            this.product.setAmount(amount);
            try (PreparedStatement smt = this.plugin.getConnection().prepareStatement("UPDATE " + this.plugin.getTablePrefix() +
                    "auctions SET item = ? WHERE id = ?")) {
                smt.setBytes(1, this.product.serialize());
                smt.setLong(2, this.id);
                smt.executeUpdate();
            } catch (Exception e) {e.printStackTrace();}
            event.postEvent();
        }, true);
    }

    /**
     * For a bidding auction with bids, the price is the leading bid at index 0; otherwise it is
     * the stored price, which is -1 if none was loaded.
     */
    @Override
    public double getPrice() {
        if (this.bidding && !this.bidders.isEmpty()) {
            DebugLog.log("Returning price from bidder: " + this.bidders.get(0).getPrice(), LogLevel.MAJOR);
            return this.bidders.get(0).getPrice();
        } else {
            return this.price;
        }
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

    /**
     * Writes price:originalPrice, the same form the constructor splits, so the original price
     * survives partial purchases.
     */
    @Override
    public void setPrice(double price) {
        AuctionEvent.callEvent(new PlayerAuctionUpdateEvent(this, PlayerAuctionUpdateEvent.Type.PRICE), event -> {
            if (event.isCancelled()) return;
            this.price = price;
            try (PreparedStatement smt = this.plugin.getConnection().prepareStatement("UPDATE " + this.plugin.getTablePrefix() +
                    "auctions SET price = ? WHERE id = ?")) {
                smt.setString(1, this.price + ":" + this.originalPrice);
                smt.setLong(2, this.id);
                smt.executeUpdate();
            } catch (Exception e) {e.printStackTrace();}
            event.postEvent();
        }, true);
    }

    /**
     * Changes the owner in memory and in the uuid column only if the update event is not
     * cancelled.
     */
    @Override
    public void setAuctionPlayer(APlayer player) {
        AuctionEvent.callEvent(new PlayerAuctionUpdateEvent(this, PlayerAuctionUpdateEvent.Type.AUCTION_PLAYER), event -> {
            if (event.isCancelled()) return;
            this.sellerUuid = player.getUUID();
            try (PreparedStatement smt = this.plugin.getConnection().prepareStatement("UPDATE " + this.plugin.getTablePrefix() +
                    "auctions SET uuid = ? WHERE id = ?")) {
                smt.setString(1, String.valueOf(player.getUUID()));
                smt.setLong(2, this.id);
                smt.executeUpdate();
            } catch (Exception e) {e.printStackTrace();}
            event.postEvent();
        }, true);
    }

    @Override
    public boolean isBidding() {
        return this.bidding;
    }

    /**
     * Delegates with eventExtra true, so the bid event is built with its flag set to false.
     */
    @Override
    public void addBidder(APlayer player, double price, Runnable runnable) {
        addBidder(player, price, true, runnable);
    }

    /**
     * Returns false without firing events when the auction is not bidding, not listed or expired
     * (an expired auction still takes a null player, which clears the bids). Otherwise it returns
     * true even if a listener cancels later.
     */
    public boolean addBidder(APlayer player, double price, boolean eventExtra, Runnable runnable) {
        if (!this.bidding || !plugin.getPlayerAuctions(null).contains(this) || (this.hasExpired() && player != null)) return false;
        AuctionEvent.callEvent(new PlayerAuctionUpdateEvent(this, PlayerAuctionUpdateEvent.Type.ADDED_BIDDER), updateEvent -> {
            AuctionEvent.callEvent(new PlayerAuctionBidEvent(this, player, price, !eventExtra), event -> {
                if (event.isCancelled() || updateEvent.isCancelled()) return;
                // With take-money-on-bid and a real new bid, every existing bid is refunded and
                // the list emptied first, so only the new bid remains. The runnable runs once the
                // deposit callbacks count the counter down to zero, or at once when there were no
                // bids.
                if (AsyncStarter.getConfig().getBoolean("settings.bidding.take-money-on-bid") && player != null && price > 0) {
                    AtomicInteger size = new AtomicInteger(this.bidders.size());
                    this.bidders.forEach(e -> {
                        APlayer auctionPlayer = this.plugin.getAuctionPlayer(e.getUUID());
                        MessageUtils.log("Returning " + e.getPrice() + " to " + auctionPlayer.getName());
                        boolean online = auctionPlayer.getPlayer() != null;
                        if ((online && server.equals(MessageUtils.getServerName(this.plugin)))
                                || (!online && AsyncStarter.getConfig().getBoolean("settings.deposit-offline"))) {
                            this.currency.deposit(auctionPlayer, e.getPrice(), this.internalCurrency, s -> {
                                if (!s) {
                                    auctionPlayer.addMadeOffline(this.server, this.currency, this.internalCurrency, e.getPrice());
                                }
                                if (size.decrementAndGet() == 0 && runnable != null) {
                                    runnable.run();
                                }
                            });
                        } else {
                            MessageUtils.log("Made offline for " + auctionPlayer.getName() + ": " + e.getPrice());
                            auctionPlayer.addMadeOffline(this.server, this.currency, this.internalCurrency, e.getPrice());
                        }
                    });
                    if (this.bidders.isEmpty() && runnable != null) runnable.run();
                    this.bidders.clear();
                }
                // A null player clears every bid; otherwise the player's earlier bid is dropped,
                // so each player holds at most one.
                this.bidders.removeIf(e -> player == null || e.getUUID().equals(player.getUUID()));
                // Price -1 means remove only. Any other value needs a non-null player with an
                // online Player, which is also used for the offer cooldown.
                if (price != -1) {
                    this.bidders.add(new Bidder(player.getUUID(), price));
                    DebugLog.debug("Added bidder: " + player.getName() + " with price: " + price);
                    DebugLog.debug("Bidders: " + this.bidders);
                    Player p = player.getPlayer();
                    // Players with pa.cooldown.offer skip the offer cooldown.
                    if (!p.hasPermission("pa.cooldown.offer")) {
                        Cooldowns.offer.setCooldown(p, AsyncStarter.getConfig().getInt("settings.bidding.offer-cooldown"));
                    }
                    // expireTime is compared in seconds: with extended-needed-time 30, a stored
                    // 25,000 gives 25 ≤ 30 and the expiry is pushed out. A value of -1 skips both
                    // the check and the extension.
                    if (this.expireTime != -1 && this.expireTime / 1000 <= AsyncStarter.getConfig().getInt("settings.bidding.extended-needed-time")) {
                        int extraTime = AsyncStarter.getConfig().getInt("settings.bidding.extended-time");
                        if (extraTime != -1) {
                            // The new expire time is the time left plus extended-time seconds in
                            // milliseconds, so 30 gives expireTime + 30,000.
                            this.setExpireTime(this.expireTime + (extraTime * 1000L), null, null);
                        }
                    }
                }
                Collections.sort(this.bidders);
                DebugLog.debug("Sorted Bidders: " + this.bidders);
                // Serializes the bids as uuid:price with commas between, matching what the
                // constructor parses; the trailing comma is cut and an empty list stores null.
                StringBuilder sL = new StringBuilder();
                for (Bidder bidder : this.bidders) {
                    sL.append(bidder.getUUID())
                            .append(":")
                            .append(bidder.getPrice())
                            .append(",");
                }
                try (PreparedStatement smt = this.plugin.getConnection().prepareStatement("UPDATE " + this.plugin.getTablePrefix() +
                        "auctions SET bidder = ? WHERE id = ?")) {
                    smt.setString(1, sL.length() == 0 ? null : sL.substring(0, sL.toString().length() - 1));
                    smt.setLong(2, this.id);
                    smt.executeUpdate();
                } catch (Exception e) {e.printStackTrace();}
                event.postEvent();
            }, player != null && !updateEvent.isCancelled());
        }, player != null);
        return true;
    }

    /**
     * Returns the player for the bid at index 0, or null when there are no bids.
     */
    @Override
    public APlayer getBidder() {
        if (this.bidders.isEmpty()) return null;
        DebugLog.debug("Sorted Bidders: " + this.bidders);
        DebugLog.debug("Bidder: " + this.bidders.get(0));
        return this.plugin.getAuctionPlayer(this.bidders.get(0).getUUID());
    }

    /**
     * Price per unit times amount: a listing of 10 at 100 costs 30 for 3. Unless decimals are both
     * allowed and supported, the result is rounded through DecimalFormat with pattern #, so 1 of 3
     * at 100 gives 33.33, then 33.
     */
    @Override
    public double getBuyPrice(long amount) {
        double price = (this.getPrice() / this.product.getAmount()) * amount;
        return AsyncStarter.getConfig().getBoolean("settings.auction.allow-decimals") && currency.hasDecimalSupport() ?
                price : Double.parseDouble(new DecimalFormat("#").format(price));
    }

    /**
     * Locks the listing, reads the buyer's balance, and re-checks availability before the buy
     * event and again after the withdrawal. It then pays the seller and cut holder, hands over the
     * product, and removes or shrinks the listing. Every finishing path goes through
     * callbackConsumer, which calls the consumer and releases the lock.
     */
    @Override
    public void buy(APlayer player, long amount, Consumer<Boolean> consumer) {
        Consumer<Boolean> callbackConsumer = status -> {
            if (consumer != null) consumer.accept(status);
            MessageUtils.debug("Releasing lock for purchasing.");
            this.lock.release();
        };
        Player bukkitPlayer = player.getPlayer();
        AtomicLong amountTaken = new AtomicLong(amount);
        // Amounts below 1 become 1; amounts above the remaining stock are capped once the balance
        // arrives.
        if (amountTaken.get() < 1) amountTaken.set(1);

        // Null marks a purchase in progress until a later branch sets it back to false.
        this.purchaseState = null;
        MessageUtils.debug("Attempting to purchase, acquiring lock.");
        try {
            // If the permit is not free within five seconds, the method returns without calling
            // the consumer.
            if (!this.lock.tryAcquire(5, TimeUnit.SECONDS))
                return;
        } catch (InterruptedException e) {
            callbackConsumer.accept(false);
            return;
        }
        MessageUtils.debug("Lock acquired, checking balance for purchasing.");
        this.currency.getBalance(player, this.internalCurrency, balance -> {
            if (amountTaken.get() > this.product.getAmount()) {
                amountTaken.set(this.product.getAmount());
            }
            double price = this.getBuyPrice(amountTaken.get());
            // Shared availability test: a delisted, expired or bidding listing, or one with
            // purchaseState true, sends the not-exist message, resets the state and finishes with
            // true. It runs at three points because each async step may change the listing.
            Supplier<Boolean> checks = () -> {
                if (!this.plugin.getPlayerAuctions(null).contains(this) ||
                        (this.purchaseState != null && this.purchaseState) ||
                        this.hasExpired() || this.bidding) {
                    if (bukkitPlayer != null) MessageUtils.sendMessage(
                            (CommandSender) bukkitPlayer, AsyncStarter.getString(AsyncStarter.getLang(this.sellerUuid),
                                    "lang.errors.auction-doesnt-exist"));
                    this.purchaseState = false;
                    callbackConsumer.accept(true);
                    return true;
                }
                return false;
            };
            if (checks.get()) return;
            // A short balance finishes with false and a message showing the needed price.
            if (balance < price) {
                MessageUtils.sendMessage(bukkitPlayer, AsyncStarter.getString(
                        AsyncStarter.getLang(bukkitPlayer), "lang.errors.money-not-enough-buy"), new PlaceholderBuilder()
                        .add("%price%", this.currency.getCurrencyPrefix(this.internalCurrency, MessageUtils.formatNumber(price))));
                this.purchaseState = false;
                callbackConsumer.accept(false);
                return;
            }
            // Buyers on the seller's blacklist are refused; this finishes with true, like the
            // availability failure.
            if (bukkitPlayer != null && this.getAuctionPlayer().getBlacklistedPlayers().contains(bukkitPlayer.getUniqueId())) {
                MessageUtils.sendMessage((CommandSender) bukkitPlayer,
                        AsyncStarter.getString(AsyncStarter.getLang(bukkitPlayer), "lang.errors.player-blacklisted"));
                this.purchaseState = false;
                callbackConsumer.accept(true);
                return;
            }
            // Amount left on the auction after this purchase
            long newAmount = this.getItemAmount() - amountTaken.get();

            // The names are taken before the product shrinks, so the messages describe the item as
            // listed.
            String displayName = this.getPrettyItemName(true);
            String itemName = this.getPrettyItemName(false);

            // The event carries a product of just the bought amount, and the product read back
            // from the event is what the buyer receives.
            AuctionEvent.callEvent(new PlayerAuctionBuyEvent(this, bukkitPlayer, price, product.getSerializableProduct(amountTaken.get())), event -> {
                if (event.isCancelled()) {
                    this.purchaseState = false;
                    callbackConsumer.accept(false);
                    return;
                }
                if (checks.get()) return;
                this.currency.withdraw(player, price, this.internalCurrency, status -> {
                    // When the re-check fails after the money was taken, it is given back, or
                    // recorded as made-offline if the deposit fails.
                    if (checks.get()) {
                        if (status) this.currency.deposit(player, price, this.internalCurrency, s -> {
                            if (!s) {
                                player.addMadeOffline(this.server, this.currency, this.internalCurrency, price);
                            }
                        });
                        return;
                    }
                    // A failed withdrawal frees the listing for others and finishes with false.
                    if (!status) {
                        this.purchaseState = false;
                        callbackConsumer.accept(false);
                        return;
                    }
                    AsyncStarter.getConfig().getStringList("settings.auction.commands-purchase")
                            .forEach(m ->
                                    MessageUtils.runCommand(bukkitPlayer, m
                                            .replace("%price%", currency.getCurrencyPrefix(internalCurrency,
                                                    MessageUtils.formatNumber(price)))
                                            .replace("%seller%", getAuctionPlayer().getName())
                                            .replace("%amount%", MessageUtils.formatNumber(amountTaken.get()))
                                            .replace("%item%", itemName)
                                            .replace("%item_displayname%", displayName)));
                    MessageUtils.sendMessage(bukkitPlayer, AsyncStarter.getString(AsyncStarter.getLang(bukkitPlayer), "lang.bought-item"), new PlaceholderBuilder()
                            .add("%price%", this.currency.getCurrencyPrefix(this.internalCurrency, MessageUtils.formatNumber(price)))
                            .add("%item%", itemName)
                            .add("%item_displayname%", displayName)
                            .add("%amount%", MessageUtils.formatNumber(amountTaken.get())));
                    // Unlimited listings keep their price and amount; others drop both by what was
                    // sold, so 100 for 10 becomes 70 for 7 after buying 3.
                    if (!this.isUnlimited()) {
                        this.setPrice(this.getPrice() - price);
                    }
                    ASerializableProduct<?> product = event.getSerializableProduct();
                    if (!this.isUnlimited()) {
                        this.setProduct(this.product, newAmount);
                    }

                    // Add currency to auction player
                    double percentageCut = AsyncStarter.getConfig().getInt("settings.auction.percentage-cut");
                    double priceToDeposit = percentageCut == -1 ? price :
                            price - (percentageCut * price / 100.0);
                    if (!this.currency.hasDecimalSupport()) {
                        priceToDeposit = Math.round(priceToDeposit);
                    }
                    double finalPrice = priceToDeposit;
                    APlayer auctionPlayer = this.getAuctionPlayer();
                    boolean online = auctionPlayer.getPlayer() != null;
                    boolean condition = (online && server.equals(MessageUtils.getServerName(this.plugin))) || (!online && AsyncStarter.getConfig().getBoolean("settings.deposit-offline"));
                    // Unlimited listings pay the seller nothing here. The cut holder, if set, is
                    // still paid price minus priceToDeposit, which is zero without a cut.
                    if (condition && !isUnlimited()) {
                        MessageUtils.debug("Depositing for " + auctionPlayer.getName() + ": " + priceToDeposit);
                        this.currency.deposit(auctionPlayer, priceToDeposit, this.internalCurrency, s -> {
                            if (!s) {
                                auctionPlayer.addMadeOffline(this.server, this.currency, this.internalCurrency, finalPrice);
                            }
                        });
                    }
                    String uuid = AsyncStarter.getString(AsyncStarter.getConfig(), "settings.auction.percentage-cut-holder");
                    if (!uuid.isEmpty()) {
                        try {
                            APlayer cutPlayer = this.plugin.getAuctionPlayer(UUID.fromString(uuid));
                            this.currency.deposit(cutPlayer, price - priceToDeposit, this.internalCurrency,
                                    s -> {
                                        if (!s) cutPlayer.addMadeOffline(this.server, this.currency, this.internalCurrency, price - finalPrice);
                                    });
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Gives the event's product, holding only the bought amount, to the buyer.
                    this.product.getProductProvider(this.plugin).giveProduct(product.getAProduct(), bukkitPlayer);

                    // Passes the amount left: zero removes the listing and its row, anything else
                    // only reports success. The callback runs on success or cancellation and ends
                    // the purchase with true, releasing the lock.
                    this.removeAuctionInternal(PlayerAuctionRemoveEvent.Cause.SOLD, response -> {
                        MessageUtils.debug("Lock released, auction removed.");
                        callbackConsumer.accept(true);
                    }, this.product.getAmount(), bukkitPlayer);
                    // Players with pa.cooldown.purchase skip the purchase cooldown.
                    if (!bukkitPlayer.hasPermission("pa.cooldown.purchase")) {
                        Cooldowns.purchase.setCooldown(bukkitPlayer, AsyncStarter.getConfig().getInt("settings.auction.purchase-cooldown"));
                    }
                    event.postEvent();
                    // Mirrors the deposit branch above: when no direct deposit was attempted, the
                    // seller's share is stored as made offline.
                    if (!condition && !isUnlimited()) {
                        this.getAuctionPlayer().addMadeOffline(this.server, this.currency, this.internalCurrency, priceToDeposit);
                    }
                    player.addRecentAuction(this, this.sellerUuid, price, this.currency, this.internalCurrency, product,
                            RecentAuctionType.BOUGHT, () -> {
                                this.getAuctionPlayer().addRecentAuction(this, player.getUUID(),
                                        finalPrice, this.currency, this.internalCurrency, product, RecentAuctionType.SOLD, null);
                            });
                    this.purchaseState = false;
                    Player player2 = this.getAuctionPlayer().getPlayer();
                    if (player2 != null) {
                        AsyncStarter.getConfig().getStringList("settings.auction.commands-purchase-seller")
                                .forEach(m ->
                                        MessageUtils.runCommand(player2, m
                                                .replace("%price%", this.currency.getCurrencyPrefix(this.internalCurrency,
                                                        MessageUtils.formatNumber(price)))
                                                .replace("%buyer%", bukkitPlayer.getName())
                                                .replace("%amount%", MessageUtils.formatNumber(amountTaken.get()))
                                                .replace("%item%", itemName)
                                                .replace("%item_displayname%", displayName)));
                    }
                    // A seller buying their own listing gets no sold notice.
                    if (this.sellerUuid.equals(bukkitPlayer.getUniqueId())) return;
                    ((AuctionPlayerImpl) this.getAuctionPlayer())
                            .sendMessage(AsyncStarter.getString(AsyncStarter.getLang(this.sellerUuid), "lang.someone-purchased"),
                                    new PlaceholderBuilder((OfflinePlayer) bukkitPlayer)
                                    .add("%price%", this.currency.getCurrencyPrefix(this.internalCurrency,
                                            MessageUtils.formatNumber(priceToDeposit)))
                                    .add("%item%", itemName)
                                    .add("%item_displayname%", displayName).add("%amount%",
                                            MessageUtils.formatNumber(amountTaken.get())), true);
                });
            }, true);
        });
    }

    @Override
    public long getRandomSort() {
        return this.randomSort;
    }

    /**
     * Changes only the field; unlike the other setters, it writes nothing to the database.
     */
    @Override
    public void setRandomSort(long randomSort) {
        AuctionEvent.callEvent(new PlayerAuctionUpdateEvent(this, PlayerAuctionUpdateEvent.Type.RANDOM_SORT), event -> {
            if (event.isCancelled()) return;
            this.randomSort = randomSort;
            event.postEvent();
        }, true);
    }

    @Override
    public void removeAuction(PlayerAuctionRemoveEvent.Cause cause, Consumer<AuctionResponse> response, CommandSender player) {
        // An amount of 0 means full removal: the listing leaves the list and its row is deleted.
        this.removeAuctionInternal(cause, response, 0, player);
    }

    @Override
    public ItemStack[] getPreviewItems(boolean complete) {
        return MessageUtils.getPreviewItems(complete, this.getItem(), this.id);
    }

    /**
     * lastAmountRemoved is the stock left after a purchase. Only 0 drops the listing from memory,
     * clears the seller's cached auctions and deletes the row, and only then is the event posted.
     */
    private void removeAuctionInternal(PlayerAuctionRemoveEvent.Cause cause, Consumer<AuctionResponse> response, long lastAmountRemoved, CommandSender player) {
        AuctionEvent.callEvent(new PlayerAuctionRemoveEvent(this, player, cause), event -> {
            // A listing already gone, or a cancelled event, answers CANCELLED and changes nothing.
            if (!this.plugin.getPlayerAuctions().contains(this) || event.isCancelled()) {
                if (response != null) response.accept(AuctionResponse.CANCELLED);
                return;
            }
            if (lastAmountRemoved == 0) {
                MessageUtils.debug("Successfully removed a auction item from " + this.getAuctionPlayer().getName() + " with id " + this.id + " with cause " + cause + " and currency " + this.currency.getName());
                this.plugin.auctions.remove(this);
                ((AuctionPlayerImpl) this.getAuctionPlayer()).auctionCache = null;
            }
            if (response != null) response.accept(AuctionResponse.SUCCESS);
            if (lastAmountRemoved != 0) return; // make sure we don't remove auction in case product amount is not zero
            try (PreparedStatement smt = this.plugin.getConnection().prepareStatement("DELETE FROM " + this.plugin.getTablePrefix() + "auctions WHERE id = ?")) {
                smt.setLong(1, this.id);
                smt.executeUpdate();
            } catch (Exception e) {e.printStackTrace();}
            event.postEvent();
        }, cause != null && lastAmountRemoved == 0 && this.plugin.getPlayerAuctions().contains(this));
    }

    /**
     * True only when the unlimited feature is on and the id appears as text in unlimited-items-id,
     * so id 42 needs the entry 42.
     */
    @Override
    public boolean isUnlimited() {
        if (!AsyncStarter.isUnlimitedEnabled()) return false;
        List<String> list = AsyncStarter.getConfig().getStringList("settings.auction.unlimited-items-id");
        return list.contains(String.valueOf(this.id));
    }

    /**
     * True while a purchase is in progress (null) or when the state is true; false when idle.
     */
    public boolean isPurchasable() {
        return this.purchaseState == null || this.purchaseState;
    }

    /**
     * Handles a cancel or collect click from a menu, either removing the listing outright and
     * returning the item, or expiring it through setExpireTime, depending on cancel-collect.
     * guiPlayer is marked ready again on each path that reaches a callback.
     */
    public void handleCollect(ConfigurationSection config, GuiPlayer guiPlayer, AbstractPagedMenu menu, Player player, InventoryClickEvent event, PlayerAuctionRemoveEvent.Cause cause) {
        // Listings with bids cannot be cancelled unless the player has pa.admin.cancel or
        // cancel-bid allows it.
        if (!this.bidders.isEmpty() && player != null && !player.hasPermission("pa.admin.cancel") && !AsyncStarter.getConfig().getBoolean("settings.bidding.cancel-bid")) {
            MessageUtils.sendMessage((CommandSender) player, AsyncStarter.getString(AsyncStarter.getLang(this.sellerUuid), "lang.errors.cancel-bid"));
            return;
        }
        if (config.getBoolean("cancel-collect")) {
            this.removeAuction(cause, response -> {
                if (!response.isSuccessful()) {
                    guiPlayer.setReady(true);
                    return;
                }
                event.setCurrentItem(null);
                player.updateInventory();
                menu.clearCache(player);
                menu.reloadItems(player);
                menu.refresh(player);
                // The item goes back only when purchaseState is false, not while a purchase is in
                // progress.
                ASerializableProduct<?> product = this.getSerializableProduct();
                Boolean state = this.purchaseState;
                if (state != null && !state) {
                    product.getProductProvider(this.plugin).giveProduct(product.getAProduct(), player);
                }
                guiPlayer.setReady(true);
            }, player);
        } else this.setExpireTime(null, response -> {
            MessageUtils.sendMessage((CommandSender) player, response.getMessage());
            if (response.isSuccessful()) {
                menu.clearCache(player);
                menu.reloadItems(player);
                menu.open(player, (Consumer<Inventory>) inventory -> guiPlayer.setReady(true));
            } else {
                guiPlayer.setReady(true);
            }
        }, player);
    }

    @Override
    public List<String> replaceLore(List<String> lore, CommandSender sender) {
        return AuctionIcons.replacePlaceholders(lore, sender, this, null);
    }
}
