/*
 * Runs the auction plugin's core at runtime. The constructor wires currency expansions, the
 * configured sort order, a menu registry with lifecycle callbacks and command message handlers.
 * setupTables then builds the SQLite or MySQL schema, and onLoad reads stored auctions into memory
 * on an async task. The synchronized auction, category and player lists are the shared state; most
 * getters return copies of them. onLoad queries the auctions table that setupTables creates, and
 * the repeating timers stop themselves once running is null or a newer manager has replaced this
 * one.
 */
package com.obsavex.playerauctions.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obsavex.playerauctions.DatabaseManager;
import com.obsavex.playerauctions.PlayerAuctions;
import com.obsavex.playerauctions.api.PlayerAuctionsAPI;
import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.AuctionSortType;
import com.obsavex.playerauctions.api.auction.command.CommandRegistry;
import com.obsavex.playerauctions.api.auction.product.AProduct;
import com.obsavex.playerauctions.api.events.PlayerAuctionRemoveEvent;
import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.expansion.AProductProvider;
import com.obsavex.playerauctions.api.expansion.ExpansionRegistry;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.auction.AuctionCategory;
import com.obsavex.playerauctions.auction.AuctionCreator;
import com.obsavex.playerauctions.auction.DatabaseAuction;
import com.obsavex.playerauctions.commands.MainCommand;
import com.obsavex.playerauctions.libs.commands.CommandManager;
import com.obsavex.playerauctions.framework.command.settings.handlers.CommandHandlers;
import com.obsavex.playerauctions.gui.InventoryManager;
import com.obsavex.playerauctions.gui.auction.BiddingMenu;
import com.obsavex.playerauctions.gui.auction.CategoryMenu;
import com.obsavex.playerauctions.gui.auction.ConfirmMenu;
import com.obsavex.playerauctions.gui.auction.ExpiredAuctionsMenu;
import com.obsavex.playerauctions.gui.auction.MyAuctionsMenu;
import com.obsavex.playerauctions.gui.auction.PlayerAuctionsMenu;
import com.obsavex.playerauctions.gui.auction.PreviewMenu;
import com.obsavex.playerauctions.gui.auction.RecentMenu;
import com.obsavex.playerauctions.gui.auction.StartAuctionMenu;
import com.obsavex.playerauctions.gui.base.event.MessageKeys;
import com.obsavex.playerauctions.gui.base.menu.ActionEntry;
import com.obsavex.playerauctions.gui.base.menu.InventoryMenu;
import com.obsavex.playerauctions.commands.hooks.EconomyHook;
import com.obsavex.playerauctions.model.AuctionPlayerImpl;
import com.obsavex.playerauctions.model.GuiPlayer;
import com.obsavex.playerauctions.utils.AuctionUtils;
import com.obsavex.playerauctions.utils.ConfigUtils;
import com.obsavex.playerauctions.utils.ConfigUtils2;
import com.obsavex.playerauctions.utils.LogLevel;
import com.obsavex.playerauctions.utils.SchedulerUtils;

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
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Serves the public auction API from in-memory lists and provides the DatabaseTable hooks
 * (setupTables, getPlayersTable) on top of the inherited connection handling.
 */
public class AuctionManager extends PlayerAuctionsAPI implements DatabaseTable {

    /**
     * Mutated directly only by onLoad and updateAuction; readers go through getPlayerAuctions,
     * which copies it so callers can iterate without holding the list's lock.
     */
    public final List<Auction> auctions = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set in every constructor call; startRandomSortTimer compares against it so an old manager's
     * timer cancels itself after a new manager is built.
     */
    private static AuctionManager instance;
    /**
     * Stays null when the constructor returns early because no currency integration was found.
     */
    private EntryRegistry menuHandler;
    private final CurrencyRegistry expansionRegistry;
    private final List<ACategory> categories;
    /**
     * Filled lazily by getAuctionPlayer and swapped entry by entry by updateAuctionPlayer.
     */
    private final List<APlayer> auctionPlayers;
    /**
     * Parsed once from settings.order; per-player sort choices live on the GUI player, not here.
     */
    private AuctionSortType sortType;
    private final DatabaseManager plugin;
    private CommandManager commandManager;
    /**
     * Only assigned when MySQL is enabled, so getDatabase returns null in SQLite mode.
     */
    private MySQLDatabase database;

