package com.obsavex.playerauctions.gui;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.product.ASerializableProduct;
import com.obsavex.playerauctions.api.auction.recent.ARecent;
import com.obsavex.playerauctions.api.auction.recent.RecentAuctionType;
import com.obsavex.playerauctions.api.events.AuctionEvent;
import com.obsavex.playerauctions.api.events.update.AuctionPlayerUpdateEvent;
import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.player.AGUIPlayer;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.api.utils.LogLevel;
import com.obsavex.playerauctions.auction.AuctionBuilder;
import com.obsavex.playerauctions.auction.RecentAuction;
import com.obsavex.playerauctions.core.AuctionPlugin;
import com.obsavex.playerauctions.expansions.VaultExpansion;
import com.obsavex.playerauctions.language.PlayerLanguages;
import com.obsavex.playerauctions.placeholder.Placeholders;
import com.obsavex.playerauctions.utils.ItemStackSerializer;
import com.obsavex.playerauctions.utils.ItemUtils;
import com.obsavex.playerauctions.utils.LangConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.lang.math.NumberUtils;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachmentInfo;

import static com.obsavex.playerauctions.api.auction.recent.RecentAuctionType.BOUGHT;
import static com.obsavex.playerauctions.api.events.update.AuctionPlayerUpdateEvent.Type.BACKPACK_UPDATE;
import static com.obsavex.playerauctions.api.events.update.AuctionPlayerUpdateEvent.Type.BLACKLISTED_PLAYERS;
import static com.obsavex.playerauctions.api.events.update.AuctionPlayerUpdateEvent.Type.LANGUAGE_UPDATE;
import static com.obsavex.playerauctions.api.events.update.AuctionPlayerUpdateEvent.Type.LAST_KNOWN_LIMIT;
import static com.obsavex.playerauctions.api.events.update.AuctionPlayerUpdateEvent.Type.LOGS_UPDATE;
import static com.obsavex.playerauctions.api.events.update.AuctionPlayerUpdateEvent.Type.MADE_OFFLINE_UPDATE;
import static com.obsavex.playerauctions.api.events.update.AuctionPlayerUpdateEvent.Type.MESSAGE_UPDATE;
import static com.obsavex.playerauctions.api.events.update.AuctionPlayerUpdateEvent.Type.RECENT_AUCTION_UPDATE;
import static com.obsavex.playerauctions.api.events.update.AuctionPlayerUpdateEvent.Type.REFRESH_NAME;
import static com.obsavex.playerauctions.api.events.update.AuctionPlayerUpdateEvent.Type.STATIC_AUCTIONS_UPDATE;

/**
 * Per-player auction state, loaded from the players and recents tables in the constructor. Each
 * setter fires an AuctionPlayerUpdateEvent, changes the field inside the event callback and then
 * writes only its own column of the player's row.
 */
public class PlayerData extends APlayer {

    private final UUID uuid;
    private String name;
    private final ClickState guiPlayer;
    private List<String> messages = new ArrayList<>();
    private final List<ACurrencyContainer> madeOffline = new ArrayList<>();
    // Set once the row and the recents have been read.
    private volatile boolean loaded;
    private long staticAuctions, lastKnownLimit;
    private final List<ARecent> recentAuctions = new CopyOnWriteArrayList<>();
    private List<String> logs = new ArrayList<>();
    private List<ItemStack> backpack = new ArrayList<>();
    private List<UUID> blacklistedPlayers;
    private final AuctionPlugin plugin = AuctionPlugin.getImplementation();
    @JsonIgnore
    public List<Auction> cachedAuctions;

