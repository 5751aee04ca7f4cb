/*
 * Backs an auction player with rows in playerauctions_players and playerauctions_recents. The
 * constructor creates the player row if it is absent, reads the name, static auction count,
 * pending messages, logs and offline earnings, then loads the recents newest-first. Each setter
 * fires an AuctionPlayerUpdateEvent and stops if it is cancelled; otherwise it updates the field,
 * writes the matching column and calls postEvent. Offline earnings are kept per server and
 * currency and are paid out by handleJoin, which also replays pending messages and then clears
 * both.
 */
package com.obsavex.playerauctions.player;

import com.obsavex.playerauctions.api.auction.AItem;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.recent.ARecent;
import com.obsavex.playerauctions.api.auction.recent.RecentAuctionType;
import com.obsavex.playerauctions.api.events.update.AuctionPlayerUpdateEvent;
import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.player.AGUIPlayer;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.auction.CurrencyHelper;
import com.obsavex.playerauctions.auction.RecentAuction;
import com.obsavex.playerauctions.hooks.vault.VaultHook;
import com.obsavex.playerauctions.manager.AuctionManager;
import com.obsavex.playerauctions.manager.ExpansionRegistry;
import com.obsavex.playerauctions.utils.ChatUtils;
import com.obsavex.playerauctions.utils.ConfigManager;
import com.obsavex.playerauctions.utils.ItemSerializer;
import com.obsavex.playerauctions.utils.LogLevel;
import com.obsavex.playerauctions.utils.MessageFormatter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.lang.math.NumberUtils;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * One instance per player UUID, holding an in-memory copy of the database row that every setter
 * keeps in step with the column it changes.
 */
public class DatabasePlayer extends APlayer {

    /**
     * Key used in every query against both tables.
     */
    private final UUID uuid;
    private String name;
    private final AuctionGuiPlayer guiPlayer;
    /**
     * Null while nothing is pending; getMessages maps null to an empty list.
     */
    private List<String> messages;
    /**
     * Pending earnings, at most one entry per server and currency pair, written back as
     * comma-joined server=currency:amount entries.
     */
    private final List<ACurrencyContainer> madeOffline = new ArrayList<>();
    // Set once the row and the recents have been read.
    private boolean loaded;

    /**
     * Extra auction slots added on top of the permission limit in getMaximumAuctions.
     */
    private long staticAuctions;

    /**
     * Kept newest-first. addRecentAuction changes it from an asynchronous task, and a
     * copy-on-write list lets other threads iterate it without a concurrent modification error.
     */
    private final List<ARecent> recentAuctions = new CopyOnWriteArrayList<>();

    /**
     * One entry per line of the logs column.
     */
    private List<String> logs = new ArrayList<>();

    /**
     * Short-lived cache filled by getPlayerAuctions and cleared by a scheduled task.
     */
    public List<Auction> playerAuctions;

    private final AuctionManager plugin;