    public AuctionManager(DatabaseManager plugin) {
        auctionPlayers = Collections.synchronizedList(new ArrayList<>());
        categories = Collections.synchronizedList(new ArrayList<>());
        this.plugin = plugin;
        // The static instance and the plugin's back-reference are set before StartupHandler and
        // CurrencyRegistry are built, so both are created with this manager already registered.
        initialized = false;
        instance = this;
        plugin.setAuctionManager(this);

        new StartupHandler(plugin, this);

        this.expansionRegistry = new CurrencyRegistry(plugin, this);
        // With no ACurrency expansion the plugin is disabled and the constructor returns, leaving
        // sortType, menuHandler and commandManager null.
        if (!this.expansionRegistry.getExpansions(ACurrency.class).findAny().isPresent()) {
            AuctionUtils.log("Cannot find a currency integration, disabling...");
            DatabaseManager.disabled = true;
            Bukkit.getServer().getPluginManager().disablePlugin(plugin);
            return;
        }

        // The config value is upper-cased to match the enum, so "oldest_date" becomes OLDEST_DATE.
        // A missing key (null.toUpperCase) or an unknown name throws, and both fall back to
        // OLDEST_DATE.
        try {
            sortType = AuctionSortType.valueOf(ConfigUtils.getConfig().getString("settings.order").toUpperCase());
        } catch (Exception ex) {
            sortType = AuctionSortType.OLDEST_DATE;
        }

        this.menuHandler = new EntryRegistry(new InventoryManager(plugin).getSettings()
                .on(MessageKeys.CACHE_KEY, ctx -> {
                    GuiPlayer gPlayer = (GuiPlayer) this.getAuctionPlayer(ctx.getPlayer().getUniqueId()).getGUIPlayer();
                    InventoryMenu inventoryMenu = ctx.getMenu();
                    ActionEntry previousEntry = inventoryMenu.getEntry();
                    return  (previousEntry instanceof PlayerAuctionsMenu ? gPlayer.getCategory() : previousEntry) + ":" + this.getAuctionSortType();
                })
                .on(MessageKeys.AFTER_OPEN, ctx -> {
                    // Records the opened entry as the player's current menu, which the CLOSE
                    // handler later compares against to detect navigation.
                    GuiPlayer guiPlayer = (GuiPlayer) this.getAuctionPlayer(ctx.getPlayer().getUniqueId()).getGUIPlayer();
                    guiPlayer.setCurrentMenu(ctx.getMenu().getEntry());
                    InventoryMenu inventoryMenu = ctx.getMenu();
                    AuctionUtils.debug("Menu opened after " + inventoryMenu.getName() + " with contents " +
                            Arrays.toString(inventoryMenu.getInventory().getContents()), LogLevel.MAJOR);
                }).on(MessageKeys.BEFORE_OPEN, ctx -> {
                    InventoryMenu inventoryMenu = ctx.getMenu();
                    AuctionUtils.debug("Menu opened before " + inventoryMenu.getName() + " with contents " +
                            Arrays.toString(inventoryMenu.getInventory().getContents()), LogLevel.MAJOR);
                }).on(MessageKeys.DEBUG, message -> {
                    AuctionUtils.debug(message);
                }).on(MessageKeys.CLOSE, ctx -> {
                    Player player = ctx.getPlayer();
                    GuiPlayer guiPlayer = (GuiPlayer) this.getAuctionPlayer(ctx.getPlayer().getUniqueId()).getGUIPlayer();
                    // Leaving the auction list drops the amount the player had been entering
                    // there.
                    if(guiPlayer.getCurrentMenu() instanceof PlayerAuctionsMenu)
                        guiPlayer.setAmount(null);

                    // A present "generic" value marks a close that keeps the player's session;
                    // only the inventory is refreshed.
                    boolean generic = MessageKeys.CLOSE.getValue("generic") != null;
                    // Previous-menu tracking only applies to inventories the menu manager owns and
                    // that carry a menu.
                    if(this.getMenuHandler().getManager().isManaged(((InventoryCloseEvent)ctx.getEvent()).getInventory()) && ctx.getMenu() != null) {
                        ActionEntry lastM = ctx.getMenu().getEntry();

                        // Runs two ticks later so the next menu's AFTER_OPEN can set a new current
                        // menu first. Closing A clears current at once; if B opens, current
                        // becomes B and A != B, so A is stored as previous. A closed menu with no
                        // entry clears previous instead.
                        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
                            if(lastM == null) {
                                guiPlayer.setPreviousMenu(null);
                                return;
                            }
                            if(!lastM.equals(guiPlayer.getCurrentMenu())) {
                                guiPlayer.setPreviousMenu(lastM);
                            }
                        }, 2);
                        guiPlayer.setCurrentMenu((ActionEntry) null);
                    }

                    // The refresh is delayed by the same two ticks so it runs after any menu
                    // switch caused by this close.
                    if(generic) {
                        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> ConfigUtils2.updateInventory(player), 2);
                        return;
                    }

                    // A full close resets every per-session field, so the next opening starts with
                    // no search, sort, cached auctions or menu history, and the player is marked
                    // ready.
                    guiPlayer.setSearch(null);
                    guiPlayer.setSortType((AuctionSortType) null);
                    guiPlayer.setCurrentMenu((ActionEntry) null);
                    guiPlayer.setCachedAuctions((List) null);
                    guiPlayer.setPreviousMenu(null);
                    guiPlayer.setAmount(null);
                    guiPlayer.setReady(true);
                }).build());

        // Each menu is built from its own config section; PreviewMenu instead takes the menu
        // manager.
        this.menuHandler.register(new BiddingMenu(ConfigUtils.getBiddingConfig().getConfigurationSection("bidding")));
        this.menuHandler.register(new CategoryMenu(ConfigUtils.getCategoryConfig().getConfigurationSection("category")));
        this.menuHandler.register(new ConfirmMenu(ConfigUtils.getConfirmConfig().getConfigurationSection("confirm")));
        this.menuHandler.register(new ExpiredAuctionsMenu(ConfigUtils.getExpiredAuctionsConfig().getConfigurationSection("expiredauctions")));
        this.menuHandler.register(new MyAuctionsMenu(ConfigUtils.getMyAuctionsConfig().getConfigurationSection("myauctions")));
        this.menuHandler.register(new PlayerAuctionsMenu(ConfigUtils.getAuctionsConfig().getConfigurationSection("pauction")));
        this.menuHandler.register(new PreviewMenu(this.menuHandler.getManager()));
        this.menuHandler.register(new RecentMenu(ConfigUtils.getRecentConfig().getConfigurationSection("recent")));
        this.menuHandler.register(new StartAuctionMenu(ConfigUtils.getStartAuctionConfig().getConfigurationSection("startauction")));

        // Message handlers for the command framework's error and help cases. The manager is built
        // and registered at the end of the chain.
        this.commandManager = new CommandManager(plugin, PlayerAuctions.class).getPlaceholders()
                .on(CommandHandlers.NO_PERMISSION, ctx -> {
                    // Reads the denial reason and the required permissions; permissions arrive as
                    // one ", "-separated string.
                    String reason = CommandHandlers.NO_PERMISSION.getValue("reason");
                    String perm = CommandHandlers.NO_PERMISSION.getValue("permissions");
                    String perms = null;

                    UUID uuid = ctx.getSender() instanceof Player ? ((Player)ctx.getSender()).getUniqueId() : null;

                    // The first permission that has its own language entry wins. For "x, y",
                    // lang.no-permission.x is tried, then lang.no-permission.y, and the generic
                    // no-permission message is used if neither exists.
                    for(String permission : perm == null ? new String[0] : perm.split(", ")) {
                        perms = ConfigUtils.getLang(uuid).getString("lang.no-permission." + permission);
                        if(perms != null) break;
                    }
                    // Null placeholders are replaced by empty strings, so a message never shows
                    // the literal "null".
                    AuctionUtils.sendMessage(ctx.getSender(),
                            (perms == null ? ConfigUtils.getMessage(ConfigUtils.getLang(uuid), "lang.errors.no-permission") : perms)
                    .replace("%permission%", perm == null ? "" : perm).replace("%reason%", reason == null ? "" : reason));
                }).on(CommandHandlers.HELP, ctx -> {
                    // Players and console get different help lists, with %cmd% replaced by the
                    // label actually typed, so aliases show correctly.
                    for(String message : ConfigUtils.getLang(ctx.getSender() instanceof Player ? ((Player)ctx.getSender()).getUniqueId() : null)
                            .getStringList("lang." + (ctx.getSender() instanceof Player ? "help-player" : "help-console"))) {
                        AuctionUtils.sendMessage(ctx.getSender(), message.replace("%cmd%", ctx.getLabel()));
                    }
                }).on(CommandHandlers.SYNTAX, ctx -> {
            // Shows the subcommand's syntax when one was matched, otherwise the root command's. A
            // built-in default text is used if the language file lacks the key.
            boolean sub = ctx.getSubCommand() != null;
            UUID uuid = ctx.getSender() instanceof Player ? ((Player)ctx.getSender()).getUniqueId() : null;
            AuctionUtils.sendMessage(ctx.getSender(), ConfigUtils.getLang(uuid)
                    .getString("lang.errors.command-syntax", "%prefix% &cIncorrect syntax, use:\n%syntax%")
                    .replace("%syntax%", sub ? ctx.getSubCommand().getSyntax(ctx) : ctx.getCommand().getSyntax(ctx)));
        }).on(CommandHandlers.PLAYER_ONLY, ctx -> {
            // Uses the default language rather than looking up a per-sender language.
            AuctionUtils.sendMessage(ctx.getSender(), ConfigUtils.getMessage(ConfigUtils.getDefaultLang(), "lang.errors.player-only"));
        }).on(CommandHandlers.CONSOLE_ONLY, ctx -> {
            UUID uuid = ctx.getSender() instanceof Player ? ((Player)ctx.getSender()).getUniqueId() : null;
            AuctionUtils.sendMessage(ctx.getSender(), ConfigUtils.getMessage(ConfigUtils.getLang(uuid), "lang.errors.console-only"));
        }).build().register();
    }

    /**
     * Loads categories, opens MySQL or prepares the SQLite file, ensures data.json exists, then
     * creates the three tables and retrofits their columns. Any exception after the
     * category-section check is printed, and setup stops at that point.
     */
    @Override
    public void setupTables() {
        File file = new File(this.plugin.getDataFolder() + File.separator + "data");
        ConfigurationSection category = ConfigUtils.getCategoryConfig().getConfigurationSection("category.category-items");
        // Thrown outside the try block, so unlike other failures it reaches the caller instead of
        // being printed.
        if (category == null) {
            throw new NullPointerException("The plugin is not configured correctly, please check the category-items section in the category.yml file.");
        }

        try {
            // Load the categories from the config
            category.getKeys(false).forEach(key -> this.categories.add(new AuctionCategory(key)));

            if (ConfigUtils.getConfig().getBoolean("settings.database.mysql.enabled")) {
                this.database = new MySQLDatabase(this.plugin, this);
            } else {
                AuctionUtils.log("SQLite database is enabling...");
                File data = new File(file, "database.db");
                if (!data.exists()) {
                    data.getParentFile().mkdirs();
                    data.createNewFile();
                }

                mysqlMode.set(false);
                this.setupSqlite();
            }
            File dataFile = new File(file, "data.json");
            if (!dataFile.exists()) {
                dataFile.getParentFile().mkdirs();
                dataFile.createNewFile();
            }

            Connection connection = this.getConnection();
            // MySQL spells the keyword AUTO_INCREMENT and SQLite spells it AUTOINCREMENT; the
            // suffix is spliced in between "AUTO" and "INCREMENT".
            String autoIncr = mysqlMode.get() ? "_" : "";
            // The players table definition also takes extra column definitions from the inherited
            // columns map for that table name.
            for (String sql : new String[] {
                    "playerauctions_auctions(id INTEGER PRIMARY KEY AUTO" + autoIncr + "INCREMENT, uuid LONGTEXT, price LONGTEXT, " +
                            "currency LONGTEXT, expire LONG, expired BOOLEAN, item BLOB, bidding BOOLEAN, bidder LONGTEXT, " +
                            "date LONG, random_sort LONG)",
                    this.getPlayersTable() + "(uuid VARCHAR(191), name LONGTEXT, made_offline LONGTEXT, messages LONGTEXT, " +
                            "logs LONGTEXT, static_auctions LONG, " + columns.get(this.getPlayersTable()) + ", PRIMARY KEY(uuid))",
                    "playerauctions_recents(id INTEGER PRIMARY KEY AUTO" + autoIncr + "INCREMENT, auctionID LONG, uuid LONGTEXT, " +
                            "target LONGTEXT, price DOUBLE, currency LONGTEXT, item BLOB, recent LONGTEXT, date LONG)"}) {
                try (PreparedStatement createStatement = connection.prepareStatement("CREATE TABLE IF NOT EXISTS " + sql)) {
                    createStatement.execute();
                }
                // Add every column again so tables from older versions get the missing ones
                String[] spl = sql.split("s\\(");
                // Splitting on "s(" cuts the table name off its last letter.
                // "playerauctions_auctions(id ..." gives spl[0] = "playerauctions_auction", which
                // is why the ALTER statement appends "s" again. Every table name therefore has to
                // end in "s". The column list is then split on commas.
                String[] names = spl[1].split(",");
                for(int i = 0; i < names.length; i++) {
                    String name = names[i].trim();
                    // This skips both the inline "id INTEGER PRIMARY KEY AUTO..." columns and the
                    // players table's trailing "PRIMARY KEY(uuid))".
                    if(name.contains("PRIMARY KEY")) continue;
                    // The last column carries the table's closing parenthesis, which is stripped.
                    // "random_sort LONG)" becomes "random_sort LONG". An ALTER for a column that
                    // already exists fails and is ignored.
                    try (PreparedStatement alterStatement = connection.prepareStatement("ALTER TABLE " + spl[0] + "s ADD COLUMN " +
                                (name.endsWith(")") && i + 1 == names.length ? name.substring(0, name.length() - 1) : name))) {
                        alterStatement.execute();
                    } catch (Exception ignored2) {}
                }
            }
            // These MODIFY statements widen column types on MySQL; SQLite has no ALTER TABLE
            // MODIFY, so there they fail and are ignored.
            try (PreparedStatement modifyStatement = connection.prepareStatement("ALTER TABLE playerauctions_players MODIFY made_offline LONGTEXT")) {
                modifyStatement.execute();
            } catch (Exception ignored2) {}
            try (PreparedStatement modifyStatement = connection.prepareStatement("ALTER TABLE playerauctions_auctions MODIFY item LONGBLOB")) {
                modifyStatement.execute();
            } catch (Exception ignored2) {}
            try (PreparedStatement modifyStatement = connection.prepareStatement("ALTER TABLE playerauctions_recents MODIFY item LONGBLOB")) {
                modifyStatement.execute();
            } catch (Exception ignored2) {}
            // Everything below applies only to MySQL, including the server columns and the close
            // timer.
            if (!mysqlMode.get()) {
                return;
            }

            try (PreparedStatement serverStatement = connection.prepareStatement("ALTER TABLE playerauctions_auctions ADD COLUMN server LONGTEXT")) {
                serverStatement.execute();
            } catch (Exception ignored2) { }

            try (PreparedStatement serverStatement = connection.prepareStatement("ALTER TABLE playerauctions_recents ADD COLUMN server LONGTEXT")) {
                serverStatement.execute();
            } catch (Exception ignored2) { }

            // When enabled, the closed flag is raised every 18000 scheduler units. The timer
            // cancels itself once running is null.
            if(ConfigUtils.getConfig().getBoolean("settings.database.mysql.close")) {
                try {
                    // Periodically flag the connection as closed
                    SchedulerUtils.runTimer(this.plugin, task -> {
                        if(running.get() == null) {
                            task.cancel();
                            return;
                        }
                        closed.set(true);
                    }, 18000, 18000);
                } catch (Exception ignored) { }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    @Override
    public String getPlayersTable() {
        return "playerauctions_players";
    }

    /**
     * Publishes this manager as the API instance right away, then loads auctions, starts the
     * random-sort timer and notifies waiting API listeners on one async task.
     */
    @Override
    public void onLoad() {
        PlayerAuctionsAPI.instance = this;

        Bukkit.getScheduler().runTaskAsynchronously(this.plugin, () -> {
            try {

                AuctionUtils.log("Loading auction items...");
                try (PreparedStatement loadStatement = this.getConnection().prepareStatement("SELECT id, uuid, currency FROM playerauctions_auctions");
                     ResultSet set = loadStatement.executeQuery()) {

                while (set.next()) {
                    // Each row is rebuilt from its id and owner UUID; the selected currency column
                    // is read only for the debug message below.
                    DatabaseAuction auction = new DatabaseAuction(set.getLong("id"), UUID.fromString(set.getString("uuid")));
                    // Rows with an invalid price, item or currency are skipped without being
                    // deleted, so they remain in the table but never reach the in-memory list.
                    if (auction.getPrice() == -1) {
                        AuctionUtils.debug("The price of the auction " + auction.getID() + " is currently not valid!");
                        continue;
                    }
                    if (auction.getItem() == null || auction.getItem().getAmount() < 1 ||
                            auction.getItem().getType() == Material.AIR || auction.getSerializableProduct().getProduct().get() == null) {
                        AuctionUtils.debug("The item of the auction " + auction.getID() + " is currently not valid! (" + auction.getItem() + ")");
                        continue;
                    }
                    if (auction.getCurrency() == null) {
                        AuctionUtils.debug("The currency of the auction " + auction.getID() + " is currently not valid! (" + set.getString("currency") + ")");
                        continue;
                    }
                    AuctionUtils.debug("Currently loading auction: " + auction.getID());
                    AuctionUtils.debug("auction item: " + auction.getItem());
                    auction.getAuctionPlayer();
                    this.auctions.add(auction);
                }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
            this.startRandomSortTimer();

            // Notify the registered API listeners
            apis.forEach(api -> {
                try {
                    api.accept(this);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            });

            // Set only after the listeners have run; the listener list is then cleared, but only
            // when it was non-empty.
            initialized = true;
            if (apis.size() == 0) {
                return;
            }
            AuctionUtils.log(apis.size() + " plugins have just listened for the " + this.plugin.getName() + " API");
            apis.clear();
        });
    }

    /**
     * Every 1200-unit run takes 60000 ms (one minute) off each auction's remaining time. Auctions
     * with expire time -1, and owners with the pa.admin.expire permission, are skipped.
     */
    public void startExpireTimer() {
        SchedulerUtils.runTimer(this.plugin, task -> {
            if(running.get() == null) {
                task.cancel();
                return;
            }
            this.getPlayerAuctions().forEach(auction -> {
                if(!this.plugin.isEnabled()) return;
                long expireTime = auction.getExpireTime();
                if (expireTime == -1) return;
                try {
                    // Checks the permission by player name with a null world; any Throwable, such
                    // as a missing permission hook, is ignored and the countdown continues.
                    if (EconomyHook.permission.playerHas((String) null, auction.getAuctionPlayer().getName(), "pa.admin.expire")) {
                        AuctionUtils.debug("Auction expire has stopped for " + auction.getID() + " due to player having a bypass permission.");
                        return;
                    }
                } catch (Throwable ignored) { }
                // For example, 90000 becomes 30000 and is stored. On the next run 30000 becomes
                // -30000, which is at or below zero, so the expiry branch runs.
                long newExpireTime = expireTime - 60000;

                // Expiry settings and the running flag are checked again when this task actually
                // executes, not when it is built.
                Runnable updateTask = () -> {
                    if(!ConfigUtils.isExpiryEnabled() || running.get() == null) return;
                    if (newExpireTime <= 0) {
                        AuctionUtils.debug("Auction timer has been expired.");
                        // Once time has run out, auctions that report hasExpired are purged. The
                        // others have their expire time set to null instead of being removed.
                        if(auction.hasExpired()) {
                            auction.removeAuction(PlayerAuctionRemoveEvent.Cause.PURGED, null);
                            return;
                        }
                        auction.setExpireTime(null, null, true);
                        return;
                    }
                    AuctionUtils.debug("Updating time to " + newExpireTime + " for " + auction.getID());
                    auction.setExpireTime(newExpireTime, null, true);
                };

                ExpireTimerTask runnable = new ExpireTimerTask(this, updateTask, auction);
                // The update is handed to ExpireTimerTask together with the auction's current
                // bidder rather than being run directly.
                runnable.accept(auction.getBidder());
            });
        }, 1200, 1200);
    }

    /**
     * Reads settings.order-random-time in seconds, where -1 disables the timer. Each timer run
     * reshuffles the random_sort values of unexpired auctions at most once per that interval,
     * using data.json to remember the last shuffle.
     */
    public void startRandomSortTimer() {
        File file = new File(this.plugin.getDataFolder() + File.separator + "data", "data.json");
        AuctionManager current = this;
        long sortTime = ConfigUtils.getConfig().getInt("settings.order-random-time", -1);
        if (sortTime == -1) return;
        SchedulerUtils.runTimer(this.plugin, task -> {
            try {
                if(!getInstance2().equals(current)) {
                    task.cancel();
                    AuctionUtils.debug("Randomly sort timer has been stopped.");
                    return;
                }
                JsonObject object = new JsonObject();
                long lastSort = 0;
                // A missing, empty or unparsable file, or one without the key, leaves lastSort at
                // 0. The shuffle then runs at once, for example on first start.
                try (FileReader reader = new FileReader(file)) {
                    object = new JsonParser().parse(reader).getAsJsonObject();
                    lastSort = object.get("randomlySortTime").getAsLong();
                } catch (Exception ignored) { }
                long curTime = System.currentTimeMillis();
                // With sortTime 600, a shuffle done 300000 ms ago is skipped because 300000 <
                // 600000.
                if (curTime - lastSort < sortTime * 1000L) {
                    return;
                }
                // The timestamp is written before the database update, so a failed update still
                // waits a full interval before the next attempt.
                FileWriter writer = new FileWriter(file);
                object.addProperty("randomlySortTime", curTime);
                writer.write(object.toString());
                writer.close();

                List<Auction> auctions = this.getPlayerAuctions().stream().filter(auction -> !auction.hasExpired())
                        .collect(Collectors.toList());

                Random random = new Random();
                Connection connection = this.getConnection();
                try (final PreparedStatement statement =
                        connection.prepareStatement("UPDATE playerauctions_auctions SET random_sort = ? WHERE id = ?")) {

                List<Integer> list = new ArrayList<>();
                for (Auction auction : auctions) {
                    int random2;
                    // Draws from 0..n for n auctions until an unused value appears, so every
                    // auction gets a distinct value. With 3 auctions the values come from 0–3, for
                    // example 2, 0, 3, leaving one value unused. Termination follows from n+1
                    // choices for n draws.
                    do {
                        random2 = random.nextInt(auctions.size() + 1);
                    } while(list.contains(random2));
                    list.add(random2);
                    statement.setInt(1, random2);
                    statement.setLong(2, auction.getID());
                    statement.addBatch();
                }
                list.clear();
                // Auto-commit is switched off around the batch so all new sort values are
                // committed together, and it is restored afterwards.
                connection.setAutoCommit(false);

                statement.executeBatch();
                connection.commit();
                connection.setAutoCommit(true);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }, 0, 36000);
    }

    public MySQLDatabase getDatabase() {
        return this.database;
    }

    public EntryRegistry getMenuHandler() {
        return this.menuHandler;
    }

    /**
     * @return the expansion handler
     */
    @Override
    public ExpansionRegistry getExpansionRegistry() {
        return this.expansionRegistry;
    }

    /**
     * @return the command handler
     */
    @Override
    public CommandRegistry getCommandRegistry() {
        // Finds the registered command whose name matches the main command name and casts it;
        // returns null when none matches or the constructor returned early.
        return (CommandRegistry) this.commandManager.getCommands().stream().filter(e -> e.getName().equals(MainCommand.getMainCommandName()))
                .findFirst().orElse(null);
    }

    public CommandManager getCommandManager() {
        return this.commandManager;
    }

    /**
     * @return the config setting for the order option
     */
    @Override
    public AuctionSortType getAuctionSortType() {
        return this.sortType;
    }

    /**
     * @return the current manager instance
     */
    public static AuctionManager getInstance2() {
        return instance;
    }

    /**
     * @return the plugin instance
     */
    public DatabaseManager getPlugin() {
        return this.plugin;
    }

    /**
     * @param price The price of the auction
     * @param amount The amount of the product
     * @param auctionPlayer The auction player
     * @param onComplete method on complete.
     */
    @Override
    public void createPlayerAuction(double price, Integer amount, APlayer auctionPlayer, AProduct<?> productConverter, boolean callEvent, Consumer<Auction> onComplete) {
        // The product provider comes from the product's serialized form, and the auction is
        // created straight from the product via createAuction. Currency is left null here.
        new AuctionCreator(price, amount, null, null, productConverter,
                productConverter.getSerializableProduct().getProductProvider(this), auctionPlayer)
                .createAuction(callEvent, onComplete);
    }

    /**
     * @param price The price of the auction
     * @param amount The amount of the product
     * @param currency The currency type
     * @param auctionPlayer The auction player
     * @param onComplete method on complete.
     */
    @Override
    public void createPlayerAuction(double price, Integer amount, ACurrency currency, APlayer auctionPlayer, AProduct<?> productConverter, boolean callEvent, Consumer<Auction> onComplete) {
        // Same as the overload above, but with an explicit currency.
        new AuctionCreator(price, amount, null, currency, productConverter,
                productConverter.getSerializableProduct().getProductProvider(this), auctionPlayer)
                .createAuction(callEvent, onComplete);
    }

    /**
     * @param price The price of the auction
     * @param amount The amount of the product
     * @param auctionPlayer The auction player
     * @param onComplete method on complete.
     */
    @Override
    public void createSafePlayerAuction(double price, Integer amount, APlayer auctionPlayer, AProductProvider<?> productConverter, boolean callEvent, Consumer<Auction> onComplete) {
        // Goes through sell with the owner's Player instead of createAuction, starting from a
        // product provider rather than a ready product.
        new AuctionCreator(price, amount, null, null, productConverter, auctionPlayer)
                .sell(auctionPlayer.getPlayer(), callEvent, onComplete);
    }

    /**
     * @param price The price of the auction
     * @param amount The amount of the product
     * @param currency The currency type
     * @param auctionPlayer The auction player
     * @param onComplete method on complete.
     */
    @Override
    public void createSafePlayerAuction(double price, Integer amount, ACurrency currency, APlayer auctionPlayer, AProductProvider<?> productConverter, boolean callEvent, Consumer<Auction> onComplete) {
        // Same as the sell path above, with an explicit currency passed on.
        new AuctionCreator(price, amount, null, currency, productConverter, auctionPlayer)
                .sell(auctionPlayer.getPlayer(), callEvent, onComplete);
    }

    /**
     * @return all the auction items that are stored
     */
    @Override
    public List<Auction> getPlayerAuctions() {
        return new ArrayList<>(this.auctions);
    }

    /**
     * @return the auction with the given ID, or null
     */
    @Override
    public Auction getPlayerAuction(long auctionID) {
        // Linear search over a copy of the list; returns null when no auction has the id.
        return this.getPlayerAuctions().stream().filter(auction -> auction.getID() == auctionID).findFirst().orElse(null);
    }

    /**
     * @return the categories from this plugin
     */
    @Override
    public List<ACategory> getAuctionCategories() {
        return new ArrayList<>(this.categories);
    }

    /**
     * @return the category from this plugin
     */
    @Override
    public ACategory getAuctionCategory(String category) {
        // Matches names ignoring case and returns the first hit, or null.
        return this.categories.stream().filter(auction -> auction.getName().equalsIgnoreCase(category)).findFirst().orElse(null);
    }

    /**
     * @param uuid the user's UUID
     * @return the auction player
     */
    @Override
    public APlayer getAuctionPlayer(UUID uuid) {
        // Returns null for a null UUID or once running is null. Otherwise it returns the cached
        // player, or creates, caches and returns a new one, so repeated calls share one object.
        if(uuid == null) return null;
        if(running.get() == null) return null;

        return new ArrayList<>(this.auctionPlayers)
                .stream().filter(auctionPlayer -> auctionPlayer.getUUID().equals(uuid)).findFirst().orElseGet(() -> {
                    AuctionPlayerImpl auctionPlayer = new AuctionPlayerImpl(uuid);
                    this.auctionPlayers.add(auctionPlayer);
                    return auctionPlayer;
                });
    }

    /**
     * Update an auction by the ID
     * @param id the auction id
     */
    @Override
    public Auction updateAuction(long id, UUID uuid) {
        // The stored auction is flagged as buying before anything else, even when uuid is null and
        // the method returns null right after.
        Auction auction = getPlayerAuction(id);

        if (auction instanceof DatabaseAuction) {
            ((DatabaseAuction) auction).buying = true;
        }
        if (uuid == null)
            return null;
        // Rebuilt from the database by id. If it no longer has an item, the old entry is removed;
        // otherwise it replaces the old entry at the same index so list order is kept. An id not
        // yet listed is added only when its item exists.
        Auction newAuction = new DatabaseAuction(id, uuid);
        if (auction != null) {
            if (newAuction.getItem() == null) {
                this.auctions.remove(auction);
                return null;
            }
            this.auctions.set(this.auctions.indexOf(auction), newAuction);
            return newAuction;
        }
        if (newAuction.getItem() == null)
            return null;

        this.auctions.add(newAuction);
        return newAuction;
    }

    @Override
    public APlayer updateAuctionPlayer(UUID uuid) {
        // Only players already cached are replaced by a freshly built object; an unknown UUID
        // returns null and is not added to the list.
        APlayer auctionPlayer = this.getAuctionPlayers().stream().filter(stream -> stream.getUUID().equals(uuid))
                .findFirst().orElse(null);
        if (auctionPlayer == null)
            return null;

        this.auctionPlayers.remove(auctionPlayer);
        AuctionPlayerImpl auctionPlayer2 = new AuctionPlayerImpl(uuid);
        this.auctionPlayers.add(auctionPlayer2);
        return auctionPlayer2;
    }

    /**
     *
     * @return the auction players that are listed in this plugin
     */
    @Override
    public List<APlayer> getAuctionPlayers() {
        // A copy, so changes by callers do not touch the cached list.
        return new ArrayList<>(this.auctionPlayers);
    }

    /**
     * Send a message to someone
     * @param player the player
     * @param message the message
     */
    @Override
    public void sendMessage(CommandSender player, String message) {
        AuctionUtils.sendMessage(player, message);
    }

    /**
     * Create an item from a configuration section
     * @param section the configuration section
     * @return the created ItemStack
     */
    @Override
    public ItemStack createConfigItem(ConfigurationSection section, boolean multiple) {
        return ConfigUtils2.createItem(section, multiple);
    }

}
