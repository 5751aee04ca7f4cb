/*
 * Keeps the plugin's in-memory auction, player and category lists and wires up its commands,
 * menus, database and timers. The constructor registers command and menu handlers, or disables the
 * plugin when no currency expansion exists. setupDatabase must run before loadAuctions, since
 * loading reads the tables it creates. loadAuctions fills the auction list off the main thread,
 * starts the random-sort timer and only then publishes this object as the API instance to waiting
 * listeners. The expire timer and updateAuction then change the shared lists, which are
 * synchronized and are handed out only as copies.
 */
package com.obsavex.playerauctions.manager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obsavex.playerauctions.PlayerAuctions;
import com.obsavex.playerauctions.AuctionPlugin;
import com.obsavex.playerauctions.api.PlayerAuctionsAPI;
import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.AItem;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.command.CommandRegistry;
import com.obsavex.playerauctions.api.events.PlayerAuctionRemoveEvent;
import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.expansion.ExpansionRegistry;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.auction.AuctionItemStack;
import com.obsavex.playerauctions.auction.CurrencyHelper;
import com.obsavex.playerauctions.auction.NamedCategory;
import com.obsavex.playerauctions.auction.OrderType;
import com.obsavex.playerauctions.auction.SqlAuction;
import com.obsavex.playerauctions.command.framework.EventRegistry;
import com.obsavex.playerauctions.command.framework.event.type.CommandHook;
import com.obsavex.playerauctions.config.PluginConfig;
import com.obsavex.playerauctions.menu.MenuRegistry;
import com.obsavex.playerauctions.menu.framework.event.GuiAction;
import com.obsavex.playerauctions.menu.framework.inventory.AuctionGuiHolder;
import com.obsavex.playerauctions.player.AuctionGuiPlayer;
import com.obsavex.playerauctions.player.DatabasePlayer;
import com.obsavex.playerauctions.utils.ChatUtils;
import com.obsavex.playerauctions.utils.ConfigItemUtil;
import com.obsavex.playerauctions.utils.ConfigManager;
import com.obsavex.playerauctions.utils.LogLevel;
import com.obsavex.playerauctions.utils.MessageFormatter;
import com.obsavex.playerauctions.utils.TaskScheduler;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class AuctionManager extends PlayerAuctionsAPI implements AuctionService {

    /**
     * Static handle to the most recently constructed manager; the random-sort timer compares
     * against it to stop itself once another manager replaces this one.
     */
    private static AuctionManager instance;
    private final AuctionPlugin plugin;

    /**
     * Public, synchronized list of loaded auctions. Single calls are locked by the wrapper, but
     * compound steps such as indexOf followed by set must hold the list's own lock, as
     * updateAuction does.
     */
    public final List<Auction> auctions = Collections.synchronizedList(new ArrayList<>());
    /**
     * Cache of player objects, one per UUID, filled lazily by getAuctionPlayer and refreshed by
     * updateAuctionPlayer.
     */
    private final List<APlayer> auctionPlayers = Collections.synchronizedList(new ArrayList<>());
    /**
     * Categories taken from the keys under category.category-items in the category config; filled
     * by setupDatabase.
     */
    private final List<ACategory> categories = Collections.synchronizedList(new ArrayList<>());

    private CommandToggles auctionHandler;
    private final ExpansionManager expansionManager;
    private OrderType orderType;
    private EventRegistry eventManager;
    private MenuRegistry menuManager;
    private DatabaseManager databaseManager;

    public AuctionManager(AuctionPlugin plugin) {
        this.plugin = plugin;
        // Assigned first, so getInstance returns this manager even when the constructor returns
        // early below.
        instance = this;

        new AuctionUpdater(plugin, this);
        expansionManager = new ExpansionManager(plugin, this);
        // Without any currency expansion the plugin disables itself and returns. orderType,
        // auctionHandler, eventManager and menuManager then stay null.
        if (!expansionManager.getExpansions(ACurrency.class).findAny().isPresent()) {
            ChatUtils.log("Cannot find a currency integration, disabling...");
            AuctionPlugin.disabling = true;
            Bukkit.getServer().getPluginManager().disablePlugin(plugin);
            return;
        }
        try {
            // The config value is upper-cased to match the enum constant name. A missing key or an
            // unknown name throws, and the catch falls back to OLDEST_DATE.
            orderType = OrderType.valueOf(ConfigManager.getConfig().getString("settings.order").toUpperCase());
        } catch (Exception ignored) {
            orderType = OrderType.OLDEST_DATE;
        }
        auctionHandler = new CommandToggles(plugin, this);
        this.eventManager = new EventRegistry(plugin, PlayerAuctions.class)
                .handlers().on(CommandHook.NO_PERMISSION, event -> {
                    // Hook data may be absent, so each placeholder is replaced with an empty
                    // string rather than the text "null".
                    String reason = CommandHook.NO_PERMISSION.getData("reason");
                    String permission = CommandHook.NO_PERMISSION.getData("permissions");
                    ChatUtils.sendMessage(event.getSender(),
                            ConfigManager.getMessage(ConfigManager.getLang(), "lang.errors.no-permission")
                                    .replace("%permission%", permission == null ? "" : permission)
                                    .replace("%reason%", reason == null ? "" : reason));
                }).on(CommandHook.HELP, cmd -> {
                    // Players and the console get different help lists from the lang file, and
                    // each line has %cmd% replaced with the label actually typed.
                    for (String msg : ConfigManager.getLang().getStringList("lang." +
                            (cmd.getSender() instanceof Player ? "help-player" : "help-console"))) {
                        ChatUtils.sendMessage(cmd.getSender(), msg.replace("%cmd%", cmd.getLabel()));
                    }
                }).on(CommandHook.INVALID_SYNTAX, event -> {
                    // When a subcommand was matched, its syntax is shown. Otherwise the top-level
                    // command's syntax is used, and the built-in default text covers a missing
                    // lang key.
                    boolean couldBeAlias = event.getSubCommand() != null;
                    ChatUtils.sendMessage(event.getSender(), ConfigManager.getLang().getString("lang.errors.command-syntax",
                            "%prefix% &cIncorrect syntax, use:\n%syntax%").replace("%syntax%",
                            (couldBeAlias ? event.getSubCommand().getSyntax(event) :
                                    event.getCommand().getSyntax(event))));
                }).on(CommandHook.PLAYER_ONLY, cmd -> ChatUtils.sendMessage(cmd.getSender(), ConfigManager.getMessage(ConfigManager.getLang(), "lang.errors.player-only")))
                .on(CommandHook.CONSOLE_ONLY, cmd -> ChatUtils.sendMessage(cmd.getSender(), ConfigManager.getMessage(ConfigManager.getLang(), "lang.errors.console-only")))
                .done().register();
        menuManager = new MenuRegistry(plugin).handlers().on(GuiAction.SKULLS_MODIFIED, menu -> {
            ChatUtils.debug("Menu modified skulls for " + menu.getName() + " with contents " + Arrays.toString(menu.getInventory().getContents()), LogLevel.MAJOR);
        }).on(GuiAction.OPEN_AFTER, menu -> {
            // Marks the player's GUI state as having a menu open; the CLOSE handler below clears
            // it again.
            AuctionGuiPlayer guiPlayer = (AuctionGuiPlayer) getAuctionPlayer(menu.getPlayer().getUniqueId()).getGUIPlayer();
            guiPlayer.setMenuOpen(true);
            AuctionGuiHolder holder = menu.getHolder();
            ChatUtils.debug("Menu opened after " + holder.getName() + " with contents " + Arrays.toString(holder.getInventory().getContents()), LogLevel.MAJOR);
        }).on(GuiAction.OPEN_BEFORE, menu -> {
            AuctionGuiHolder holder = menu.getHolder();
            ChatUtils.debug("Menu opened before " + holder.getName() + " with contents " + Arrays.toString(holder.getInventory().getContents()), LogLevel.MAJOR);
        }).on(GuiAction.LOG, message -> {
            ChatUtils.debug(message);
        }).on(GuiAction.CLOSE, event -> {
            Player player = (Player) event.getPlayer();
            // A close carrying "generic" data goes to ConfigItemUtil and returns early, so the
            // player's menu state, search and pending action are left untouched.
            if (GuiAction.CLOSE.getData("generic") != null) {
                ConfigItemUtil.handleClose(player);
                return;
            }
            AuctionGuiPlayer guiPlayer = (AuctionGuiPlayer) getAuctionPlayer(player.getUniqueId()).getGUIPlayer();
            guiPlayer.setMenuOpen(false);
            // An ordinary close resets the search text and the pending action as well, so the next
            // menu opened starts without either.
            guiPlayer.setSearch(null);
            guiPlayer.setPendingAction(null, null);
        }).done();
    }

    @Override
    public void setupDatabase() {
        try {
            File dataFolder = new File(plugin.getDataFolder() + File.separator + "data");
            // Each key of category.category-items becomes one NamedCategory, appended to the list
            // on every call.
            ConfigManager.getCategoryConfig().getConfigurationSection("category.category-items").getKeys(false)
                    .forEach(s -> categories.add(new NamedCategory(s)));
            // MySQL is handled by DatabaseManager. Otherwise the SQLite file is created if needed,
            // the inherited mysql flag is set false and connectSQLite is called.
            if (ConfigManager.getConfig().getBoolean("settings.database.mysql.enabled")) {
                this.databaseManager = new DatabaseManager(plugin, this);
            } else {
                ChatUtils.log("SQLite database is enabling...");
                File file = new File(dataFolder, "database.db");
                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }
                mysql.set(false);
                connectSQLite();
            }
            // data.json is created empty here; startRandomSortTimer stores its last-run timestamp
            // in it.
            File data = new File(dataFolder, "data.json");
            if (!data.exists()) {
                data.getParentFile().mkdirs();
                data.createNewFile();
            }
            Connection connection = getConnection();
            // mysql.get() picks the keyword: MySQL needs AUTO_INCREMENT and SQLite needs
            // AUTOINCREMENT, so the underscore is added only for MySQL.
            for (String auctionTable : new String[]{
                    "playerauctions_auctions(id INTEGER PRIMARY KEY AUTO" + (mysql.get() ? "_" : "") + "INCREMENT, uuid LONGTEXT, price LONGTEXT, currency LONGTEXT, expire LONG, expired BOOLEAN, item LONGTEXT, bidding BOOLEAN, bidder LONGTEXT, date LONG, random_sort LONG)",
                    "playerauctions_players(uuid VARCHAR(191), name LONGTEXT, made_offline LONGTEXT, messages LONGTEXT, logs LONGTEXT, static_auctions LONG, PRIMARY KEY(uuid))",
                    "playerauctions_recents(id INTEGER PRIMARY KEY AUTO" + (mysql.get() ? "_" : "") + "INCREMENT, auctionID LONG, uuid LONGTEXT, target LONGTEXT, price DOUBLE, currency LONGTEXT, item LONGTEXT, recent LONGTEXT, date LONG)"
            }) {
                PreparedStatement preparedStatement = connection.prepareStatement("CREATE TABLE IF NOT EXISTS " + auctionTable);
                preparedStatement.execute();
                preparedStatement.close();
                // add any columns missing from tables created by older versions
                String[] auctionSplit = auctionTable.split("s\\(");
                String[] columns = auctionSplit[1].split(",");
                // Each column is tried as an ALTER TABLE ADD COLUMN. Columns that already exist
                // make the statement throw, and the exception is swallowed, so only the missing
                // ones are added.
                for (int i = 0; i < columns.length; i++) {
                    String column = columns[i].trim();
                    // Primary-key entries are skipped. This covers both the id column and the
                    // trailing "PRIMARY KEY(uuid))" entry of the players table.
                    if (column.contains("PRIMARY KEY")) continue;
                    try (PreparedStatement alterStatement = connection.prepareStatement(
                                "ALTER TABLE " +
                                        auctionSplit[0] + "s ADD COLUMN " + (column.endsWith(")") && i + 1 == columns.length ? column.substring(0, column.length() - 1) : column))) {
                        alterStatement.execute();
                    } catch (Exception ignored) {
                    }
                }
            }
            try {
                // SQLite has no MODIFY clause, so this widening of made_offline takes effect only
                // on databases that accept it; any failure is ignored.
                connection.prepareStatement("ALTER TABLE playerauctions_players MODIFY made_offline LONGTEXT").execute();
            } catch (Exception ignored) {
            }
            // Everything below, meaning the server column and the close timer, applies only to
            // MySQL.
            if (!mysql.get()) return;
            try {
                connection.prepareStatement("ALTER TABLE playerauctions_auctions ADD COLUMN server LONGTEXT").execute();
            } catch (Exception ignored) {
            }
            if (!ConfigManager.getConfig().getBoolean("settings.database.mysql.close")) return;
            try {
                // Every 18000 ticks (15 minutes at 20 ticks per second) the inherited shouldClose
                // flag is set. The task cancels itself once the inherited apiReference holds
                // nothing.
                TaskScheduler.runTimer(plugin, task -> {
                    if (apiReference.get() == null) {
                        task.cancel();
                        return;
                    }
                    shouldClose.set(true);
                }, 18000, 18000);
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loadAuctions() {
        // Runs off the main thread because it reads every auction row and builds an SqlAuction for
        // each.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            ChatUtils.log("Loading auction items...");
            // pre-load all of the ID's of the auctions
            try (PreparedStatement statement = getConnection().prepareStatement("SELECT id, uuid, currency FROM playerauctions_auctions");
                 ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    // Only id and uuid are passed in; price, item and currency are read through
                    // the SqlAuction getters and checked below.
                    SqlAuction auction = new SqlAuction(resultSet.getLong("id"), UUID.fromString(resultSet.getString("uuid")));
                    // Rows with a price of -1, an empty or AIR item, or no currency are logged at
                    // debug level and skipped, so they never enter the list.
                    if (auction.getPrice() == -1) {
                        ChatUtils.debug("The price of the auction " + auction.getID() + " is currently not valid!");
                        continue;
                    }
                    if (auction.getItem() == null || auction.getItem().getAmount() <= 0 || auction.getItem().getType() == Material.AIR) {
                        ChatUtils.debug("The item of the auction " + auction.getID() + " is currently not valid! (" + auction.getItem() + ")");
                        continue;
                    }
                    if (auction.getCurrency() == null) {
                        ChatUtils.debug("The currency of the auction " + auction.getID() + " is currently not valid! (" + resultSet.getString("currency") + ")");
                        continue;
                    }
                    ChatUtils.debug("Currently loading auction: " + auction.getID());
                    ChatUtils.debug("auction item: " + auction.getItem());
                    // getAuctionPlayer is called once before the auction is listed; its return
                    // value is not kept.
                    auction.getAuctionPlayer();
                    auctions.add(auction);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // If loading fails, the method returns here. The sort timer does not start,
                // apiInstance is not set and the listeners are not called.
                return;
            }
            startRandomSortTimer();
            // Set only after every row is loaded, so listeners notified on the next line see the
            // full auction list. They are then cleared so each is called at most once.
            PlayerAuctionsAPI.apiInstance = this;
            apiListeners.forEach(consumer -> consumer.accept(this));
            if (apiListeners.size() == 0) return;
            ChatUtils.log(apiListeners.size() + " plugins have just listened for the " + plugin.getName() + " API");
            apiListeners.clear();
        });
    }

    public void startExpireTimer() {
        // Every 1200 ticks, which is one minute at 20 ticks per second and matches the 60,000 ms
        // taken off below, each listed auction loses one minute. Auctions whose expire time is -1
        // are left alone.
        TaskScheduler.runTimer(plugin, t -> {
            if (apiReference.get() == null) {
                t.cancel();
                return;
            }
            getPlayerAuctions().forEach(auction -> {
                if (!plugin.isEnabled()) return;
                long expires = auction.getExpireTime();
                if (expires == -1) return;
                expires -= 1000 * 60; // 1 minute
                APlayer bidder = auction.getBidder();
                if (bidder != null) {
                    // The currency's balance check answers through a callback, so each check
                    // stores a fresh future here and the loop blocks on join until that answer
                    // arrives.
                    AtomicReference<CompletableFuture<Boolean>> atomicReference = new AtomicReference<>();

                    Consumer<APlayer> consumer = p -> {
                        atomicReference.set(new CompletableFuture<>());
                        // A null player completes the future with null. The loop condition exits
                        // on a null bidder before join could be read.
                        if (p == null) {
                            atomicReference.get().complete(null);
                            return;
                        }
                        auction.getCurrency().hasBalance(p, auction.getPrice(), hasBalance -> atomicReference.get().complete(hasBalance));
                    };
                    consumer.accept(bidder);
                    // drop bidders that can no longer pay until one can or none are left
                    while (bidder != null) {
                        if (atomicReference.get().join()) break;
                        auction.addBidder(bidder, -1);
                        ((DatabasePlayer) auction.getAuctionPlayer()).updateMessage(
                                ConfigManager.getMessage(ConfigManager.getLang(), "lang.errors.bidder-no-money"),
                                new MessageFormatter(bidder.getOfflinePlayer()).replace(
                                        "%item%", auction.getPrettyItemName(true)), true);
                        bidder.manageMessage(
                                ConfigManager.getMessage(ConfigManager.getLang(), "lang.errors.bid-no-money").replace("%item%", auction.getPrettyItemName(true)), true);
                        bidder = auction.getBidder();
                        consumer.accept(bidder);
                    }
                }
                // Expiry only counts down when enabled in config. It also skips the auction if the
                // API reference has been cleared since the timer ran.
                if (ConfigManager.isExpiryEnabled()) {
                    if (apiReference.get() == null) return;
                    // At zero or below, an auction already marked expired is removed as PURGED.
                    // Otherwise setExpireTime is called with null, and removal happens on a later
                    // run.
                    if (expires <= 0) {
                        ChatUtils.debug("Auction timer has been expired.");
                        if (auction.hasExpired()) {
                            auction.removeAuction(PlayerAuctionRemoveEvent.Cause.PURGED, null);
                            return;
                        }
                        auction.setExpireTime(null, null, true);
                        return;
                    }
                    ChatUtils.debug("Updating time to " + expires + " for " + auction.getID());
                    // For example, 300,000 ms becomes 240,000 ms after this run; five runs bring
                    // it to zero.
                    auction.setExpireTime(expires, null, true);
                }
            });
        }, 1200, 1200);
    }

    public void startRandomSortTimer() {
        File data = new File(plugin.getDataFolder() + File.separator + "data", "data.json");
        AuctionManager auctionManager = this;

        // The interval is in seconds; -1, the default when the key is missing, disables random
        // sorting entirely.
        int time = ConfigManager.getConfig().getInt("settings.order-random-time", -1);
        if (time == -1) return;
        TaskScheduler.runTimer(plugin, t -> {
            try {
                // Stops this timer once a newer AuctionManager has replaced the static instance.
                if (!getInstance().equals(auctionManager)) {
                    t.cancel();
                    ChatUtils.debug("Randomly sort timer has been stopped.");
                    return;
                }
                JsonObject object = new JsonObject();
                long lastTime = 0;
                try (FileReader reader = new FileReader(data)) {
                    object = new JsonParser().parse(reader).getAsJsonObject();
                    // A missing, empty or unreadable data.json leaves lastTime at 0, so the first
                    // run always sorts.
                    lastTime = object.get("randomlySortTime").getAsLong();
                } catch (Exception ignored) {
                }
                long timeNow = System.currentTimeMillis();
                // The task wakes every 36000 ticks (30 minutes), but sorts only when the
                // configured seconds have passed. For example, with time = 3600 it sorts at most
                // once per hour.
                if (timeNow - lastTime < ((long) time * 1000)) return;
                FileWriter writer = new FileWriter(data);
                // The new timestamp is written before the database update, so a failed update is
                // not retried until the interval passes again.
                object.addProperty("randomlySortTime", timeNow);
                writer.write(object.toString());
                writer.close();
                // Only auctions that have not expired get a new sort position.
                List<Auction> auctions = getPlayerAuctions().stream().filter(auction -> !auction.hasExpired()).collect(Collectors.toList());

                Random random = new Random();
                java.sql.Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement("UPDATE playerauctions_auctions SET random_sort = ? WHERE id = ?");
                // give every auction a distinct random sort position
                List<Integer> ints = new ArrayList<>();
                for (Auction auction : auctions) {
                    int number;
                    // Numbers are drawn from 0 to auctions.size() inclusive and redrawn on a
                    // repeat, giving each auction a distinct value. For example, three auctions
                    // draw from 0 to 3, leaving one value unused.
                    do number = random.nextInt(auctions.size() + 1);
                    while (ints.contains(number));
                    ints.add(number);
                    statement.setInt(1, number);
                    statement.setLong(2, auction.getID());
                    statement.addBatch();
                }
                ints.clear();
                // All updates are batched into one transaction. The finally block restores
                // auto-commit and closes the statement even when the batch throws.
                connection.setAutoCommit(false);
                try {
                    statement.executeBatch();
                    connection.commit();
                } finally {
                    connection.setAutoCommit(true);
                    statement.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 0, 20 * 60 * 30);
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public CommandToggles getAuctionHandler() {
        return auctionHandler;
    }

    @Override
    public ExpansionRegistry getExpansionRegistry() {
        return expansionManager;
    }

    @Override
    public CommandRegistry getCommandRegistry() {
        // Searches the registered commands for the one whose name matches
        // PluginConfig.getCommandName and casts it; it returns null if none matches.
        return (CommandRegistry) this.eventManager.getCommands().stream().filter(cm -> cm.getName().equals(PluginConfig.getCommandName())).findFirst().orElse(null);
    }

    public EventRegistry getEventManager() {
        return eventManager;
    }

    public MenuRegistry getMenuManager() {
        return menuManager;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public static AuctionManager getInstance() {
        return instance;
    }

    @Override
    public Auction getPlayerAuction(long id) {
        // Linear search over a snapshot of the list; it returns null when no auction has that id.
        return getPlayerAuctions().stream().filter(auction -> auction.getID() == id).findFirst().orElse(null);
    }

    @Override
    public List<Auction> getPlayerAuctions() {
        // Returns a copy, so callers can iterate or filter without holding the list's lock.
        return new ArrayList<>(auctions);
    }

    @Override
    public Auction updateAuction(long id, UUID uuid) {
        // The listed auction, if any, is flagged as buying before anything else, including when
        // uuid is null.
        Auction current = getPlayerAuction(id);
        if (current instanceof SqlAuction) {
            ((SqlAuction) current).buying = true;
        }

        // A null uuid returns null and leaves the list unchanged.
        if (uuid == null) return null;
        // The replacement is reloaded from the database by id and owner.
        SqlAuction offer = new SqlAuction(id, uuid);

        if (current != null) {
            // If the row no longer yields an item, the listed auction is taken out of the list and
            // null is returned.
            if (offer.getItem() == null) {
                auctions.remove(current);
                return null;
            }
            // The replacement keeps the old list position while the old auction is still listed.
            synchronized (auctions) {
                int index = auctions.indexOf(current);
                if (index == -1) auctions.add(offer);
                else auctions.set(index, offer);
            }
            return offer;
        }

        // An id that was not listed is added only when its item loads.
        if (offer.getItem() == null) return null;
        auctions.add(offer);
        return offer;
    }

    @Override
    public APlayer updateAuctionPlayer(UUID uuid) {
        // Only players already in the cache are refreshed; an unknown UUID returns null without
        // creating anything.
        APlayer auctionPlayer = getAuctionPlayers().stream().filter(p -> p.getUUID().equals(uuid)).findFirst().orElse(null);
        if (auctionPlayer == null) return null;

        this.auctionPlayers.remove(auctionPlayer);

        // The cached object is swapped for a freshly constructed DatabasePlayer for the same UUID.
        DatabasePlayer player = new DatabasePlayer(uuid);
        auctionPlayers.add(player);
        return player;
    }

    public AuctionPlugin getPlugin() {
        return plugin;
    }

    @Override
    public AItem createAuctionItem(final ItemStack stack, final Integer percent) {
        return new AuctionItemStack(stack, percent);
    }

    @Override
    public void createPlayerAuction(final double price, final APlayer offlinePlayer, final AItem item, final boolean force, final Consumer<Auction> finishAfter) {
        // The currency argument is passed as null here; the overload below passes the caller's
        // currency. Both hand the result to finishAfter when CurrencyHelper completes.
        new CurrencyHelper(price, null, null, item, offlinePlayer).create(force, finishAfter::accept);
    }

    @Override
    public void createPlayerAuction(final double price, final ACurrency currency, final APlayer offlinePlayer, final AItem item, final boolean force, final Consumer<Auction> finishAfter) {
        new CurrencyHelper(price, null, currency, item, offlinePlayer).create(force, finishAfter::accept);
    }

    @Override
    public void createSafePlayerAuction(final double price, APlayer offlinePlayer, final AItem item, final boolean force, final Consumer<Auction> finishAfter) {
        // The safe variants call createSafe with the online Player obtained from
        // offlinePlayer.getPlayer().
        new CurrencyHelper(price, null, null, item, offlinePlayer).createSafe(offlinePlayer.getPlayer(), force, finishAfter::accept);
    }

    @Override
    public void createSafePlayerAuction(final double price, final ACurrency currency, APlayer offlinePlayer, final AItem item, final boolean force, final Consumer<Auction> finishAfter) {
        new CurrencyHelper(price, null, currency, item, offlinePlayer).createSafe(offlinePlayer.getPlayer(), force, finishAfter::accept);
    }

    public List<ACategory> getCategories() {
        return new ArrayList<>(categories);
    }

    @Override
    public ACategory getAuctionCategory(String name) {
        // Names match without regard to case; it returns null when none matches.
        return categories.stream().filter(cat -> cat.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public APlayer getAuctionPlayer(UUID uuid) {
        // A null UUID returns null instead of creating a player entry.
        if (uuid == null) return null;
        // The first scan uses a copy without locking. On a miss, the list is scanned again under
        // its lock before adding, so two threads asking for the same UUID end up sharing one
        // cached player. The DatabasePlayer built before the lock is discarded when another thread
        // has already added one.
        return new ArrayList<>(auctionPlayers).stream().filter(player -> player.getUUID().equals(uuid)).findFirst().orElseGet(() -> {
            DatabasePlayer player = new DatabasePlayer(uuid);
            synchronized (auctionPlayers) {
                APlayer cached = auctionPlayers.stream().filter(p -> p.getUUID().equals(uuid)).findFirst().orElse(null);
                if (cached != null) return cached;
                auctionPlayers.add(player);
            }
            return player;
        });
    }

    @Override
    public List<APlayer> getAuctionPlayers() {
        // Returns a copy of the cache; changes to the returned list do not affect it.
        return new ArrayList<>(auctionPlayers);
    }

    @Override
    public void sendMessage(final CommandSender sender, final String message) {
        ChatUtils.sendMessage(sender, message);
    }
}
