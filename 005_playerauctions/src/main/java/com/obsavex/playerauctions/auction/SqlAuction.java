/*
 * Represents one auction listing stored as a row of playerauctions_auctions. The constructor reads
 * that row by id, unpacks the colon-joined item and price columns and the bid list, and then
 * matches the item against the category config. Getters return cached fields, and each setter
 * writes its field back to the same row. buy runs inside the currency's balance callback: it
 * charges the buyer, pays the seller minus any cut, and then shrinks or deletes the listing.
 * setExpireTime, when forced with bids present and no response consumer, settles a bid auction to
 * its top bidder; most mutators first check that the plugin's auction list still contains this
 * instance.
 */
package com.obsavex.playerauctions.auction;

import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.AuctionResponse;
import com.obsavex.playerauctions.api.auction.recent.RecentAuctionType;
import com.obsavex.playerauctions.api.events.PlayerAuctionBuyEvent;
import com.obsavex.playerauctions.api.events.PlayerAuctionRemoveEvent;
import com.obsavex.playerauctions.api.events.update.AuctionExpireUpdateEvent;
import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.command.CommandBuilder;
import com.obsavex.playerauctions.manager.AuctionManager;
import com.obsavex.playerauctions.manager.ExpansionRegistry;
import com.obsavex.playerauctions.player.BidEntry;
import com.obsavex.playerauctions.player.DatabasePlayer;
import com.obsavex.playerauctions.utils.ChatUtils;
import com.obsavex.playerauctions.utils.ConfigManager;
import com.obsavex.playerauctions.utils.CooldownType;
import com.obsavex.playerauctions.utils.ItemSerializer;
import com.obsavex.playerauctions.utils.MessageFormatter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class SqlAuction extends Auction {

    /**
     * Row key; every UPDATE and DELETE here filters on it.
     */
    private final long auctionId;
    /**
     * Owner of the listing; setAuctionPlayer replaces it, for example with the winning bidder
     * after settlement.
     */
    private UUID playerUuid;
    /**
     * Total units for sale, which can exceed one stack; setItem caps the stored stack's own amount
     * at its max stack size.
     */
    private int itemAmount;
    private ItemStack item;
    private final List<ACategory> categories = new ArrayList<>();
    /**
     * Stays -1 if no row is read or the row's price column is null.
     */
    private double price;
    private double originalPrice;

    private ACurrency currency;
    /**
     * addBidder treats expireTime as milliseconds (dividing by 1000 for seconds); -1 disables the
     * bid time extension there.
     */
    private long expireTime, createdTime;
    private boolean expired, bidding;

    /**
     * Set while a buy is in progress; a buy started while it is true only runs its callback.
     */
    public boolean buying;

    /**
     * Kept sorted with BidEntry's natural order; getPrice and getBidder treat index 0 as the
     * leading bid.
     */
    private final List<BidEntry> bids = new ArrayList<>();
    private long randomSort;

    /**
     * Server that stored the row; it is compared with the local server name to decide whether the
     * seller can be paid directly.
     */
    public String server;

    private final AuctionManager plugin = AuctionManager.getInstance();

    /**
     * Loads state from the database and then resolves categories; database errors are printed and
     * leave the fields at their defaults.
     */
    public SqlAuction(long auctionId, UUID playerUuid) {
        this.auctionId = auctionId;
        this.playerUuid = playerUuid;
        this.price = -1;

        try {
            List<ACurrency> currencies = ((ExpansionRegistry) this.plugin.getExpansionRegistry()).getCurrencies();

            PreparedStatement statement = this.plugin.getConnection().prepareStatement("SELECT * FROM playerauctions_auctions WHERE id = ?");
            statement.setLong(1, this.auctionId);
            ResultSet result = statement.executeQuery();
            // Each matching row overwrites the fields, so the last row read wins.
            while (result.next()) {
                // The item column is "serializedItem:amount"; with no colon, the amount comes from
                // the deserialized stack, or is 0 if deserialization gave null.
                String[] itemInfo = result.getString("item").split(":");
                this.item = ItemSerializer.deserialize(itemInfo[0])[0];
                this.itemAmount = itemInfo.length == 1 ? this.item == null ? 0 : this.item.getAmount() : Integer.parseInt(itemInfo[1]);

                String[] price = result.getString("price") == null ? null : result.getString("price").split(":");
                // A null price skips the rest of the row, leaving the currency, expiry, bids and
                // server unset for this row.
                if (price == null) continue;
                this.price = Double.parseDouble(price[0]);
                // The price column is "current:original": "75.0:100.0" gives price 75 and original
                // 100, while "100.0" sets both to 100.
                this.originalPrice = price.length == 1 ? this.price : Double.parseDouble(price[1]);
                String currency = result.getString("currency");
                // An unknown or null currency name falls back to the helper's default currency.
                this.currency = currencies.stream().filter(c -> c.getName().equals(currency)).findFirst().orElse(CurrencyHelper.getDefaultCurrency(currencies));

                this.expired = result.getBoolean("expired");
                this.expireTime = result.getLong("expire");
                this.createdTime = result.getLong("date");
                this.bidding = result.getBoolean("bidding");

                // getString is checked because getLong would read a SQL NULL as 0; bids are not
                // loaded yet at this point, and setExpireTime returns early unless this instance
                // is already in the plugin's auction list.
                if (result.getString("expire") == null && !this.expired) {
                    this.setExpireTime(null, null, false);
                }


                // The bidder column holds either comma-separated "uuid:amount" pairs or a bare
                // UUID, which becomes one bid at the listing price.
                if (result.getString("bidder") != null) {
                    String bidder = result.getString("bidder");
                    if (bidder.contains(":")) {
                        Arrays.stream(bidder.split(","))
                                .map(bid -> bid.split(":"))
                                .forEach(splitBid -> this.bids.add(new BidEntry(UUID.fromString(splitBid[0]), Double.parseDouble(splitBid[1]))));
                    } else
                        this.bids.add(new BidEntry(UUID.fromString(bidder), this.price));

                    Collections.sort(this.bids);
                }

                if (AuctionManager.serverEnabled.get())
                    this.server = result.getString("server");
                this.randomSort = result.getLong("random_sort");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Covers rows without a server, disabled server support, or no row found.
        if (this.server == null) {
            this.server = ChatUtils.getServerName(this.plugin);
        }
        // Categories are resolved only when enabled and when an item was deserialized.
        if (!this.plugin.getAuctionHandler().getSettings().isCategoriesEnabled() || this.item == null) return;

        Material itemType = this.item.getType();

        ConfigurationSection categorySection = ConfigManager.getCategoryConfig().getConfigurationSection("category.category-items");
        if (categorySection == null) return;
        ItemMeta meta = this.item.getItemMeta();
        for (String categoryName : categorySection.getKeys(false)) {
            loop : for (String item : categorySection.getStringList(categoryName + ".items")) {
                String[] itemSplit = item.split("#");

                if (!itemType.name().equalsIgnoreCase(itemSplit[0])) continue;

                // Every tag after the material must match; a mismatch jumps to the next pattern,
                // and unknown tag names are ignored. A category is added once for each pattern
                // that matches, so it can appear twice.
                for (int i = 0; i < itemSplit.length; i++) {
                    if (i == 0) continue;
                    try {
                        String[] tagSplit = itemSplit[i].split(":");

                        switch (tagSplit[0].toLowerCase()) {
                            case "model":
                                if (!meta.hasCustomModelData() || !String.valueOf(meta.getCustomModelData()).equals(tagSplit[1]))
                                    continue loop;
                                break;
                            case "name":
                                if (!meta.hasDisplayName() || !ChatColor.stripColor(meta.getDisplayName()).equalsIgnoreCase(tagSplit[1]))
                                    continue loop;
                                break;
                            case "lore":
                                if (!meta.hasLore() || !ChatColor.stripColor(meta.getLore().get(Integer.parseInt(tagSplit[1]))).equalsIgnoreCase(tagSplit[2]))
                                    continue loop;
                        }
                    } catch (Throwable t) {
                        // Any error in a tag, such as a missing value, a bad lore index or absent
                        // meta, ends category matching for this auction and keeps only the
                        // categories already added.
                        return;
                    }
                }

                this.categories.add(this.plugin.getAuctionCategory(categoryName));
            }
        }

    }

    @Override
    public long getID() {
        return this.auctionId;
    }

    @Override
    public APlayer getAuctionPlayer() {
        return this.plugin.getAuctionPlayer(this.playerUuid);
    }

    @Override
    public ItemStack getItem() {
        // Returns a copy, so callers cannot change the stored stack's amount or meta.
        return this.item == null ? null : this.item.clone();
    }

    @Override
    public int getItemAmount() {
        return this.itemAmount;
    }

    @Override
    public String getPrettyItemName(boolean colors) {
        return this.buildPrettyItemName(ConfigManager.getConfig(), ConfigManager.getLang(), colors);
    }

    @Override
    public List<ACategory> getAuctionCategories() {
        // Returns the field itself, so changes by the caller affect this auction.
        return this.categories;
    }

    @Override
    public long getExpireTime() {
        return this.expireTime;
    }

    @Override
    public long getCreatedTime() {
        return this.createdTime;
    }

    @Override
    public boolean hasExpired() {
        return this.expired;
    }

    /**
     * A null time expires the listing now and sets the purge window, while a non-null time only
     * replaces expireTime; the row is updated and the event is posted unless an earlier check
     * stops it.
     */
    @Override
    public void setExpireTime(Long time, Consumer<AuctionResponse> response, boolean forceExpire) {

        // A bid auction with bids cannot be expired unless it is forced or settings.bid.cancel-bid
        // is true; this branch calls response without a null check.
        if (time == null && this.bidding && !this.bids.isEmpty() && !forceExpire && !ConfigManager.getConfig().getBoolean("settings.bid.cancel-bid")) {
            response.accept(AuctionResponse.CANCELLED.setMessage(ConfigManager.getString(ConfigManager.getLang(), "lang.errors.cancel-bid")));
            return;
        }

        // Listings already removed from the plugin's list are left untouched.
        if (!this.plugin.getPlayerAuctions().contains(this)) {
            if (response != null)
                response.accept(AuctionResponse.CANCELLED.setMessage(null));
            return;
        }

        long oldTime = this.expireTime;
        boolean oldExpired = this.expired;

        // A non-null time never clears the expired flag.
        this.expired = time == null || this.expired;
        this.expireTime = time == null ? ConfigManager.getConfig().getLong("settings.auction.purge-expire", -1) : time;
        // purge-expire is in hours and becomes milliseconds minus one minute: 24 gives
        // 24*3600*1000-60000 = 86,340,000. A value of -1 stays -1.
        this.expireTime = time == null && this.expireTime != -1 ? ((this.expireTime * 3600) * 1000) - 60000 : this.expireTime;

        // The event receives the old expiry; cancelling it restores both fields and skips the
        // database write.
        AuctionExpireUpdateEvent event = new AuctionExpireUpdateEvent(oldTime, this);
        Bukkit.getPluginManager().callEvent(event);

        if (event.isCancelled()) {
            this.expireTime = oldTime;
            this.expired = oldExpired;
            if (response != null) response.accept(AuctionResponse.CANCELLED.setMessage(null));
            return;
        }

        // Success is reported before settlement and before the row is written.
        if (time == null && response != null)
            response.accept(AuctionResponse.SUCCESS);

        // Settlement happens only on a forced expiry with bids and no response consumer; the top
        // bid is charged to its bidder and paid to the seller.
        if (time == null && !this.bids.isEmpty() && forceExpire && response == null) {
            double money = this.getPrice();
            APlayer bidder = this.getBidder();
            // The withdrawal is scheduled on the server thread for a later tick, while the
            // deposits below run right away.
            Bukkit.getScheduler().runTask(this.plugin.getPlugin(), () -> this.currency.withdraw(bidder, money));

            double percentCut = ConfigManager.getConfig().getInt("settings.bidding.percentage-cut");
            // With money 200 and percentage-cut 10, the seller gets 180; -1 disables the cut.
            double price = percentCut == -1 ? money : money - ((percentCut * money) / 100);

            if (!this.currency.hasDecimalSupport()) {
                // Rounding applies only to the seller's share, so the holder's share money - price
                // takes up the difference.
                price = Math.round(price);
            }

            boolean localServer = this.getAuctionPlayer().getPlayer() != null && this.server.equals(ChatUtils.getServerName(this.plugin));

            if (localServer) {
                ChatUtils.log("Depositing for " + this.getAuctionPlayer().getName() + ": " + price);
                this.currency.deposit(this.getAuctionPlayer(), price);
            }

            String percentHolder = ConfigManager.getString(ConfigManager.getConfig(), "settings.bidding.percentage-cut-holder");
            // An empty holder skips the cut deposit; an invalid UUID throws, and the error is
            // printed.
            if (!percentHolder.isEmpty()) {
                try {
                    APlayer holder = this.plugin.getAuctionPlayer(UUID.fromString(percentHolder));
                    this.currency.deposit(holder, money - price);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            ((DatabasePlayer) this.getAuctionPlayer()).updateMessage(ConfigManager.getString(ConfigManager.getLang(), "lang.bid-success"), new MessageFormatter(bidder.getOfflinePlayer())
                    .withPlaceholder("%item%", this.getPrettyItemName(true))
                    .withPlaceholder("%price%", this.currency.getCurrencyPrefix(ChatUtils.format(price))), true);

            if (!localServer) {
                this.getAuctionPlayer().addMadeOffline(this.server, this.currency, price);
            }

            double finalPrice = price;
            // The bidder's BOUGHT record carries the gross bid, and its callback adds the seller's
            // SOLD record with the net price.
            bidder.addRecentAuction(this.auctionId, this.playerUuid, money, this.currency, new AuctionItemStack(this.item, this.itemAmount), RecentAuctionType.BOUGHT, () -> {
                this.getAuctionPlayer().addRecentAuction(this.auctionId, bidder.getUUID(), finalPrice, this.currency, new AuctionItemStack(this.item, this.itemAmount), RecentAuctionType.SOLD, null);
            });

            bidder.manageMessage(ConfigManager.getString(ConfigManager.getLang(), "lang.bidder-success").replace("%item%", this.getPrettyItemName(true)).replace("%price%", this.currency.getCurrencyPrefix(ChatUtils.format(money))), true);
            // A null player makes removeIf drop every bid, and -1 adds none, so the bidder column
            // becomes NULL.
            this.addBidder(null, -1);

            // Ownership moves to the winning bidder, so later getAuctionPlayer calls return the
            // bidder.
            this.setAuctionPlayer(bidder);
        }

        try {
            // Persists both fields on every path that reaches here, including settlement.
            PreparedStatement statement = this.plugin.getConnection().prepareStatement("UPDATE playerauctions_auctions SET expire = ?, expired = ? WHERE id = ?");
            statement.setLong(1, this.expireTime);
            statement.setBoolean(2, this.expired);
            statement.setLong(3, this.auctionId);
            statement.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Posted only after the database write.
        event.postEvent();

    }

    /**
     * Stores the given stack without copying it and changes its amount: amount 100 with max stack
     * 64 keeps itemAmount 100 but sets the stack to 64.
     */
    @Override
    public void setItem(ItemStack item, int amount) {
        this.item = item;
        this.itemAmount = amount;

        if (amount <= item.getMaxStackSize())
            item.setAmount(amount);

        if (amount >= item.getMaxStackSize())
            item.setAmount(item.getMaxStackSize());

        try {
            PreparedStatement statement = this.plugin.getConnection().prepareStatement("UPDATE playerauctions_auctions SET item = ? WHERE id = ?");
            // Uses the same "serialized:amount" format the constructor parses.
            statement.setString(1, ItemSerializer.serialize(new ItemStack[]{this.item}) + ":" + amount);
            statement.setLong(2, this.auctionId);
            statement.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public double getPrice() {
        // In bidding mode the leading bid replaces the listing price.
        if (this.bidding && !this.bids.isEmpty()) {
            return this.bids.get(0).getBid();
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

    /**
     * originalPrice is rewritten unchanged after the colon, keeping the column format.
     */
    @Override
    public void setPrice(double price) {
        this.price = price;

        try {
            PreparedStatement statement = this.plugin.getConnection().prepareStatement("UPDATE playerauctions_auctions SET price = ? WHERE id = ?");
            statement.setString(1, this.price + ":" + this.originalPrice);
            statement.setLong(2, this.auctionId);
            statement.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setAuctionPlayer(APlayer player) {
        this.playerUuid = player.getUUID();

        try {
            PreparedStatement statement = this.plugin.getConnection().prepareStatement("UPDATE playerauctions_auctions SET uuid = ? WHERE id = ?");
            statement.setString(1, String.valueOf(player.getUUID()));
            statement.setLong(2, this.auctionId);
            statement.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isBidding() {
        return this.bidding;
    }

    /**
     * Replaces the player's bid, or with money -1 only removes it; a null player removes all bids.
     * The sorted list is then written back.
     */
    @Override
    public void addBidder(APlayer player, double money) {
        if (!this.bidding) return;

        if (!this.plugin.getPlayerAuctions().contains(this)) {
            return;
        }

        // Each player keeps at most one entry, because any earlier bid from the same UUID is
        // dropped first.
        this.bids.removeIf(bid -> player == null || bid.getUuid().equals(player.getUUID()));
        if (money != -1) {
            this.bids.add(new BidEntry(player.getUUID(), money));

            // The player's online Player is used directly for the permission check and the
            // cooldown.
            Player bidder = player.getPlayer();
            if (!bidder.hasPermission("pa.cooldown.offer")) {
                CooldownType.AUCTION_OFFER.applyCooldown(bidder, ConfigManager.getConfig().getInt("settings.bidding.offer-cooldown"));
            }

            // Extends near-ending auctions: with expireTime 30000, extended-needed-time 60 and
            // extended-time 30, it calls setExpireTime(60000). A non-null time never triggers
            // settlement.
            if (this.expireTime != -1 && this.expireTime / 1000 <= ConfigManager.getConfig().getInt("settings.bidding.extended-needed-time")) {
                int extraTime = ConfigManager.getConfig().getInt("settings.bidding.extended-time");
                if (extraTime != -1) {
                    this.setExpireTime((this.expireTime + (extraTime * 1000L)), null, true);
                }
            }
        }

        Collections.sort(this.bids);
        // Builds "uuid:amount,uuid:amount"; the trailing comma is cut, and an empty list stores
        // NULL, which the constructor reads as no bids.
        StringBuilder builder = new StringBuilder();
        for (BidEntry bid : this.bids) {
            builder.append(bid.getUuid()).append(":").append(bid.getBid()).append(",");
        }

        try {
            PreparedStatement statement = this.plugin.getConnection().prepareStatement("UPDATE playerauctions_auctions SET bidder = ? WHERE id = ?");
            statement.setString(1, builder.length() == 0 ? null : builder.substring(0, builder.toString().length() - 1));
            statement.setLong(2, this.auctionId);
            statement.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public APlayer getBidder() {
        if (this.bids.isEmpty()) {
            return null;
        }
        // The first entry after sorting is the leading bid.
        return this.plugin.getAuctionPlayer(this.bids.get(0).getUuid());
    }

    @Override
    public ItemStack[] getPreviewItems(boolean item) {
        return this.buildPreviewItems(item);
    }

    /**
     * Unit price times units: price 100 for 8 items, buying 3, gives 37.5.
     */
    @Override
    public double getBuyPrice(int amountOfUnits) {
        double newAmount = this.getPrice() / this.itemAmount * amountOfUnits;

        if (!ConfigManager.getConfig().getBoolean("settings.auction.allow-decimals") || !this.currency.hasDecimalSupport()) {
            // DecimalFormat("#") rounds half-even to a whole number, so 37.5 becomes 38 and 2.5
            // becomes 2.
            newAmount = Double.parseDouble(new DecimalFormat("#").format(newAmount));
        }

        return newAmount;
    }

    /**
     * Everything runs inside the balance callback, with the buying flag set until the purchase
     * finishes or is refused.
     */
    @Override
    public void buy(APlayer player, int amount, Runnable callback) {
        Player buyer = player.getPlayer();

        // Atomic holder so the lambda can clamp the requested amount.
        AtomicInteger tempAmount = new AtomicInteger(amount);
        // Captured before setting the flag, so a buy that overlaps another only reaches the
        // callback at the end.
        boolean wasBuying = this.buying;
        this.buying = true;

        this.currency.getBalance(player, (money) -> {
            // Requests above the remaining units are cut to what is left.
            if (tempAmount.get() > this.itemAmount) {
                tempAmount.set(this.itemAmount);
            }

            double newAmount = this.getBuyPrice(tempAmount.get());

            if (this.plugin.getPlayerAuctions().contains(this) && !wasBuying) {
                // Insufficient funds sends the message, runs the callback and clears the flag
                // without charging.
                if (money < newAmount) {
                    ChatUtils.sendMessage((CommandSender) buyer, ConfigManager.getString(ConfigManager.getLang(), "lang.errors.money-not-enough-buy").replace("%price%", this.currency.getCurrencyPrefix(ChatUtils.format(newAmount))));

                    if (callback != null)
                        callback.run();
                    this.buying = false;
                    return;
                }

                // Computed before setItem reduces itemAmount.
                int newAmountLeft = this.getItemAmount() - tempAmount.get();
                ItemStack buyItem = this.item.clone();
                String itemName = this.getPrettyItemName(true);

                buyItem.setAmount(tempAmount.get());

                PlayerAuctionBuyEvent event = new PlayerAuctionBuyEvent(this, buyer, newAmount, buyItem);
                Bukkit.getPluginManager().callEvent(event);

                // A cancelled buy event returns before any money or item changes hands.
                if (event.isCancelled()) return;

                ConfigManager.getConfig().getStringList("settings.auction.commands-purchase").forEach(command -> {
                    ChatUtils.executeCommand(buyer, new CommandBuilder().build((OfflinePlayer) buyer, command
                            .replace("%price%", this.currency.getCurrencyPrefix(ChatUtils.format(newAmount)))
                            .replace("%amount%", ChatUtils.format(amount))
                            .replace("%item%", this.getPrettyItemName(true))));
                });

                ChatUtils.sendMessage((CommandSender) buyer, ConfigManager.getString(ConfigManager.getLang(), "lang.bought-item").replace("%price%", this.currency.getCurrencyPrefix(ChatUtils.format(newAmount))).replace("%item%", this.getPrettyItemName(true)));

                // Price and units shrink together: 100 - 37.5 = 62.5 for 8 - 3 = 5 units, so the
                // unit price stays 12.5 when no rounding applied.
                this.setPrice((this.getPrice() - newAmount));
                this.setItem(this.item, newAmountLeft);

                this.currency.withdraw(player, newAmount);
                double percentCut = ConfigManager.getConfig().getInt("settings.auction.percentage-cut");
                // The cut works as in bid settlement, using settings.auction.percentage-cut.
                double newPrice = percentCut == -1 ? newAmount : newAmount - ((percentCut * newAmount) / 100);
                if (!this.currency.hasDecimalSupport()) {
                    newPrice = Math.round(newPrice);
                }

                boolean localServer = this.getAuctionPlayer().getPlayer() != null && this.server.equals(ChatUtils.getServerName(this.plugin));

                if (localServer) {
                    ChatUtils.log("Depositing for " + this.getAuctionPlayer().getName() + ": " + newPrice);
                    this.currency.deposit(this.getAuctionPlayer(), newPrice);
                }

                String percentHolder = ConfigManager.getString(ConfigManager.getConfig(), "settings.auction.percentage-cut-holder");
                if (!percentHolder.isEmpty()) {
                    try {
                        APlayer holder = this.plugin.getAuctionPlayer(UUID.fromString(percentHolder));
                        this.currency.deposit(holder, newAmount - newPrice);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Passes the remaining units: a non-zero count only runs the callback and keeps
                // the row, while zero removes the listing with cause SOLD.
                this.removeAuctionInternal(PlayerAuctionRemoveEvent.Cause.SOLD, callback, this.itemAmount);

                // The buyer gets a copy holding the purchased units.
                ChatUtils.giveItem(buyer, buyItem.clone());

                if (!buyer.hasPermission("pa.cooldown.purchase")) {
                    CooldownType.AUCTION_PURCHASE.applyCooldown(buyer, ConfigManager.getConfig().getInt("settings.auction.purchase-cooldown"));
                }

                event.postEvent();

                if (!localServer) {
                    this.getAuctionPlayer().addMadeOffline(this.server, this.currency, newPrice);
                }

                double finalNewPrice = newPrice;
                // The buyer's BOUGHT record holds the gross cost, and its callback gives the
                // seller a SOLD record with the net amount.
                player.addRecentAuction(this.auctionId, this.playerUuid, newAmount, this.currency, new AuctionItemStack(buyItem, buyItem.getAmount()), RecentAuctionType.BOUGHT, () -> {
                    this.getAuctionPlayer().addRecentAuction(this.auctionId, player.getUUID(), finalNewPrice, this.currency, new AuctionItemStack(buyItem, buyItem.getAmount()), RecentAuctionType.SOLD, null);
                });

                this.buying = false;

                // A seller buying their own listing gets no purchase notice.
                if (this.playerUuid.equals(buyer.getUniqueId()))
                    return;

                ((DatabasePlayer) this.getAuctionPlayer()).updateMessage(ConfigManager.getString(ConfigManager.getLang(), "lang.someone-purchased"), new MessageFormatter((OfflinePlayer) buyer)
                        .withPlaceholder("%price%", this.currency.getCurrencyPrefix(ChatUtils.format(newPrice)))
                        .withPlaceholder("%item%", itemName)
                        .withPlaceholder("%amount%", ChatUtils.format(tempAmount.get())), true);

                return;
            }

            // Reached when the listing is gone or another buy was already running.
            if (callback != null)
                callback.run();
            this.buying = false;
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

    /**
     * Zero units requests a full removal with the remove event.
     */
    @Override
    public void removeAuction(PlayerAuctionRemoveEvent.Cause cause, Runnable callback) {
       this.removeAuctionInternal(cause, callback, 0);
    }

    /**
     * items is the number of units left after a partial sale; a non-zero count skips the event,
     * the list removal and the row deletion, and only runs the callback.
     */
    private void removeAuctionInternal(PlayerAuctionRemoveEvent.Cause cause, Runnable callback, int items) {

        if (!this.plugin.getPlayerAuctions().contains(this))
            return;

        PlayerAuctionRemoveEvent event = null;
        if (items == 0) {
            // A null cause removes the listing without firing any event.
            if (cause != null) {
                event = new PlayerAuctionRemoveEvent(this, cause);
                Bukkit.getPluginManager().callEvent(event);

                if (event.isCancelled()) return;
            }

            ChatUtils.log("Successfully removed a auction item");

            // Drops the listing from the plugin's list and clears the owner's playerAuctions
            // reference.
            this.plugin.auctions.remove(this);
            ((DatabasePlayer) this.getAuctionPlayer()).playerAuctions = null;
        }

        // The callback runs before the row is deleted.
        if (callback != null) callback.run();

        if (items != 0) return;

        try {
            PreparedStatement statement = this.plugin.getConnection().prepareStatement("DELETE FROM playerauctions_auctions WHERE id = ?");
            statement.setLong(1, this.auctionId);
            statement.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Posted only after deletion, and only when an event was fired.
        if (event != null) event.postEvent();
    }
}