    /**
     * Loads the player's data from the database. The loading runs async
     * when async is true and the constructor is called from the main thread.
     *
     * @param uuid  The UUID of the player to initialize
     * @param async Whether the initialization should be performed async
     *
     */
    public PlayerData(UUID uuid, boolean async) {
        this.uuid = uuid;
        Runnable runnable = () -> {
            try {
                List<ACurrency> currencies = plugin.getExpansionRegistry().getExpansions(ACurrency.class);
                Connection connection = plugin.getConnection();
                // The row is created first so the SELECT below always finds one. Without the
                // server setting the query reads "INSERT OR IGNORE", otherwise "INSERT IGNORE";
                // these are the two SQL dialect forms of an insert that skips an existing row.
                PreparedStatement statement = connection.prepareStatement("INSERT" + (!AuctionPlugin.mysqlEnabled.get() ? " OR" : "") + " IGNORE INTO " + plugin.getPlayerTableName() + "(uuid) VALUES (?)");
                statement.setString(1, String.valueOf(uuid));
                statement.executeUpdate();
                statement.close();
                statement = connection.prepareStatement("SELECT * FROM " + plugin.getPlayerTableName() + " WHERE uuid = ?");
                statement.setString(1, String.valueOf(uuid));
                ResultSet result = statement.executeQuery();
                while (result.next()) {
                    PlayerLanguages.loadLanguage(uuid, result);
                    name = result.getString("name");
                    staticAuctions = result.getLong("static_auctions");
                    lastKnownLimit = result.getLong("last_known_limit");
                    // Stored as newline-separated UUID strings. A malformed entry makes
                    // UUID.fromString throw, which the outer catch takes, so the rest of the row
                    // and the recents are not loaded.
                    if (result.getString("blacklisted_players") != null)
                        blacklistedPlayers = new ArrayList<>(Arrays.asList(result.getString("blacklisted_players").split("\n"))).stream().map(UUID::fromString).collect(Collectors.toList());
                    // Null entries are filtered out so the backpack list only holds real stacks.
                    ItemStack[] backpackItems = ItemStackSerializer.fromBytes(result.getBytes("backpack"));
                    if (backpackItems != null)
                        this.backpack = new ArrayList<>(Arrays.asList(backpackItems)).stream().filter(Objects::nonNull).collect(Collectors.toList());
                    if (result.getString("messages") != null) {
                        messages = new ArrayList<>(Arrays.asList(result.getString("messages").split("\n")));
                    }
                    if (result.getString("logs") != null) {
                        logs = new ArrayList<>(Arrays.asList(result.getString("logs").split("\n")));
                    }
                    // Entries without a currency name use the default currency.
                    ItemUtils.splitList(result.getString("made_offline"))
                            .stream().map(temp -> temp.split("="))
                            .filter(temp -> {
                                // Each made_offline entry is "server=currency±internal:amount",
                                // where "server=" and "±internal" are optional. With no server
                                // part, the entry belongs to this server.
                                String server = temp.length == 2 ? temp[0] : ItemUtils.getServerName(plugin);
                                String[] offline = temp.length == 2 ? temp[1].split(":") : temp[0].split(":");
                                // A bare number such as "7.0" is an amount in the default
                                // currency, added here and kept out of the second pass.
                                if (offline.length == 1) {
                                    madeOffline.add(new OfflineCurrency(AuctionBuilder.getDefaultCurrency(currencies), null, server, NumberUtils.toDouble(offline[0], -1.0)));
                                    return false;
                                }
                                // Amounts that don't parse turn into -1.0 and are dropped before
                                // the second pass, which uses Double.parseDouble without a
                                // fallback.
                                return NumberUtils.toDouble(offline[1], -1.0) != -1.0;
                            }).forEach(offline -> {
                        String server = offline.length == 2 ? offline[0] : ItemUtils.getServerName(plugin);
                        String[] tempOffline = offline.length == 2 ? offline[1].split(":") : offline[0].split(":");
                        // For "lobby=coins±gems:12.5" this gives currency "coins", internal
                        // currency "gems", server "lobby" and amount 12.5.
                        String[] currencyName = tempOffline[0].split("±");
                        ACurrency offlineCurrency = currencies.stream().filter(currency -> currency.getName().equals(currencyName[0])).findFirst().orElse(null);
                        // Entries whose currency name matches no registered ACurrency are skipped
                        // and are not kept in memory.
                        if (offlineCurrency == null) return;
                        OfflineCurrency container = new OfflineCurrency(offlineCurrency, currencyName.length == 2 ? currencyName[1] : null, server, Double.parseDouble(tempOffline[1]));
                        madeOffline.add(container);
                    });
                }
                statement.close();
                // The table name is the prefix followed by "recents", the
                // same name addRecentAuction writes to.
                statement = connection.prepareStatement("SELECT * FROM " + plugin.getTablePrefix() + "recents WHERE uuid = ?");
                statement.setString(1, String.valueOf(uuid));
                result = statement.executeQuery();
                while (result.next()) {
                    RecentAuction recent = new RecentAuction(result.getLong("id"), currencies);
                    ItemStack item = recent.getItem();
                    // Recents whose item is missing, empty or air are skipped so later code never
                    // sees an unusable item.
                    if (null == item || item.getAmount() < 1 || item.getType()==Material.AIR) {
                        ItemUtils.logMinor("The item of the recent auction " + recent.getID() + " is currently not valid! (" + item + ")");
                        continue;
                    }
                    recentAuctions.add(recent);
                }
                statement.close();
                // Reversed so the list runs opposite to the order of the query's rows.
                // addRecentAuction inserts at index 0, so the front of the list always holds the
                // latest additions.
                Collections.reverse(recentAuctions);
                loaded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This runs even if loading threw, so a name can still come from the server's offline
            // player cache.
            if (name == null) {
                name = Bukkit.getOfflinePlayer(uuid).getName();
            }
        };
        // Assigned before the early return because the field is final and must be set on every
        // path.
        this.guiPlayer = new ClickState(this);
        // With no open connection nothing is loaded, and all fields keep their defaults.
        if (AuctionPlugin.connection.get() == null) return;
        // Runs inline when async loading was not requested or we are already off the main thread,
        // so the data is filled when the constructor returns.
        if (!async || !Bukkit.isPrimaryThread()) {
            runnable.run();
            return;
        }
        plugin.getPlugin().getPluginScheduler().runTaskAsync(task -> runnable.run());
    }

    /**
     * Returns the UUID of the player.
     *
     * @return The UUID of the player.
     */
    public UUID getUUID() {
        return uuid;
    }

    /**
     * Returns the name of the player. If no name was loaded from the database, the
     * name of the offline player with this UUID is returned.
     *
     * @return The stored name of the player, or otherwise the offline player's name.
     */
    public String getName() {
        return name == null ? Bukkit.getOfflinePlayer(uuid).getName() : name;
    }

    /**
     * Retrieves the online player with this UUID.
     *
     * @return The Player object representing the player with the specified UUID.
     */
    @JsonIgnore
    public Player getPlayer() {
        return Bukkit.getPlayer(uuid);
    }

    /**
     * Retrieves the offline player with this UUID.
     *
     * @return The OfflinePlayer object representing the player with the specified UUID.
     */
    @JsonIgnore
    public OfflinePlayer getOfflinePlayer() {
        return Bukkit.getOfflinePlayer(uuid);
    }

    @JsonIgnore
    public List<Auction> getPlayerAuctions() {
        return this.getPlayerAuctions(null);
    }

    public List<Auction> getPlayerAuctions(CommandSender sender) {
        // The cached list is returned whatever sender is passed, so the first caller's sender
        // decides the result until the cache clears.
        if (cachedAuctions != null) return cachedAuctions;
        List<Auction> auctions = plugin.getPlayerAuctions(sender).stream().filter(auction -> auction.getUUID().equals(uuid)).collect(Collectors.toList());
        // Clears the cache 20 ticks later, which is one second at the normal tick rate.
        plugin.getPlugin().getPluginScheduler().runTaskLater(task -> cachedAuctions = null, 20L);
        cachedAuctions = auctions;
        return auctions;
    }

    @Override
    public long getUsedAuctions(CommandSender sender) {
        boolean expired = LangConfig.getConfig().getBoolean("settings.auction.use-expired-limit");
        // When use-expired-limit is on, expired auctions still count against the limit.
        return this.getPlayerAuctions(sender).stream().filter(auction -> expired || !auction.hasExpired()).count();
    }

    public List<ARecent> getRecentAuctions(CommandSender sender) {
        World world = sender instanceof Player ? ((Player) sender).getWorld() : null;
        // Non-player senders, including null, get the full list rather than a per-world copy.
        return world == null ? recentAuctions : recentAuctions.stream().filter(auction -> plugin.isInWorld(auction, world)).collect(Collectors.toList());
    }

    public void addRecentAuction(Auction auction, UUID buyer, double price, ACurrency currency, String internalCurrency, ASerializableProduct<?> product, RecentAuctionType type, Runnable runnable) {
        plugin.getPlugin().getPluginScheduler().runTaskAsync(task -> AuctionEvent.callEvent(new AuctionPlayerUpdateEvent(this, RECENT_AUCTION_UPDATE), event -> {

            if (event.isCancelled()) return;

            // A second entry for the same auction and type is merged: amounts and prices are added
            // instead of inserting a new row.
            ARecent createdRecent = recentAuctions.stream().filter(recent -> recent.getID() == auction.getID() && type == recent.getType()).findFirst().orElse(null);

            if (createdRecent != null) {
                createdRecent.setProduct(createdRecent.getSerializableProduct(), createdRecent.getItemAmount() + product.getAmount());
                createdRecent.setPrice(createdRecent.getPrice() + price);
                if (runnable != null) runnable.run();
                event.postEvent();
                return;
            }
            int maxRecents = LangConfig.getLang().getInt("recent.max-auctions");

            List<ARecent> filtered = recentAuctions.stream().filter(temp -> type == temp.getType()).collect(Collectors.toList());

            // A max-auctions value of -1 means no cap. At the cap, the last entry of this type,
            // the oldest given newest-first order, is deleted to make room.
            // A max-auctions of 0 keeps none: nothing is recorded, the chained entry still runs.
            if (maxRecents == 0) {
                if (runnable != null) runnable.run();
                return;
            }
            if (filtered.size() >= maxRecents && maxRecents != -1 && !filtered.isEmpty()) {
                ARecent recent = filtered.get(filtered.size() - 1);
                recent.deleteAuction();
            }

            long id = -1;

            // The lock is released after the catch, so a failing statement cannot leave it held.
            AuctionBuilder.databaseLock.lock();
            try {
                Connection connection = plugin.getConnection();
                // The server column and its parameter exist only when the server setting is on,
                // giving either 9 or 10 placeholders.
                try (PreparedStatement statement = connection.prepareStatement("REPLACE INTO " + plugin.getTablePrefix() + "recents(auctionID, uuid, target, price, currency, item, recent, world, date" + (AuctionPlugin.mysqlEnabled.get() ? ", server" : "") + ") VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?" + (AuctionPlugin.mysqlEnabled.get() ? ", ?" : "") + ")", Statement.RETURN_GENERATED_KEYS)) {
                    statement.setLong(1, auction.getID());
                    statement.setString(2, String.valueOf(uuid));
                    statement.setString(3, buyer == null ? null : String.valueOf(buyer));
                    statement.setDouble(4, price);
                    // Written as "name±internal", the same separator the made_offline parser
                    // splits on.
                    statement.setString(5, currency.getName() + (internalCurrency != null ? "±" + internalCurrency : ""));
                    statement.setBytes(6, product.serialize());
                    statement.setString(7, type.name());
                    statement.setString(8, auction.getWorld());
                    statement.setLong(9, new Date().getTime());
                    if (AuctionPlugin.mysqlEnabled.get()) {
                        statement.setString(10, ItemUtils.getServerName(plugin));
                    }
                    statement.executeUpdate();

                    ResultSet set = statement.getGeneratedKeys();
                    if (set.next()) {
                        id = set.getLong(1);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            AuctionBuilder.databaseLock.unlock();
            // Without a generated key, nothing is added, the runnable does not run and the event
            // is not posted.
            if (id == -1) return;
            // Reloaded by the new ID so the in-memory recent matches what was stored.
            recentAuctions.add(0, new RecentAuction(id, plugin.getExpansionRegistry().getExpansions(ACurrency.class)));
            if (runnable != null) runnable.run();
            event.postEvent();
        }, true));
    }

    /**
     * Returns the total number of auctions the player is allowed to create.
     * The number is calculated by adding the player's static auction limit and
     * their permission-based limit, while ensuring the resulting limit is not negative.
     *
     * @return The maximum number of auctions the player can create.
     */
    public long getMaximumAuctions() {
        long auctionLimit = getLimitPermission();
        // Checked first because adding staticAuctions to Long.MAX_VALUE would overflow.
        if (auctionLimit == Long.MAX_VALUE)
            return Long.MAX_VALUE;
        // With a static limit of 2 and a permission limit of 5, the result is 7; a negative sum
        // comes back as 0.
        return Math.max(0, Math.min(staticAuctions + auctionLimit, Long.MAX_VALUE));
    }

    /**
     * Retrieves the auction limit of the player based on their permissions. It can
     * return Long.MAX_VALUE (for bypassing or "pa.limit.*" permissions), the highest or, when
     * stacking is enabled, the summed limit from the "pa.limit.x" permission nodes, or 0 (if
     * there is no limit defined). For an offline player the last known limit is returned.
     *
     * @return The auction limit of the player based on their permissions.
     */
    public long getLimitPermission() {
        return this.getLimitFromPermissions(this.getPlayer());
    }

    public long getLimitFromPermissions(Player player) {
        // Offline players have no permissions to read, so the value saved earlier through
        // setLastKnownLimit is used.
        if (player == null) return lastKnownLimit;
        // Ops and wildcard holders skip limits unless pauction-limit-op is enabled.
        if (!LangConfig.getConfig().getBoolean("settings.pauction-limit-op") && (player.isOp() || player.hasPermission("*") || player.hasPermission("pa.*"))) {
            ItemUtils.logDebug("Player " + player.getName() + " has permission to bypass limits, returning Long.MAX_VALUE", LogLevel.MAJOR);
            return Long.MAX_VALUE;
        }
        player.recalculatePermissions();
        List<Long> limits = new ArrayList<>();
        for (PermissionAttachmentInfo permission : player.getEffectivePermissions()) {
            ItemUtils.logDebug("Found permission: " + permission.getPermission(), LogLevel.MAJOR);
            if (!permission.getPermission().startsWith("pa.limit."))
                continue;
            if (!permission.getValue())
                continue;
            ItemUtils.logMinor("Found permission: " + permission.getPermission());
            // For "pa.limit.5" split[1] is "5". A bare "pa.limit." yields one part and is skipped,
            // and non-numeric suffixes are ignored.
            String[] split = permission.getPermission().split("pa.limit.");
            if (split.length <= 1) continue;
            // A "*" limit is unlimited, so no further permissions need checking.
            if (split[1].equals("*")) {
                return Long.MAX_VALUE;
            }
            if (NumberUtils.isDigits(split[1]))
                limits.add(Long.parseLong(split[1]));
        }
        boolean stacks = LangConfig.getConfig().getBoolean("settings.pauction-limit-stack");
        // With nodes 5 and 10, stacking gives 15, otherwise 10. With no nodes the limit is 0.
        long limit = limits.isEmpty() ? 0L : stacks ? limits.stream().mapToLong(Long::longValue).sum() : Collections.max(limits);
        if (limit < 0L)
            limit = 0L;
        return limit;
    }

    public String getPrettyMaximumAuctions() {
        long auctions = this.getMaximumAuctions();
        String pretty = ItemUtils.formatNumber(auctions);
        // Only an unlimited maximum gets the friendly language text; finite limits are shown as
        // the formatted number.
        if (auctions == Long.MAX_VALUE) {
            String replace = LangConfig.getMessage(LangConfig.getLang(uuid), "lang.friendly-max-auctions");
            return replace.replace("%amount%", pretty);
        }
        return pretty;
    }

    /**
     * Returns the number of static auctions the player is allowed to create.
     * This value represents the player's auction limit that has been set independently
     * of their permissions.
     *
     * @return The number of static auctions the player is allowed to create.
     */
    public long getStaticAuctions() {
        return staticAuctions;
    }

    public long getLastKnownLimit() {
        return lastKnownLimit;
    }

    /**
     * Returns the AGUIPlayer instance associated with the current player.
     *
     * @return The AGUIPlayer instance.
     */
    @JsonIgnore
    public AGUIPlayer getGUIPlayer() {
        return guiPlayer;
    }

    /**
     * Updates the name of the player in the database.
     * The name is taken from the {@link #getOfflinePlayer()} object and written
     * to the "name" column of the record with the player's UUID.
     */
    public void refreshName() {
        AuctionEvent.callEvent(new AuctionPlayerUpdateEvent(this, REFRESH_NAME), event -> {
            name = getOfflinePlayer().getName();
            try (PreparedStatement ps = plugin.getConnection().prepareStatement("UPDATE " + plugin.getPlayerTableName() + " SET name = ? WHERE uuid = ?")) {
                ps.setString(1, name);
                ps.setString(2, String.valueOf(uuid));
                ps.executeUpdate();
            } catch (Exception e) {
                e.printStackTrace();
            }
            event.postEvent();
        }, true);
    }

    /**
     * Retrieves the list of blacklisted players.
     *
     * @return The list of blacklisted players.
     */
    public List<UUID> getBlacklistedPlayers() {
        return blacklistedPlayers == null ? new ArrayList<>() : blacklistedPlayers;
    }

    /**
     * Sets the blacklisted players for the player and updates the database.
     * If the list of blacklisted players is empty, the value is set to null in the database.
     *
     * @param players The list of blacklisted players.
     */
    public void setBlacklistedPlayers(List<UUID> players) {
        AuctionEvent.callEvent(new AuctionPlayerUpdateEvent(this, BLACKLISTED_PLAYERS), event -> {
            this.blacklistedPlayers = players;
            try (PreparedStatement ps = plugin.getConnection().prepareStatement("UPDATE " + plugin.getPlayerTableName() + " SET blacklisted_players = ? WHERE uuid = ?")) {
                ps.setString(1, blacklistedPlayers.isEmpty() ? null : blacklistedPlayers.stream().map(String::valueOf).collect(Collectors.joining("\n")));
                ps.setString(2, String.valueOf(uuid));
                ps.executeUpdate();
            } catch (Exception e) {
                e.printStackTrace();
            }
            event.postEvent();
        }, true);
    }

    /**
     * Returns the list of items in the player's backpack.
     *
     * @return A list of ItemStacks in the player's backpack.
     */
    public List<ItemStack> getBackpack() {
        return backpack;
    }

    /**
     * Sets the items in the player's backpack.
     * If the backpack is empty, the value is set to null in the database.
     *
     * @param items The list of items to set as the player's backpack.
     */
    public void setBackpack(List<ItemStack> items) {
        AuctionEvent.callEvent(new AuctionPlayerUpdateEvent(this, BACKPACK_UPDATE), event -> {
            if (event.isCancelled()) return;
            this.backpack = items;
            try (PreparedStatement ps = plugin.getConnection().prepareStatement("UPDATE " + plugin.getPlayerTableName() + " SET backpack = ? WHERE uuid = ?")) {
                ps.setBytes(1, backpack.isEmpty() ? null : ItemStackSerializer.toBytes(backpack.toArray(new ItemStack[0])));
                ps.setString(2, String.valueOf(uuid));
                ps.executeUpdate();
            } catch (Exception e) {
                e.printStackTrace();
            }
            event.postEvent();
        }, true);
    }

    /**
     * Sets the number of static auctions a player can create and updates the database accordingly.
     *
     * @param auctions The number of static auctions the player is allowed to create
     */
    public void setStaticAuctions(long auctions) {
        AuctionEvent.callEvent(new AuctionPlayerUpdateEvent(this, STATIC_AUCTIONS_UPDATE), event -> {
            if (event.isCancelled()) return;
            // Negative values are stored as 0.
            this.staticAuctions = auctions < 0 ? 0 : auctions;
            try (PreparedStatement ps = plugin.getConnection().prepareStatement("UPDATE " + plugin.getPlayerTableName() + " SET static_auctions = ? WHERE uuid = ?")) {
                ps.setLong(1, staticAuctions);
                ps.setString(2, String.valueOf(uuid));
                ps.executeUpdate();
            } catch (Exception e) {
                e.printStackTrace();
            }
            event.postEvent();
        }, true);
    }

    public void setLastKnownLimit(long limit) {
        AuctionEvent.callEvent(new AuctionPlayerUpdateEvent(this, LAST_KNOWN_LIMIT), event -> {
            if (event.isCancelled()) return;
            this.lastKnownLimit = limit;
            try (PreparedStatement ps = plugin.getConnection().prepareStatement("UPDATE " + plugin.getPlayerTableName() + " SET last_known_limit = ? WHERE uuid = ?")) {
                ps.setLong(1, lastKnownLimit);
                ps.setString(2, String.valueOf(uuid));
                ps.executeUpdate();
            } catch (Exception e) {
                e.printStackTrace();
            }
            event.postEvent();
        }, true);
    }

    public double getSellPrice(double originalPrice) {
        double sellPrice = LangConfig.getConfig().getDouble("settings.auction.economy.sell-price");
        if (VaultExpansion.hasPermissionProvider()) {
            if (VaultExpansion.permission.hasGroupSupport()) {
                try {
                    // The first configured group the player is in wins, in the section's key
                    // order. A missing section or a provider error leaves the default sell price.
                    sellPrice = LangConfig.getConfig().getConfigurationSection("settings.auction.economy.sell-ranks-price").getKeys(false)
                            .stream().filter(group -> VaultExpansion.permission.playerInGroup((String) null, name, group))
                            .findFirst().map(group -> LangConfig.getConfig().getDouble("settings.auction.economy.sell-ranks-price." + group)).orElse(sellPrice);
                } catch (Exception ignored) {
                }
            }
        }
        if (LangConfig.getConfig().getBoolean("settings.auction.economy.sell-price-rate") && sellPrice > 0.0D) {
            // In rate mode, sell-price is a percentage of the original price, truncated to a whole
            // number: 10 on 255 gives 25. The result is then raised to min-sell-price-rate if it
            // is lower.
            sellPrice = (int) (originalPrice * (sellPrice / 100.0D));
            double lower = LangConfig.getConfig().getDouble("settings.auction.economy.min-sell-price-rate");
            if (sellPrice < lower)
                sellPrice = lower;
        }
        return sellPrice;
    }

    /**
     * Returns the expire time of an auction or bid based on the player's rank.
     *
     * @param bid A boolean indicating whether the calculation is for a bid or auction.
     * @return The expire time of the auction or bid, based on the player's rank or the default value defined in the configuration file.
     */
    public int getExpireTime(boolean bid) {
        // Reads "settings.bidding.expire-time" for bids and "settings.auction.expire-time"
        // otherwise. Rank overrides sit under the matching expire-ranks-time section.
        int expireTime = LangConfig.getConfig().getInt("settings." + (bid ? "bidding" : "auction") + ".expire-time");
        if (VaultExpansion.hasPermissionProvider()) {
            if (VaultExpansion.permission.hasGroupSupport()) {
                try {
                    expireTime = LangConfig.getConfig().getConfigurationSection("settings." + (bid ? "bidding" : "auction") + ".expire-ranks-time").getKeys(false)
                            .stream().filter(group -> VaultExpansion.permission.playerInGroup((String) null, name, group))
                            .findFirst().map(group -> LangConfig.getConfig().getInt("settings." + (bid ? "bidding" : "auction") + ".expire-ranks-time." + group)).orElse(expireTime);
                } catch (Exception ignored) {
                }
            }
        }
        return expireTime;
    }


    /**
     * Retrieves the list of messages.
     *
     * @return The list of messages.
     */
    public List<String> getMessages() {
        return messages;
    }

    /**
     * Adds or removes a message from the player's list
     * based on the value of the input boolean flag.
     *
     * @param msg The message to add or remove from the message list.
     * @param add A boolean flag indicating whether to add (true) or remove (false) the specified message.
     */
    public void manageMessage(String msg, boolean add) {
        this.updateMessage(msg, null, add);
    }

    public void updateMessage(String msg, Placeholders placeholders, boolean add) {
        if (placeholders != null) {
            msg = placeholders.replacePlaceholders(msg);
        }
        // Online players get the message at once and it is never stored or persisted.
        if (add) {
            Player player = this.getPlayer();
            if (player != null) {
                ItemUtils.sendMessage(player, msg);
                return;
            }
            this.messages.add(msg);
        } else {
            this.messages.remove(msg);
        }
        // When pending offline messages are off, the list changes only in memory and is lost on
        // reload.
        if (!LangConfig.getConfig().getBoolean("settings.offline-message-pending")) return;
        AuctionEvent.callEvent(new AuctionPlayerUpdateEvent(this, MESSAGE_UPDATE), event -> {
            if (event.isCancelled()) return;
            try (PreparedStatement ps = plugin.getConnection().prepareStatement("UPDATE " + plugin.getPlayerTableName() + " SET messages = ? WHERE uuid = ?")) {
                ps.setString(1, messages.isEmpty() ? null : String.join("\n", messages));
                ps.setString(2, String.valueOf(uuid));
                ps.executeUpdate();
            } catch (Exception ex) {
                // Charset errors are reported with the message text and the event is not posted.
                if (ex.getMessage() != null && ex.getMessage().contains("Incorrect string value")) {
                    ItemUtils.logWarning("Your database does not support the characters in this query. Please change the database charset to utf8mb4!\nThe player is: " + uuid + " (" + name + ")\n"
                            + "The message is: " + String.join("\n", messages));
                    return;
                }
                ex.printStackTrace();
            }
            event.postEvent();
        }, true);

    }

    public List<String> getLogs() {
        return this.logs;
    }

    public void setLogs(List<String> logs) {
        AuctionEvent.callEvent(new AuctionPlayerUpdateEvent(this, LOGS_UPDATE), event -> {
            if (event.isCancelled()) return;
            this.logs = logs;
            try (PreparedStatement ps = plugin.getConnection().prepareStatement("UPDATE " + plugin.getPlayerTableName() + " SET logs = ? WHERE uuid = ?")) {
                ps.setString(1, String.join("\n", this.logs));
                ps.setString(2, String.valueOf(uuid));
                ps.executeUpdate();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            event.postEvent();
        }, true);
    }

    /**
     * Returns a list of all currencies made offline,
     * along with the corresponding amount.
     *
     * @return A List containing the currencies made offline.
     */
    public List<ACurrencyContainer> getMadeOffline() {
        return madeOffline;
    }

    /**
     * Add (or log into the database) a currency and an amount that should
     * be made offline. If the player already has a value that should be made offline,
     * the current amount will also be added on to it. A null currency removes all
     * entries of the given server.
     *
     * @param server           The server the amount was made on
     * @param created          The currency that should be made offline
     * @param internalCurrency The internal currency, may be null
     * @param amount           The amount that should be made offline
     */
    public void addMadeOffline(String server, ACurrency created, String internalCurrency, double amount) {
        AuctionEvent.callEvent(new AuctionPlayerUpdateEvent(this, MADE_OFFLINE_UPDATE), event -> {
            if (event.isCancelled()) return;
            // A null currency means "clear this server", so no container is looked up or created.
            OfflineCurrency container = created == null ? null : madeOffline.stream().map(c -> (OfflineCurrency) c)
                    .filter(temp -> temp.getServer().equals(server) && temp.matches(created, internalCurrency)).findFirst().orElseGet(() -> {
                        OfflineCurrency c = new OfflineCurrency(created, internalCurrency, server);
                        madeOffline.add(c);
                        return c;
                    });
            if (container != null)
                container.amount += amount;
            if (created == null)
                madeOffline.removeIf(temp -> temp.getServer().equals(server));
            // A row that could not be read is not overwritten, so the amounts it holds are kept.
            if (!loaded) {
                event.postEvent();
                return;
            }
            StringBuilder builder = new StringBuilder();
            for (ACurrencyContainer entry : madeOffline) {
                String entryInternal = entry.getInternalCurrency();
                // Written in the same "server=currency±internal:amount" form the constructor
                // parses, with entries joined by ", ".
                builder.append(entry.getServer()).append("=").append(entry.getCurrency().getName()).append(entryInternal != null ? "±" + entryInternal : "").append(":").append(entry.getAmount()).append(", ");
            }
            try (PreparedStatement ps = plugin.getConnection().prepareStatement("UPDATE " + plugin.getPlayerTableName() + " SET made_offline = ? WHERE uuid = ?")) {
                // Drops the trailing ", "; an empty list is stored as NULL.
                ps.setString(1, builder.length() == 0 ? null : builder.substring(0, builder.toString().length() - 2));
                ps.setString(2, String.valueOf(uuid));
                ps.executeUpdate();
            } catch (Exception e) {
                e.printStackTrace();
            }
            event.postEvent();
        }, true);
    }

    public void handleJoin(boolean showTitle) {
        Player player = this.getPlayer();
        if (player == null) return;
        String server = ItemUtils.getServerName(plugin);
        // Only amounts earned on this server are paid out here; entries for other servers stay
        // stored.
        List<ACurrencyContainer> currencies = madeOffline.stream().filter(temp -> temp.getServer() != null && temp.getServer().equals(server)).collect(Collectors.toList());
        if (showTitle && (!getMessages().isEmpty() || !currencies.isEmpty())) {
            ItemUtils.sendMessage(player, LangConfig.getMessage(LangConfig.getLang(uuid), "lang.offline-title"));
        }
        // Iterates over a copy because manageMessage(msg, false) removes from the live list while
        // looping.
        for (String message : new ArrayList<>(this.getMessages())) {
            ItemUtils.sendMessage(player, message);
            manageMessage(message, false);
        }
        if (currencies.isEmpty()) return;
        // With entries of 10.0 and 2.5, the reported total is 12.5.
        double total = currencies.stream().map(ACurrencyContainer::getAmount).reduce((double) 0, Double::sum);
        currencies.forEach(data -> {
            ItemUtils.logMinor("Depositing for " + this.getName() + ": " + data.getAmount());
            data.getCurrency().deposit(this, data.getAmount(), data.getInternalCurrency(), null);
        });
        ItemUtils.sendFormattedMessage(player, LangConfig.getMessage(LangConfig.getLang(uuid), "lang.earned-offline"), new Placeholders().addPlaceholder("%total%", ItemUtils.formatNumber(total)));
        // A null currency removes all of this server's entries after they were deposited, so they
        // are not paid twice.
        addMadeOffline(server, null, null, -1.0);
    }

    public String getLanguage() {
        return PlayerLanguages.getLanguage(uuid);
    }

    public void setLanguage(String lang) {
        AuctionEvent.callEvent(new AuctionPlayerUpdateEvent(this, LANGUAGE_UPDATE), event -> {
            if (event.isCancelled()) return;
            PlayerLanguages.setLanguage(uuid, lang);
            event.postEvent();
        }, true);
    }

    public void giveItem(ItemStack item) {
        ItemUtils.giveItems(this, item, null);
    }

    @Override
    public boolean hasReachedPurchaseLimit() {
        // A purchase limit of -1, or a window of 0 or less, turns the check off.
        int purchaseLimit = LangConfig.getConfig().getInt("settings.auction.purchase-limit", -1);
        if (purchaseLimit == -1) return false;
        int purchaseTime = LangConfig.getConfig().getInt("settings.auction.purchase-limit-time", -1);
        if (purchaseTime <= 0) return false;
        // A window of 3600 counts bought recents from the last hour, in milliseconds since the
        // epoch.
        long date = new Date().getTime() - (purchaseTime * 1000L);
        return getRecentAuctions(null).stream().filter(auction -> auction.getType() == BOUGHT && auction.getAuctionDate() >= date).count() >= purchaseLimit;
    }

    /**
     * An amount owed to a player in one currency and optional internal currency, tied to the
     * server where it was earned.
     */
    public static class OfflineCurrency extends ACurrencyContainer {

        private final ACurrency currency;
        private final String internalCurrency;
        private final String server;
        /**
         * Package-private so addMadeOffline can add to it in place.
         */
        double amount;

        /**
         * Constructs an OfflineCurrency object with the given currency, internal currency and server
         * and an amount of zero.
         *
         * @param currency         The currency.
         * @param internalCurrency The String representing the internal currency.
         * @param server           The server the amount belongs to.
         */
        public OfflineCurrency(ACurrency currency, String internalCurrency, String server) {
            this(currency, internalCurrency, server, 0.0);
        }

        public OfflineCurrency(ACurrency currency, String internalCurrency, String server, double amount) {
            this.currency = currency;
            this.internalCurrency = internalCurrency;
            this.server = server;
            this.amount = amount;
        }

        public ACurrency getCurrency() {
            return currency;
        }

        public String getInternalCurrency() {
            return internalCurrency;
        }

        public String getServer() {
            return server;
        }

        public double getAmount() {
            return amount;
        }

        /**
         * Matches only the same currency and the same internal currency, where two null internal
         * currencies count as equal.
         */
        public boolean matches(ACurrency c, String internal) {
            if (c == null) return false;
            if (!c.equals(currency)) return false;
            if (internal == null && internalCurrency == null) return true;
            return internal != null && internal.equals(internalCurrency);
        }

    }


}
