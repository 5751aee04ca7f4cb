/*
 * Loads one listing from its row in playerauctions_auctions by id and writes each change back to
 * that row with an UPDATE keyed on the same id. The constructor decodes the item, price, currency,
 * expiry, bids and server. The setters keep memory and row in step. setExpireTime with a null time
 * ends a listing and, on the bid-expiry path, pays the seller from the top bid. addBidder keeps
 * the bid list sorted and serialized. buy checks the buyer's balance through a callback, re-checks
 * the listing through isBought, then pays out and shrinks or deletes the listing through
 * removeAuctionInternal. The buying field is null while a purchase is in flight, which
 * isPurchasePending reports.
 */
package com.obsavex.playerauctions.auction;

import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.AuctionResponse;
import com.obsavex.playerauctions.api.auction.product.ASerializableProduct;
import com.obsavex.playerauctions.api.auction.recent.RecentAuctionType;
import com.obsavex.playerauctions.api.events.auction.PlayerAuctionBidEvent;
import com.obsavex.playerauctions.api.events.auction.PlayerAuctionBuyEvent;
import com.obsavex.playerauctions.api.events.auction.PlayerAuctionRemoveEvent;
import com.obsavex.playerauctions.api.events.update.AuctionExpireUpdateEvent;
import com.obsavex.playerauctions.api.expansion.AConverter;
import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.expansion.AuctionManager;
import com.obsavex.playerauctions.expansion.ExpansionRegistryImpl;
import com.obsavex.playerauctions.expansion.ComponentRegistry;
import com.obsavex.playerauctions.menus.CategoryMenu;
import com.obsavex.playerauctions.messages.MessageBuilder;
import com.obsavex.playerauctions.integration.PlayerPlaceholders;
import com.obsavex.playerauctions.player.AuctionPlayerHandler;
import com.obsavex.playerauctions.player.Bid;
import com.obsavex.playerauctions.utils.Cooldowns;
import com.obsavex.playerauctions.utils.Log;
import com.obsavex.playerauctions.utils.PluginConfig;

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
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class DatabaseAuction extends Auction {

    /**
     * Primary key of the row; used in the WHERE clause of every query here.
     */
    private final long auctionId;
    /**
     * Owner of the listing. setAuctionPlayer replaces it when a bid auction settles, so afterwards
     * it holds the winning bidder.
     */
    private UUID playerUuid;
    private ASerializableProduct<?> product;
    private final List<ACategory> categories;
    /**
     * Total price for the whole remaining amount, since getBuyPrice divides it by the product
     * amount. It stays -1 when no row or no price column is read.
     */
    private double price;
    /**
     * Second half of the stored "price:originalPrice" string; setPrice writes it back unchanged.
     */
    private double originalPrice;
    private ACurrency currency;
    /**
     * addBidder compares it in seconds after dividing by 1000, so it holds milliseconds.
     * getExpireTime hides it as -1 for unlimited listings.
     */
    private long expireTime;
    private long auctionDate;
    /**
     * Only ever moves from false to true in setExpireTime, because the new value is ORed with the
     * old one.
     */
    private boolean expired;
    private boolean bidding;
    /**
     * False when idle and null while buy is running. isBought treats true as already taken, and
     * isPurchasePending counts null or true as pending.
     */
    public Boolean buying = false;

    /**
     * Kept sorted with Bid's natural order. getPrice and getBidder read index 0 as the leading
     * bid.
     */
    private final List<Bid> bids;
    /**
     * Read from random_sort on load; setRandomSort changes only the in-memory value.
     */
    private long randomSort;
    /**
     * Server that owns the listing. It is read from the row only in cross-server mode; otherwise
     * it falls back to the local server name.
     */
    public String server;
    private final AuctionManager plugin;

    /**
     * Reads the row for auctionId and fills the fields. Any exception is printed and the object is
     * still built with whatever fields were set by then.
     */
    public DatabaseAuction(long auctionId, UUID uuid) {
        this.plugin = AuctionManager.getInstance();
        this.categories = new ArrayList<>();
        this.bids = new ArrayList<>();
        this.auctionId = auctionId;
        this.playerUuid = uuid;
        // Sentinel that survives when the row is missing or its price column is null.
        this.price = -1;
        try {

            // Currencies from the registry implementation; the stored currency name is matched
            // against these below.
            final List<ACurrency> addonCurrencies = ((ExpansionRegistryImpl) plugin.getExpansionRegistry()).getCurrencies();

            // The id is the key, so the loop below is expected to see at most one row.
            PreparedStatement ps = plugin.getConnection()
                    .prepareStatement("SELECT * FROM playerauctions_auctions WHERE id = ?");
            ps.setLong(1, auctionId);
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                // Starts as an empty array so the InvalidClassException branch can read it even if
                // getBytes threw first.
                byte[] itemBytes = new byte[0];
                try {
                    itemBytes = rs.getBytes("item");
                    product = ASerializableProduct.deserialize(itemBytes);
                } catch (StreamCorruptedException ignored) {
                    // The item column isn't in Java serialized form, so it is re-read as a string
                    // and converted. setProduct then rewrites the column as serialized bytes, so
                    // later loads take the first path.
                    final ASerializableProduct deserialized = ItemProductProvider.convert(rs.getString("item"));
                    this.setProduct(deserialized, deserialized.getAmount());
                } catch (InvalidClassException e) {
                    // Every registered AConverter is tried in turn. Each non-null result is
                    // applied and persisted, so the last successful converter's product is the one
                    // that stays.
                    boolean converted = false;
                    for (final AConverter converter :
                            AuctionManager.getInstance().getExpansionRegistry().getExpansions(AConverter.class)) {
                        final ASerializableProduct product = converter.convertProduct(itemBytes);
                        if (product == null) continue;
                        this.product = product;
                        this.setProduct(product, this.product.getAmount());
                        converted = true;
                    }
                    if (!converted) {
                        com.obsavex.playerauctions.utils.Log.error("Failed to convert item from auction" + auctionId + " to new format. Please contact the developer.");
                        e.printStackTrace();
                    }
                }

                // stored as "price" or "price:originalPrice"
                final String[] priceSplit = rs.getString("price") == null ? null : rs.getString("price").split(":");
                // Skips the rest of the row, leaving currency, expiry, bids and server at their
                // defaults.
                if (priceSplit == null) continue;
                // Example: "100.0:150.0" gives price 100 and originalPrice 150; a bare "100" gives
                // 100 for both.
                this.price = Double.parseDouble(priceSplit[0]);
                this.originalPrice = priceSplit.length == 1 ? this.price :
                        Double.parseDouble(priceSplit[1]);

                final String oldAddonCurrency = rs.getString("currency");

                // A missing or unknown currency name falls back to AuctionFactory's default
                // currency from the same list.
                this.currency = addonCurrencies.stream()
                        .filter(currency -> currency.getName().equals(oldAddonCurrency))
                        .findFirst().orElse(AuctionFactory.getDefaultCurrency(addonCurrencies));

                this.expired = rs.getBoolean("expired");
                this.expireTime = rs.getLong("expire");
                this.auctionDate = rs.getLong("date");
                this.bidding = rs.getBoolean("bidding");
                // getLong returns 0 for SQL NULL, so the string check is what detects a missing
                // expiry. An unexpired listing with no expiry is sent through the null-time path
                // of setExpireTime, the same path that ends a listing.
                if (rs.getString("expire") == null && !expired) {
                    this.setExpireTime(null, null, false);
                }
                // Two stored forms: "uuidA:120.0,uuidB:100.0", with one bid per entry, or a bare
                // UUID, which becomes a single bid at the listing price.
                if (rs.getString("bidder") != null) {
                    final String bidder = rs.getString("bidder");
                    if (bidder.contains(":")) {
                        Arrays.stream(bidder.split(","))
                                .map(string -> string.split(":"))
                                .forEach(split -> this.bids.add(new Bid(UUID.fromString(split[0]), Double.parseDouble(split[1]))));
                    } else {
                        this.bids.add(new Bid(UUID.fromString(bidder), this.price));
                    }
                    Collections.sort(this.bids);
                }

                // Outside cross-server mode the column is ignored and the local name is assigned
                // below.
                if (AuctionManager.crossServer.get()) {
                    this.server = rs.getString("server");
                }
                this.randomSort = rs.getLong("random_sort");
            }
        } catch (Exception throwables) {
            throwables.printStackTrace();
        }
        if (this.server == null) {
            this.server = com.obsavex.playerauctions.utils.Log.getServerName(plugin);
        }
        // Categories are filled only when the category menu is enabled and an item was decoded;
        // otherwise the list stays empty.
        if (plugin.getMenuManager().getMenu(CategoryMenu.class).isEnabled() && this.product != null) {
            this.categories.addAll(this.product.getProductProvider(plugin).getCategories(this.product.getProduct()));
        }
    }

    @Override
    public long getID() {
        return this.auctionId;
    }

    @Override
    public APlayer getAuctionPlayer() {
        return plugin.getAuctionPlayer(playerUuid);
    }

    @Override
    public ItemStack getItem() {
        // Null when no product could be decoded during loading.
        if (this.product == null) return null;
        return this.product.getProductProvider(this.plugin).getIcon(this.product.getProduct());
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
    public String getPrettyItemName(boolean useConfigName) {
        return product.getProductProvider(plugin)
                .getProductName(this.product.getProduct(),
                        PluginConfig.getConfig(),
                        PluginConfig.getLanguage(playerUuid), useConfigName);
    }

    @Override
    public List<ACategory> getAuctionCategories() {
        return this.categories;
    }

    /**
     * Unlimited listings always report -1, whatever value is stored.
     */
    @Override
    public long getExpireTime() {
        return isUnlimited() ? -1L : this.expireTime;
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
    public void setExpireTime(Long time, Consumer<AuctionResponse> success, boolean leftOver) {
        // Ending a bid auction that already has bids is refused unless settings.bid.cancel-bid
        // allows it or this is the leftOver settlement call.
        if (time == null && bidding && !bids.isEmpty() && !leftOver && !PluginConfig.getConfig()
                .getBoolean("settings.bid.cancel-bid")) {
            success.accept(AuctionResponse.CANCELLED.setMessage(PluginConfig.getString(PluginConfig.getLanguage(playerUuid), "lang.errors.cancel-bid")));
            return;
        }

        // A listing no longer in the active list can't change; callers get CANCELLED with no
        // message.
        if (!this.plugin.getPlayerAuctions().contains(this)) {
            if (success != null) success.accept(AuctionResponse.CANCELLED.setMessage(null));
            return;
        }
        long oldTime = expireTime;
        boolean oldExpire = expired;
        // Once true, expired stays true even when a later call passes a time.
        this.expired = (time == null || this.expired);
        this.expireTime = time == null ? PluginConfig.getConfig()
                .getLong("settings.auction.purge-expire", -1L) :
                time;
        // purge-expire is configured in hours
        this.expireTime = time == null && this.expireTime != -1 ?
                (this.expireTime * 3600000) - 60000 : this.expireTime;
        if (this.expired && time == null) {
            com.obsavex.playerauctions.utils.Log.debug("Successfully canceled the auction item from " +
                    getAuctionPlayer().getName() + " with id " + this.auctionId);
        }
        // The event gets the previous time. If a listener cancels it, both fields are restored and
        // nothing is written.
        final AuctionExpireUpdateEvent updateEvent = new AuctionExpireUpdateEvent(oldTime, this);
        Bukkit.getPluginManager().callEvent(updateEvent);

        if (updateEvent.isCancelled()) {
            this.expireTime = oldTime;
            this.expired = oldExpire;
            if (success != null) success.accept(AuctionResponse.CANCELLED.setMessage(null));
            return;
        }

        // SUCCESS is reported before the settlement below and before the row is updated.
        if (time == null && success != null) {
            success.accept(AuctionResponse.SUCCESS);
        }

        // Settlement runs only for an ended listing with bids, on the leftOver path, with no
        // callback. The price and bidder are captured here because the bids are cleared further
        // down.
        if (time == null && !bids.isEmpty() && leftOver && success == null) {
            double price = this.getPrice();
            APlayer bidder = this.getBidder();

            // The bidder's withdrawal runs through the task scheduler, while the seller's deposit
            // below runs directly.
            plugin.getTaskHandler().getScheduler().runTask(() -> this.currency.withdraw(bidder, price));

            double percentage = PluginConfig.getConfig().getInt("settings.bidding.percentage-cut");
            // percentage-cut is a whole-number percent and -1 means no cut. Example: price 1000
            // with 10 gives 1000 - 100 = 900 for the seller.
            double finalPrice = percentage == -1 ? price : (price - ((percentage * price) / 100.0));
            if (!currency.hasDecimalSupport()) {
                // Currencies without decimals get Math.round, so 899.5 becomes 900.
                finalPrice = Math.round(finalPrice);
            }

            Player onlineSeller = this.getAuctionPlayer().getPlayer();

            // The seller is paid here only when online and the listing belongs to this server.
            // Otherwise the amount is recorded through addMadeOffline below.
            boolean currentServer = onlineSeller != null && this.server
                    .equals(com.obsavex.playerauctions.utils.Log.getServerName(plugin));

            if (currentServer) {
                com.obsavex.playerauctions.utils.Log.debug("Depositing for " + this.getAuctionPlayer().getName() + ": " + finalPrice);
                this.currency.deposit(this.getAuctionPlayer(), finalPrice);
            }

            // When the configured UUID is non-empty, that player receives the cut, price -
            // finalPrice. A malformed UUID is printed and skipped.
            String taxHalder = PluginConfig.getString(PluginConfig.getConfig(), "settings.bidding.percentage-cut-holder");
            if (!taxHalder.isEmpty()) {
                try {
                    this.currency.deposit(this.plugin.getAuctionPlayer(UUID.fromString(taxHalder)), price - finalPrice);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // End-of-bid commands run for the winner only when online, with the placeholders
            // filled from the full bid price.
            Player bukkitPlayer = bidder.getPlayer();
            if (bukkitPlayer != null) {
                PluginConfig.getConfig().getStringList("settings.bidding.commands-ended")
                        .forEach(text -> com.obsavex.playerauctions.utils.Log.runCommand(bukkitPlayer,
                                ComponentRegistry.getInstance().getComponent(PlayerPlaceholders.class)
                                        .setPlaceholders((OfflinePlayer) bukkitPlayer,
                                                text.replace("%price%",
                                                        this.currency.getCurrencyPrefix(
                                                                com.obsavex.playerauctions.utils.Log.formatNumber(price)))
                                                        .replace("%seller%", this.getAuctionPlayer().getName())
                                                        .replace("%amount%", com.obsavex.playerauctions.utils.Log.formatNumber(getItemAmount()))
                                                        .replace("%item%", this.getPrettyItemName(true)))));
            }
            ((AuctionPlayerHandler) this.getAuctionPlayer()).sendMessage(PluginConfig.getString(PluginConfig
                    .getLanguage(playerUuid), "lang.bid-success"),
                    new MessageBuilder(bidder.getOfflinePlayer())
                            .replace("%item%", this.getPrettyItemName(true))
                            .replace("%price%", this.currency.getCurrencyPrefix(com.obsavex.playerauctions.utils.Log.formatNumber(finalPrice)))
                            .replace("%amount%", com.obsavex.playerauctions.utils.Log.formatNumber(getItemAmount())), true);
            // Counterpart of the direct deposit above: the seller's earnings are stored for the
            // listing's server.
            if (!currentServer) {
                this.getAuctionPlayer().addMadeOffline(
                        this.server,
                        this.currency,
                        finalPrice
                );
            }
            double finalPrice1 = finalPrice;
            // The winner's BOUGHT entry uses the full price. The seller's SOLD entry, with the
            // price after the cut, is added in the callback.
            bidder.addRecentAuction(auctionId, playerUuid, price, currency,
                    this.product, RecentAuctionType.BOUGHT, () -> this.getAuctionPlayer()
                            .addRecentAuction(auctionId, bidder.getUUID(), finalPrice1,
                                    currency, product, RecentAuctionType.SOLD, null));

            Player player1 = this.getAuctionPlayer().getPlayer();
            if (player1 != null) {
                PluginConfig.getConfig().getStringList("settings.bidding.commands-ended-seller")
                        .forEach(text -> com.obsavex.playerauctions.utils.Log.runCommand(player1,
                                ComponentRegistry.getInstance().getComponent(PlayerPlaceholders.class)
                                        .setPlaceholders((OfflinePlayer) player1,
                                                text.replace("%price%",
                                                        this.currency.getCurrencyPrefix(
                                                                com.obsavex.playerauctions.utils.Log.formatNumber(price)))
                                                        .replace("%buyer%", bidder.getName())
                                                        .replace("%amount%", com.obsavex.playerauctions.utils.Log.formatNumber(getItemAmount()))
                                                        .replace("%item%", this.getPrettyItemName(true)))));
            }
            bidder.manageMessage(PluginConfig
                    .getString(PluginConfig.getLanguage(playerUuid), "lang.bidder-success")
                    .replace("%item%", this.getPrettyItemName(true))
                    .replace("%price%", this
                            .currency.getCurrencyPrefix(com.obsavex.playerauctions.utils.Log.formatNumber(price)))
                    .replace("%amount%", com.obsavex.playerauctions.utils.Log.formatNumber(getItemAmount())), true);

            // A null player with price -1 makes addBidder drop every bid and store a NULL bidder
            // column.
            this.addBidder(null, -1);

            // Hands the ended listing to the winner, so the row's uuid becomes the bidder's.
            this.setAuctionPlayer(bidder);
        }
        // Runs on every path that gets this far, non-null times included, so expiry extensions
        // from addBidder are persisted too.
        try {
            PreparedStatement ps = this.plugin.getConnection()
                    .prepareStatement("UPDATE playerauctions_auctions SET expire = ?, expired = ? WHERE id = ?");
            ps.setLong(1, this.expireTime);
            ps.setBoolean(2, this.expired);
            ps.setLong(3, this.auctionId);
            ps.executeUpdate();
        } catch (Exception throwables) {
            throwables.printStackTrace();
        }
        // Listeners are notified only after the row is written.
        updateEvent.postEvent();
    }

    @Override
    public void setProduct(ASerializableProduct<?> product, long amount) {
        this.product = product;
        this.product.setAmount(amount);
        product.setAmount(amount);
        try {
            PreparedStatement ps = this.plugin.getConnection()
                    .prepareStatement("UPDATE playerauctions_auctions SET item = ? WHERE id = ?");
            ps.setBytes(1, this.product.serialize());
            ps.setLong(2, this.auctionId);
            ps.executeUpdate();
        } catch (Exception throwables) {
            throwables.printStackTrace();
        }
    }

    @Override
    public double getPrice() {
        // While bidding with at least one bid, the leading bid stands in for the listing price.
        if (this.bidding && !this.bids.isEmpty()) {
            return this.bids.get(0).getAmount();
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
    public String getAuctionServer() {
        return this.server;
    }

    @Override
    public void setPrice(double price) {
        // Stored as "price:originalPrice" so the constructor can split both back out.
        this.price = price;
        try {
            PreparedStatement ps = this.plugin.getConnection()
                    .prepareStatement("UPDATE playerauctions_auctions SET price = ? WHERE id = ?");
            ps.setString(1, this.price + ":" + this.originalPrice);
            ps.setLong(2, this.auctionId);
            ps.executeUpdate();
        } catch (Exception throwables) {
            throwables.printStackTrace();
        }
    }

    @Override
    public void setAuctionPlayer(APlayer player) {
        // Written as the UUID's string form; getAuctionPlayer resolves the owner from this field.
        playerUuid = player.getUUID();
        try {
            PreparedStatement ps = this.plugin.getConnection()
                    .prepareStatement("UPDATE playerauctions_auctions SET uuid = ? WHERE id = ?");
            ps.setString(1, ""+player.getUUID());
            ps.setLong(2, this.auctionId);
            ps.executeUpdate();
        } catch (Exception throwables) {
            throwables.printStackTrace();
        }
    }

    @Override
    public boolean isBidding() {
        return this.bidding;
    }

    @Override
    public void addBidder(APlayer player, double price) {
        // Only bid auctions that are still active accept changes.
        if (!(this.bidding && this.plugin.getPlayerAuctions().contains(this))) return;

        final PlayerAuctionBidEvent event = new PlayerAuctionBidEvent(this,
                player == null ? null : player.getPlayer(), price);
        // The event is fired only when there is an online bidder, so clearing calls fire nothing.
        if (event.getBidder() != null) Bukkit.getPluginManager().callEvent(event);


        // Each player keeps at most one bid, because the old one is dropped before the new one is
        // added.
        this.bids.removeIf(bid -> player == null || bid.getBidderUUID().equals(player.getUUID()));//remove it

        if (price != -1) {
            this.bids.add(new Bid(player.getUUID(), price));

            final Player player1 = player.getPlayer();
            if (!player1.hasPermission("pa.cooldown.offer")) {
                Cooldowns.OFFER
                        .start(player1, PluginConfig.getConfig().getInt("settings.bidding.offer-cooldown"));
            }
            // Late-bid extension. Example: extended-needed-time 60 with expireTime 45000 gives 45
            // <= 60, and extended-time 30 raises it to 75000. The call passes a non-null time, so
            // no settlement runs.
            if (this.expireTime != -1 && this.expireTime/1000L <= PluginConfig.getConfig().getInt("settings.bidding.extended-needed-time")) {
                // extended-time is in seconds and -1 disables it, e.g. 30 gives expireTime +
                // 30000 ms.
                final int extend = PluginConfig.getConfig().getInt("settings.bidding.extended-time");
                if (extend != -1) {
                    this.setExpireTime(this.expireTime + (extend * 1000L), null, true);
                }
            }
        }
        // Sorting restores the order that getPrice and getBidder rely on for index 0.
        Collections.sort(this.bids);
        final StringBuilder bidding = new StringBuilder();
        for (final Bid bid : this.bids) {
            bidding.append(bid.getBidderUUID())
                    .append(":").append(bid.getAmount())
                    .append(",");
        }
        try { //UUID : AMOUNT (, for new bidder)
            PreparedStatement ps = this.plugin.getConnection()
                    .prepareStatement("UPDATE playerauctions_auctions SET bidder = ? WHERE id = ?");
            // The trailing comma is trimmed. An empty list stores NULL, which the constructor
            // reads as no bids.
            ps.setString(1, bidding.length() == 0 ? null : bidding.substring(0, bidding.toString().length()-1));
            ps.setLong(2, this.auctionId);
            ps.executeUpdate();
        } catch (Exception throwables) {
            throwables.printStackTrace();
        }
        // Clearing calls return here without posting the event.
        if (player == null) return;
        event.postEvent();
    }

    @Override
    public APlayer getBidder() {
        // Null when nobody has bid; otherwise the player behind the leading bid.
        if (this.bids.isEmpty()) return null;
        return this.plugin.getAuctionPlayer(this.bids.get(0).getBidderUUID());
    }

    @Override
    public double getBuyPrice(long amount) {
        // Unit price times the requested amount. Example: 100 for 10 items, buying 3, gives 30.
        // With decimals off, 100 for 3 items buying 1 is 33.33, which DecimalFormat("#") formats
        // as 33.
        final double i = (this.getPrice()/this.product.getAmount())*amount;
        return PluginConfig.getConfig().getBoolean("settings.auction.allow-decimals")
                && this.currency.hasDecimalSupport() ? i :
                Double.parseDouble(new DecimalFormat("#").format(i));
    }

    @Override
    public void buy(APlayer player, long amount, Runnable toRun) {
        Player target = player.getPlayer();
        AtomicLong newItemAmount = new AtomicLong(amount);
        if (newItemAmount.get() < 1) {
            newItemAmount.set(1);
        }
        // Marks a purchase as in flight before the asynchronous balance lookup, so
        // isPurchasePending is already true while it waits.
        this.buying = null;
        this.currency.getBalance(player, (amount2) -> {
            if (newItemAmount.get() > this.product.getAmount()) {
                newItemAmount.set(this.product.getAmount());
            }
            double originalPrice = getBuyPrice(newItemAmount.get()),
                    price = (originalPrice);

            // true when the purchase can no longer go ahead
            Supplier<Boolean> isBought = () -> {
                if (this.plugin.getPlayerAuctions().contains(this) && (this.buying == null || !this.buying)
                        && !this.hasExpired()) return false;
                if (toRun != null) {
                    toRun.run();
                }
                this.buying = false;
                return true;
            };
            if (isBought.get()) {
                return;
            }
            // amount2 is the buyer's balance reported by the currency.
            if (amount2 < price) {
                com.obsavex.playerauctions.utils.Log.sendMessage(target, PluginConfig
                        .getString(PluginConfig.getPlayerLanguage(target), "lang.errors.money-not-enough-buy")
                        .replace("%price%", this.currency
                                .getCurrencyPrefix(com.obsavex.playerauctions.utils.Log.formatNumber(price))));
                if (toRun != null) {
                    toRun.run();
                }
                this.buying = false;
                return;
            }
            // Example: 10 listed and 3 bought leaves 7.
            long leftOver = this.getItemAmount()-newItemAmount.get();
            String name = this.getPrettyItemName(true);

            // The event carries a product copy built for the left-over amount.
            PlayerAuctionBuyEvent buyEvent = new PlayerAuctionBuyEvent(
                    this, target, price, this.product.getSerializableProduct(leftOver));

            Bukkit.getPluginManager().callEvent(buyEvent);

            if (buyEvent.isCancelled()) {
                this.buying = false;
                return;
            }

            Runnable handle = () -> {
                // Checked again because in cross-server mode this runs 4 ticks later, when the
                // listing may have changed.
                if (isBought.get()) {
                    return;
                }
                PluginConfig.getConfig().getStringList("settings.auction.commands-purchase").forEach(text ->
                        com.obsavex.playerauctions.utils.Log.runCommand(target, ComponentRegistry.getInstance()
                                .getComponent(PlayerPlaceholders.class)
                                .setPlaceholders((OfflinePlayer) target, text.replace("%price%", this.currency
                                                .getCurrencyPrefix(com.obsavex.playerauctions.utils.Log.formatNumber(price)))
                                        .replace("%seller%", this.getAuctionPlayer().getName())
                                        .replace("%amount%", com.obsavex.playerauctions.utils.Log.formatNumber(newItemAmount.get()))
                                        .replace("%item%", this.getPrettyItemName(true)))));
                com.obsavex.playerauctions.utils.Log.sendMessage(target, PluginConfig
                        .getString(PluginConfig.getPlayerLanguage(target), "lang.bought-item")
                        .replace("%price%",
                                currency.getCurrencyPrefix(com.obsavex.playerauctions.utils.Log.formatNumber(price)))
                        .replace("%item%", this.getPrettyItemName(true))
                        .replace("%amount%", com.obsavex.playerauctions.utils.Log.formatNumber(newItemAmount.get())));
                // Limited listings keep the same unit price. Example: 100 for 10 items, buying 3
                // for 30, leaves 70 for 7 items. Unlimited listings keep both price and amount.
                if (!isUnlimited()) this.setPrice(this.getPrice() - price);
                // The buyer's copy is taken before the listing is shrunk, so it carries the
                // purchased amount.
                ASerializableProduct product = this.product.getSerializableProduct(newItemAmount.get());
                if (!isUnlimited()) this.setProduct(this.product, leftOver);
                this.currency.withdraw(player, price);

                double percentage = PluginConfig.getConfig().getInt("settings.auction.percentage-cut");

                // Same cut rule as bid settlement but with the settings.auction keys. Example: 30
                // with 10 percent leaves 27 for the seller.
                double finalPrice = percentage == -1 ? price : (price - ((percentage * price) / 100.0));
                if (!this.currency.hasDecimalSupport()) {
                    finalPrice = Math.round(finalPrice);
                }

                Player onlineSeller = this.getAuctionPlayer().getPlayer();


                boolean currentServer = onlineSeller != null && this.server
                        .equals(com.obsavex.playerauctions.utils.Log.getServerName(plugin));

                if (currentServer) {
                    com.obsavex.playerauctions.utils.Log.debug("Depositing for " + this.getAuctionPlayer().getName() + ": " + finalPrice);
                    this.currency.deposit(this.getAuctionPlayer(), finalPrice);
                }

                String taxHalder = PluginConfig.getString(PluginConfig.getConfig(), "settings.auction.percentage-cut-holder");
                if (!taxHalder.isEmpty()) {
                    try {
                        this.currency.deposit(this.plugin.getAuctionPlayer(UUID.fromString(taxHalder)), price - finalPrice);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                this.product.getProductProvider(this.plugin)
                        .giveProduct(product.getProduct(), target);
                // The product now holds the left-over amount. Zero deletes the listing, while a
                // non-zero amount, including any unlimited listing, only runs toRun and stays
                // listed.
                this.removeAuctionInternal(PlayerAuctionRemoveEvent.Cause.SOLD, toRun, this.product.getAmount());

                if (!target.hasPermission("pa.cooldown.purchase")) {
                    Cooldowns.PURCHASE.start(target,
                            PluginConfig.getConfig().getInt("settings.auction.purchase-cooldown"));
                }

                buyEvent.postEvent();

                if (!currentServer) {
                    this.getAuctionPlayer().addMadeOffline(
                            this.server,
                            this.currency,
                            finalPrice
                    );
                }
                double finalPrice1 = finalPrice;
                player.addRecentAuction(auctionId, playerUuid, price, currency,
                        product, RecentAuctionType.BOUGHT, () -> this.getAuctionPlayer()
                                .addRecentAuction(auctionId, player.getUUID(), finalPrice1,
                                        currency, product, RecentAuctionType.SOLD, null));
                this.buying = false;
                // Buying one's own listing skips the seller notice and seller commands.
                if (playerUuid.equals(target.getUniqueId())) return;

                ((AuctionPlayerHandler) this.getAuctionPlayer()).sendMessage(PluginConfig
                        .getString(PluginConfig.getLanguage(playerUuid), "lang.someone-purchased"),
                            new MessageBuilder((OfflinePlayer) target)
                                .replace("%price%", this.currency
                                      .getCurrencyPrefix(com.obsavex.playerauctions.utils.Log.formatNumber(finalPrice)))
                                .replace("%item%", name)
                                .replace("%amount%", com.obsavex.playerauctions.utils.Log.formatNumber(newItemAmount.get())), true);
                Player sellerPlayer = this.getAuctionPlayer().getPlayer();
                // Seller commands run only when the seller is online here.
                if (sellerPlayer == null) return;
                PluginConfig.getConfig().getStringList("settings.auction.commands-purchase-seller").forEach(text ->
                        com.obsavex.playerauctions.utils.Log.runCommand(sellerPlayer, ComponentRegistry.getInstance()
                                .getComponent(PlayerPlaceholders.class).setPlaceholders((OfflinePlayer) sellerPlayer, text
                                        .replace("%price%", this.currency
                                                .getCurrencyPrefix(com.obsavex.playerauctions.utils.Log.formatNumber(originalPrice)))
                                        .replace("%buyer%", target.getName())
                                        .replace("%amount%", com.obsavex.playerauctions.utils.Log.formatNumber(newItemAmount.get()))
                                        .replace("%item%", this.getPrettyItemName(true)))));
            };
            // Cross-server mode delays the handling by 4 ticks; otherwise it runs at once inside
            // the balance callback.
            if (AuctionManager.crossServer.get()) {
                plugin.getTaskHandler()
                        .getScheduler().runTaskLater(t -> handle.run(), 4L);
            } else {
                handle.run();
            }
        });
    }

    @Override
    public long getRandomSort() {
        return this.randomSort;
    }

    @Override
    public void setRandomSort(long randomSort) {
        this.randomSort = randomSort;
    }

    @Override
    public void removeAuction(PlayerAuctionRemoveEvent.Cause cause, Runnable runnable) {
        this.removeAuctionInternal(cause, runnable, 0L);
    }

    @Override
    public ItemStack[] getPreviewItems(boolean secondPage) {
        return com.obsavex.playerauctions.utils.Log.getPreviewItems(secondPage, this.getItem());
    }

    /**
     * amount is the quantity still listed. Zero fires the remove event when there is a cause,
     * drops the listing from memory and deletes its row. A non-zero amount only runs toRun.
     */
    private void removeAuctionInternal(PlayerAuctionRemoveEvent.Cause cause, Runnable toRun, long amount) {
        // An already removed listing does nothing, and toRun isn't run either.
        if (!this.plugin.getPlayerAuctions().contains(this)) return;
        PlayerAuctionRemoveEvent auctionRemoveEvent = null;
        if (amount == 0L) {
            if (cause != null) {
                auctionRemoveEvent = new PlayerAuctionRemoveEvent(this, cause);
                Bukkit.getPluginManager().callEvent(auctionRemoveEvent);
                // A cancelled removal returns before toRun, so callers relying on it get no
                // callback.
                if (auctionRemoveEvent.isCancelled()) return;
            }
            com.obsavex.playerauctions.utils.Log.debug("Successfully removed a auction item from " + this.getAuctionPlayer().getName() +
                    " with id " + this.auctionId + " with cause " + cause + " and currency " + this.currency.getName());
            plugin.auctions.remove(this);
            ((AuctionPlayerHandler) this.getAuctionPlayer()).auctionCache = null;
        }
        if (toRun != null) {
            toRun.run();
        }

        // a remaining amount means the auction stays listed
        if (amount != 0L) return;

        try {
            PreparedStatement ps = this.plugin.getConnection()
                    .prepareStatement("DELETE FROM playerauctions_auctions WHERE id = ?");
            ps.setLong(1, this.auctionId);
            ps.executeUpdate();
        } catch (Exception throwables) {
            throwables.printStackTrace();
        }
        // The event exists only when a cause was given, so a null cause posts nothing.
        if (auctionRemoveEvent == null) return;
        auctionRemoveEvent.postEvent();
    }

    /**
     * The id is matched as a string against settings.auction.unlimited-items-id, and the config is
     * read again on each call.
     */
    public boolean isUnlimited() {
        return PluginConfig.getConfig()
                .getStringList("settings.auction.unlimited-items-id")
                .contains(String.valueOf(this.auctionId));
    }

    public boolean isPurchasePending() {
        // True while buy has set buying to null and hasn't finished or bailed out.
        return this.buying == null || this.buying;
    }
}