    /**
     * A failure while loading is printed and leaves loaded false. The object is still built from
     * whatever was read before the failure.
     */
    public DatabasePlayer(UUID uuid) {
        this.plugin = AuctionManager.getInstance();

        this.uuid = uuid;
        try {
            List<ACurrency> currencies = ((ExpansionRegistry) this.plugin.getExpansionRegistry()).getCurrencies();
            Connection connection = this.plugin.getConnection();

            // SQLite needs INSERT OR IGNORE and MySQL INSERT IGNORE. Either way a row is created
            // only when the uuid is absent, so the SELECT below finds one for a new player.
            PreparedStatement statement4 = connection.prepareStatement("INSERT" + (!AuctionManager.mysql.get() ? " OR" : "") + " IGNORE INTO playerauctions_players(uuid) VALUES (?)");
            statement4.setString(1, String.valueOf(this.uuid));
            statement4.executeUpdate();
            statement4.close();

            PreparedStatement statement2 = connection.prepareStatement("SELECT * FROM playerauctions_players WHERE uuid = ?");
            statement2.setString(1, String.valueOf(this.uuid));
            ResultSet set = statement2.executeQuery();
            while (set.next()) {
                this.name = set.getString("name");
                this.staticAuctions = set.getLong("static_auctions");

                if (set.getString("messages") != null) {
                    // The column holds the messages joined by newlines, as manageFormattedMessage
                    // writes them.
                    this.messages = new ArrayList<>(Arrays.asList(set.getString("messages").split("\n")));
                }

                if (set.getString("logs") != null) {
                    this.logs = new ArrayList<>(Arrays.asList(set.getString("logs").split("\n")));
                }

                // Each made_offline entry is parsed. "lobby=Coins:12.5" gives server lobby,
                // currency Coins and amount 12.5, while "Coins:12.5" without a server uses this
                // server's name. A bare "12.5" is stored right away under the default currency and
                // filtered out of the second step. Entries whose part after the colon is not a
                // number are dropped.
                ChatUtils.parseList(set.getString("made_offline")).stream()
                        .map(s -> s.split("="))
                        .filter(split -> {
                            String server = split.length == 2 ? split[0] : ChatUtils.getServerName(this.plugin);
                            String[] amount = split.length == 2 ? split[1].split(":") : split[0].split(":");
                            if (amount.length == 1) { // amount without a currency name, stored with the default currency
                                madeOffline.add(new MadeOfflineContainer(CurrencyHelper.getDefaultCurrency(currencies), server, NumberUtils.toDouble(amount[0], -1)));
                                return false;
                            }
                            return NumberUtils.toDouble(amount[1], -1) != -1;
                        }).forEach(split -> {
                            String server = split.length == 2 ? split[0] : ChatUtils.getServerName(this.plugin);
                            String[] amount = split.length == 2 ? split[1].split(":") : split[0].split(":");
                            // Currencies are matched by exact name, and the first match wins; an
                            // unknown name drops the entry on the next line.
                            ACurrency currency = currencies.stream().filter(c -> c.getName().equals(amount[0])).findFirst().orElse(null);
                            if (currency == null) return;
                            this.madeOffline.add(new MadeOfflineContainer(currency, server, Double.parseDouble(amount[1])));
                        });
            }

            statement2.close();

            PreparedStatement statement5 = connection.prepareStatement("SELECT * FROM playerauctions_recents WHERE uuid = ?");
            statement5.setString(1, String.valueOf(this.uuid));
            ResultSet recentSet = statement5.executeQuery();

            while (recentSet.next()) {
                // Each recent is built from its row id and the currency list.
                this.recentAuctions.add(new RecentAuction(recentSet.getLong("id"), currencies));
            }

            statement5.close();

            // Reversing puts the last row read at index 0, matching the newest-first order that
            // addRecentAuction keeps by inserting at the front.
            Collections.reverse(this.recentAuctions);
            this.loaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Used when no name was stored or loading failed; Bukkit's cached offline name may itself
        // be null.
        if (this.name == null) {
            this.name = Bukkit.getOfflinePlayer(this.uuid).getName();
        }

        // Built last because it receives this fully initialised object.
        this.guiPlayer = new AuctionGuiPlayer(this);
    }

    @Override
    public UUID getUUID() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Player getPlayer() {
        return Bukkit.getPlayer(this.uuid);
    }

    @Override
    public OfflinePlayer getOfflinePlayer() {
        return Bukkit.getOfflinePlayer(this.uuid);
    }

    @Override
    public List<Auction> getPlayerAuctions() {
        // Calls within the cache window all get the same list without scanning the global auctions
        // again.
        if (this.playerAuctions != null) return this.playerAuctions;

        // Keeps every auction whose owner UUID matches this player.
        List<Auction> auctions = this.plugin.getPlayerAuctions().stream().filter(auction -> auction.getAuctionPlayer().getUUID().equals(this.uuid)).collect(Collectors.toList());

        // Clears the cache after 20 ticks, about one second, so the next call rebuilds it from
        // current auctions.
        Bukkit.getScheduler().runTaskLater(this.plugin.getPlugin(), () -> this.playerAuctions = null, 20L);
        this.playerAuctions = auctions;
        return auctions;
    }

    @Override
    public long getUsedAuctions() {
        // When use-expired-limit is true, expired auctions still count toward the limit; when
        // false, only unexpired ones do.
        boolean expired = ConfigManager.getConfig().getBoolean("settings.auction.use-expired-limit");

        return this.getPlayerAuctions().stream().filter(auction -> expired || !auction.hasExpired()).count();
    }

    @Override
    public List<ARecent> getRecentAuctions() {
        return this.recentAuctions;
    }

    @Override
    public void addRecentAuction(long id, UUID uuid, double amount, ACurrency currency, AItem item, RecentAuctionType type, Runnable runnable) {
        // The whole body, including the event, runs on an async scheduler thread rather than the
        // main thread.
        Bukkit.getScheduler().runTaskAsynchronously(this.plugin.getPlugin(), () -> {
            AuctionPlayerUpdateEvent playerEvent = new AuctionPlayerUpdateEvent(this, AuctionPlayerUpdateEvent.Type.RECENT_AUCTION_UPDATE);
            Bukkit.getPluginManager().callEvent(playerEvent);
            if (playerEvent.isCancelled()) return;

            // A recent with the same id and type is merged rather than duplicated. If it holds 2
            // items at price 10, a sale of 3 items for 15 makes it 5 items at 25, and its original
            // item stays.
            ARecent recent = this.recentAuctions.stream().filter(recentAuction -> recentAuction.getID() == id && recentAuction.getType() == type).findFirst().orElse(null);

            if (recent != null) {
                recent.setItem(recent.getItem(), recent.getItemAmount() + item.getItemAmount().intValue());
                recent.setPrice(recent.getPrice() + amount);
                // In every path that is not cancelled, the callback runs after the list has been
                // updated.
                if (runnable != null) runnable.run();
                playerEvent.postEvent();
                return;
            }

            int recentAmount = ConfigManager.getRecentConfig().getInt("recent.max-auctions");

            List<ARecent> filteredRecents = this.recentAuctions.stream().filter(recentAuction -> recentAuction.getType() == type).collect(Collectors.toList());
            // A max-auctions of -1 means unlimited; otherwise, when the list is full, the last
            // entry of this type, the oldest given newest-first order, is deleted before adding.
            // A max-auctions of 0 keeps none: nothing is recorded, the chained entry still runs.
            if (recentAmount == 0) {
                if (runnable != null) runnable.run();
                return;
            }
            // With max-auctions at 3 and three recents of this type, the last of them (the oldest)
            // is deleted before the new one goes in. The isEmpty check keeps get(-1) from running
            // when the setting holds another negative value such as -5.
            if (filteredRecents.size() >= recentAmount && recentAmount != -1 && !filteredRecents.isEmpty()) {
                ARecent oldRecent = filteredRecents.get(filteredRecents.size() - 1);
                oldRecent.deleteAuction();
            }

            // Stays -1 if the insert fails or returns no key, and a RecentAuction is still added
            // with that id.
            long currentID = -1;
            try {
                // RETURN_GENERATED_KEYS lets the new row's id be read back for the in-memory
                // entry.
                PreparedStatement statement3 = this.plugin.getConnection().prepareStatement("REPLACE INTO playerauctions_recents(auctionID, uuid, target, price, currency, item, recent, date) VALUES(?, ?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);

                statement3.setLong(1, id);
                statement3.setString(2, String.valueOf(this.uuid));
                // A null target UUID is stored as SQL NULL.
                statement3.setString(3, uuid == null ? null : String.valueOf(uuid));
                statement3.setDouble(4, amount);
                statement3.setString(5, currency.getName());
                // The single item is serialized as a one-element array.
                statement3.setString(6, ItemSerializer.serialize(new ItemStack[] { item.getItemStack() }));
                statement3.setString(7, type.name());
                // Stored as epoch milliseconds.
                statement3.setLong(8, new Date().getTime());
                statement3.executeUpdate();

                ResultSet set = statement3.getGeneratedKeys();

                if (set.next()) currentID = set.getLong(1);
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            // Inserting at index 0 keeps the list newest-first, so eviction can take the last
            // entry as the oldest.
            this.recentAuctions.add(0, new RecentAuction(currentID, ((ExpansionRegistry) this.plugin.getExpansionRegistry()).getCurrencies()));
            if (runnable != null) runnable.run();
            playerEvent.postEvent();
        });
    }

    @Override
    public long getMaximumAuctions() {
        Player player = this.getPlayer();

        // By operator precedence, being op or holding "*" grants unlimited only when
        // pauction-limit-op is false, while pa.* or pa.limit.* grant it in any case.
        if (player != null && (!ConfigManager.getConfig().getBoolean("settings.pauction-limit-op") && (player.isOp() || player.hasPermission("*")) || player.hasPermission("pa.*") || player.hasPermission("pa.limit.*"))) {
            return Long.MAX_VALUE;
        }

        // Refreshes effective permissions so the scan below sees current grants.
        if (player != null) player.recalculatePermissions();

        List<Long> possible = new ArrayList<>();

        // An offline player yields no permissions, so their limit is just the static count.
        for (PermissionAttachmentInfo permission : player == null ? Collections.<PermissionAttachmentInfo> emptyList() : player.getEffectivePermissions()) {
            // Every effective permission is logged at MAJOR level, not only the limit ones.
            ChatUtils.log("Found permission: " + permission.getPermission(), LogLevel.MAJOR);
            if (!permission.getPermission().startsWith("pa.limit.")) continue;
            ChatUtils.debug("Found permission: " + permission.getPermission());

            // split takes a regex, so "pa.limit.12" gives ["", "12"]. isDigits then rejects
            // suffixes such as "*", "-1" or "2.5".
            String[] split = permission.getPermission().split("pa.limit.");
            if (split.length > 1 && NumberUtils.isDigits(split[1]))
                possible.add(Long.parseLong(split[1]));
        }

        // The highest value wins. With pa.limit.5 and pa.limit.12 the maximum is 12, and a static
        // count of 3 makes the limit 15; with no limit permission it is 0 plus static.
        long max = possible.isEmpty() ? 0 : Collections.max(possible);
        if (max < 0) max = 0;

        return Math.min(max + this.staticAuctions, Long.MAX_VALUE);
    }

    @Override
    public String getPrettyMaximumAuctions() {
        long amount = this.getMaximumAuctions();
        String stringAmount = ChatUtils.formatNumber(amount);

        // Only the unlimited value is wrapped in the friendly-max-auctions message, through its
        // %amount% placeholder.
        if (amount == Long.MAX_VALUE) {
            return ConfigManager.getMessage(ConfigManager.getLangConfig(), "lang.friendly-max-auctions").replace("%amount%", stringAmount);
        }

        return stringAmount;
    }

    @Override
    public long getStaticAuctions() {
        return this.staticAuctions;
    }

    @Override
    public AGUIPlayer getGUIPlayer() {
        return this.guiPlayer;
    }

    @Override
    public void refreshName() {
        // Takes the current name from Bukkit and writes it without firing an update event.
        this.name = this.getOfflinePlayer().getName();

        try {
            PreparedStatement statement = this.plugin.getConnection().prepareStatement("UPDATE playerauctions_players SET name = ? WHERE uuid = ?");
            statement.setString(1, this.name);
            statement.setString(2, String.valueOf(this.uuid));
            statement.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setStaticAuctions(long staticAuctions) {
        // Negative counts are ignored silently, before any event fires.
        if (staticAuctions < 0) return;
        AuctionPlayerUpdateEvent event = new AuctionPlayerUpdateEvent(this, AuctionPlayerUpdateEvent.Type.STATIC_AUCTIONS_UPDATE);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;

        this.staticAuctions = staticAuctions;

        try {
            PreparedStatement statement = this.plugin.getConnection().prepareStatement("UPDATE playerauctions_players SET static_auctions = ? WHERE uuid = ?");
            statement.setLong(1, staticAuctions);
            statement.setString(2, String.valueOf(this.uuid));
            statement.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }

        event.postEvent();
    }

    @Override
    public double getSellPrice() {
        double defaultPrice = ConfigManager.getConfig().getDouble("settings.auction.economy.sell-price");
        // Rank pricing needs Vault with a permission provider that supports groups.
        if (!VaultHook.isEnabled() || !VaultHook.isPermissionEnabled() || !VaultHook.permission.hasGroupSupport())
            return defaultPrice;

        try {
            // The first configured group key the player belongs to sets the price. If the section
            // is missing, Bukkit returns null, and the resulting exception falls back to the
            // default price.
            return ConfigManager.getConfig().getConfigurationSection("settings.auction.economy.sell-ranks-price").getKeys(false).stream()
                    .filter(key -> VaultHook.permission.playerInGroup((String) null, this.name, key))
                    .findFirst().map(key -> ConfigManager.getConfig().getDouble("settings.auction.economy.sell-ranks-price." + key)).orElse(defaultPrice);
        } catch (Exception error) { return defaultPrice; }
    }

    @Override
    public int getExpireTime(boolean bid) {
        // The bid flag switches between the bidding and auction config sections.
        String type = bid ? "bidding" : "auction";
        int defaultTime = ConfigManager.getConfig().getInt("settings." + type + ".expire-hours");
        if (!VaultHook.isEnabled() || !VaultHook.isPermissionEnabled() || !VaultHook.permission.hasGroupSupport())
            return defaultTime;

        try {
            // Same group lookup as getSellPrice, falling back to expire-hours.
            return ConfigManager.getConfig().getConfigurationSection("settings." + type + ".expire-ranks-hours").getKeys(false).stream()
                    .filter(key -> VaultHook.permission.playerInGroup((String) null, this.name, key))
                    .findFirst().map(key -> ConfigManager.getConfig().getInt("settings." + type + ".expire-ranks-hours." + key)).orElse(defaultTime);
        } catch (Exception error) { return defaultTime; }
    }

    @Override
    public List<String> getMessages() {
        return this.messages == null ? Collections.emptyList() : this.messages;
    }

    @Override
    public void manageMessage(String message, boolean add) {
        // Delegates with no formatting applied.
        this.manageFormattedMessage(message, null, add);
    }

    public void manageFormattedMessage(String message, MessageFormatter format, boolean add) {
        // When messages is non-null this is the same list, so the add or remove below changes it
        // in place even if nothing is written afterwards.
        List<String> updated = this.messages == null ? new ArrayList<>() : this.messages;

        if (format != null) {
            message = format.format(message);
        }

        // An online player gets the message at once; it is not stored, and no event fires.
        if (add) {
            Player player = this.getPlayer();
            if (player != null) {
                ChatUtils.sendMessage(player, message);
                return;
            } else updated.add(message);
        } else updated.remove(message);

        // With offline-message-pending off, nothing is persisted or announced.
        if (!ConfigManager.getConfig().getBoolean("settings.offline-message-pending"))
            return;

        // An empty list becomes null, so the column is cleared and getMessages returns an empty
        // list.
        if (updated.isEmpty()) updated = null;
        AuctionPlayerUpdateEvent playerEvent = new AuctionPlayerUpdateEvent(this, AuctionPlayerUpdateEvent.Type.MESSAGE_UPDATE);
        Bukkit.getPluginManager().callEvent(playerEvent);
        if (playerEvent.isCancelled()) return;

        this.messages = updated;

        try {
            PreparedStatement statement = this.plugin.getConnection().prepareStatement("UPDATE playerauctions_players SET messages = ? WHERE uuid = ?");
            statement.setString(1, this.messages == null ? null : String.join("\n", this.messages));
            statement.setString(2, String.valueOf(this.uuid));
            statement.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }

        playerEvent.postEvent();
    }

    @Override
    public List<String> getLogs() {
        return this.logs;
    }

    @Override
    public void setLogs(List<String> logs) {
        AuctionPlayerUpdateEvent playerEvent = new AuctionPlayerUpdateEvent(this, AuctionPlayerUpdateEvent.Type.LOGS_UPDATE);
        Bukkit.getPluginManager().callEvent(playerEvent);
        if (playerEvent.isCancelled()) return;

        // The caller's list is stored as given, not copied.
        this.logs = logs;

        try {
            PreparedStatement statement = this.plugin.getConnection().prepareStatement("UPDATE playerauctions_players SET logs = ? WHERE uuid = ?");
            // Joined by newlines to match the split in the constructor.
            statement.setString(1, String.join("\n", this.logs));
            statement.setString(2, String.valueOf(this.uuid));
            statement.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }

        playerEvent.postEvent();
    }

    @Override
    public List<ACurrencyContainer> getMadeOffline() {
        // Returns the live list that addMadeOffline and handleJoin change.
        return this.madeOffline;
    }

    @Override
    public void addMadeOffline(String server, ACurrency currency, double amount) {
        AuctionPlayerUpdateEvent playerEvent = new AuctionPlayerUpdateEvent(this, AuctionPlayerUpdateEvent.Type.MADE_OFFLINE_UPDATE);
        Bukkit.getPluginManager().callEvent(playerEvent);
        if (playerEvent.isCancelled()) return;

        // Finds the entry for this server and currency, or appends a new zero entry. Adding 5 and
        // then 7 for lobby and Coins leaves one entry of 12.
        MadeOfflineContainer container = this.madeOffline.stream().filter(m -> m.getServer().equals(server) && m.getCurrency().equals(currency)).map(MadeOfflineContainer.class::cast).findFirst().orElseGet(() -> {
            MadeOfflineContainer c = new MadeOfflineContainer(currency, server);
            this.madeOffline.add(c);
            return c;
        });

        container.amount += amount;

        // A null currency acts as a clear request. No existing entry equals null, so a fresh
        // container is appended and then removed, along with every other entry for that server.
        if (currency == null) this.madeOffline.removeIf(madeOffline -> madeOffline.getServer().equals(server));
        // A row that could not be read is not overwritten, so the amounts it holds are kept.
        if (!this.loaded) {
            playerEvent.postEvent();
            return;
        }

        // Builds entries such as "lobby=Coins:12.0,hub=Gems:3.0"; the trailing comma is cut on the
        // next write, and an empty list stores NULL.
        StringBuilder stringBuilder = new StringBuilder();
        for (ACurrencyContainer currencyContainer : this.madeOffline)
            stringBuilder.append(currencyContainer.getServer()).append("=").append(currencyContainer.getCurrency().getName()).append(":").append(currencyContainer.getAmount()).append(",");

        try {
            PreparedStatement statement = this.plugin.getConnection().prepareStatement("UPDATE playerauctions_players SET made_offline = ? WHERE uuid = ?");
            statement.setString(1, stringBuilder.length() == 0 ? null : stringBuilder.substring(0, stringBuilder.toString().length() - 1));
            statement.setString(2, String.valueOf(this.uuid));
            statement.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }

        playerEvent.postEvent();
    }

    @Override
    public void handleJoin(boolean sendMessage) {
        Player player = this.getPlayer();
        // Does nothing for an offline player, so pending data waits for the next call while
        // online.
        if (player == null) return;
        String server = ChatUtils.getServerName(this.plugin);
        // Only entries for this server are paid; others wait until the player joins the server
        // they name.
        List<ACurrencyContainer> prices = this.madeOffline.stream().filter(price -> price.getServer() != null && price.getServer().equals(server)).collect(Collectors.toList());

        // The title is sent once, and only if there is something to show.
        if (sendMessage && (!this.getMessages().isEmpty() || !prices.isEmpty()))
            ChatUtils.sendMessage(player, ConfigManager.getMessage(ConfigManager.getLangConfig(), "lang.offline-title"));

        // Iterates a copy because manageMessage removes each message from the list being read; the
        // removal persists when offline-message-pending is on.
        for (String message : new ArrayList<>(this.getMessages())) {
            ChatUtils.sendMessage(player, message);
            this.manageMessage(message, false);
        }

        if (prices.isEmpty()) return;
        // Sums the amounts of all currencies into one number for the message.
        double total = prices.stream().map(ACurrencyContainer::getAmount).reduce(0D, Double::sum);

        prices.forEach(p -> {
            ChatUtils.debug("Depositing for " + this.getName() + ": " + p.getAmount());
            // Each entry is paid in its own currency.
            p.getCurrency().deposit(this, p.getAmount());
        });

        ChatUtils.sendMessage(player, ConfigManager.getMessage(ConfigManager.getLangConfig(), "lang.earned-offline").replace("%total%", ChatUtils.formatDecimal(total)));
        // Clears every entry for this server after payment, using the null-currency path of
        // addMadeOffline.
        this.addMadeOffline(server, null, -1);
    }

    /**
     * One pending earning for a server and currency. The amount is package-private so
     * addMadeOffline can add to it in place, while currency and server never change.
     */
    public static class MadeOfflineContainer extends ACurrencyContainer {

        private final ACurrency currency;
        private final String server;
        double amount;

        /**
         * Starts at zero for addMadeOffline to add to.
         */
        public MadeOfflineContainer(ACurrency currency, String server) {
            this(currency, server, 0);
        }

        public MadeOfflineContainer(ACurrency currency, String server, double amount) {
            this.currency = currency;
            this.server = server;
            this.amount = amount;
        }

        @Override
        public ACurrency getCurrency() {
            return this.currency;
        }

        @Override
        public String getServer() {
            return this.server;
        }

        @Override
        public double getAmount() {
            return this.amount;
        }

    }

}
