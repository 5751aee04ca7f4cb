/*
 * The class is the running core of the auction system: it holds the in-memory auctions, players
 * and categories, opens the SQLite or MySQL store, and serves the public API from that state. The
 * constructor wires GUI event handlers, registers the menus and builds the command router with its
 * error and help handlers. setup() then fills the categories, opens the connection and creates the
 * tables. load() reads every stored auction into memory on an async task, checks each row, and
 * only then calls queued API listeners and sets loaded. The timers and the static instance let an
 * old core stop its own work once a newer core replaces it.
 */
package com.obsavex.playerauctions.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obsavex.playerauctions.BasePlugin;
import com.obsavex.playerauctions.api.PlayerAuctionsAPI;
import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.AuctionSortType;
import com.obsavex.playerauctions.api.auction.command.CommandRegistry;
import com.obsavex.playerauctions.api.auction.product.AProduct;
import com.obsavex.playerauctions.api.auction.recent.ARecent;
import com.obsavex.playerauctions.api.events.auction.PlayerAuctionRemoveEvent;
import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.expansion.AProductProvider;
import com.obsavex.playerauctions.api.expansion.ExpansionRegistry;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.api.utils.LogLevel;
import com.obsavex.playerauctions.auction.AuctionBuilder;
import com.obsavex.playerauctions.auction.AuctionImpl;
import com.obsavex.playerauctions.auction.ConfiguredCategory;
import com.obsavex.playerauctions.auction.RecentAuction;
import com.obsavex.playerauctions.framework.command.core.message.CommandType;
import com.obsavex.playerauctions.lib.command.CommandManager;
import com.obsavex.playerauctions.database.Database;
import com.obsavex.playerauctions.database.ExpansionLoader;
import com.obsavex.playerauctions.database.MySqlSetup;
import com.obsavex.playerauctions.command.CommandRegistryKeys;
import com.obsavex.playerauctions.gui.ClickState;
import com.obsavex.playerauctions.gui.PlayerData;
import com.obsavex.playerauctions.listeners.InventoryOpenListener;
import com.obsavex.playerauctions.expansion.PlaceholderExpansion;
import com.obsavex.playerauctions.expansions.VaultExpansion;
import com.obsavex.playerauctions.menu.GuiButton;
import com.obsavex.playerauctions.menu.InventoryTracker;
import com.obsavex.playerauctions.internal.menu.event.GuiEventType;
import com.obsavex.playerauctions.internal.menu.view.GuiMenu;
import com.obsavex.playerauctions.menu.gui.builder.GuiMenuView;
import com.obsavex.playerauctions.menu.gui.builder.GUIBuilder;
import com.obsavex.playerauctions.gui.auction.AuctionConfirmSettings;
import com.obsavex.playerauctions.gui.auction.BackpackMenu;
import com.obsavex.playerauctions.gui.auction.BiddingMenu;
import com.obsavex.playerauctions.gui.auction.CategoryModule;
import com.obsavex.playerauctions.gui.auction.ExpiredAuctionsMenu;
import com.obsavex.playerauctions.gui.auction.ExpiredGui;
import com.obsavex.playerauctions.gui.auction.MyAuctionsMenu;
import com.obsavex.playerauctions.gui.auction.PlayerAuctionsMenu;
import com.obsavex.playerauctions.gui.auction.PurchaseConfirmMenu;
import com.obsavex.playerauctions.gui.auction.RecentGui;
import com.obsavex.playerauctions.gui.auction.StartAuctionMenu;
import com.obsavex.playerauctions.placeholder.Placeholders;
import com.obsavex.playerauctions.utils.ItemStackUtils;
import com.obsavex.playerauctions.utils.ItemUtils;
import com.obsavex.playerauctions.utils.LangConfig;
import com.obsavex.playerauctions.utils.updater.UpdateChecker;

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
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.ItemStack;

public class AuctionPlugin extends PlayerAuctionsAPI implements Database {

    /**
     * Set by the constructor and read through getImplementation(); both timers compare it with
     * their own core and cancel themselves once a newer core has taken its place.
     */
    private static AuctionPlugin instance;

    private final BasePlugin plugin;

    /**
     * A synchronized list: single calls are atomic, but iteration is not, so readers copy it first
     * (getPlayerAuctions) and updateAuction locks it around indexOf and set.
     */
    public final List<Auction> auctions = Collections.synchronizedList(new ArrayList<>());
    /**
     * Becomes true only at the end of a successful load(), after all valid rows are in auctions; a
     * missing currency or a load error leaves it false.
     */
    public boolean loaded;

    /**
     * Filled lazily by getOrCreateAuctionPlayer and swapped by updateAuctionPlayer; the concurrent
     * map lets GUI events and async tasks reach it at the same time.
     */
    private final Map<UUID, APlayer> auctionPlayers;
    /**
     * Filled in setup() with one entry per key under category.category-items, and emptied by
     * disconnect().
     */
    private final List<ACategory> categories = Collections.synchronizedList(new ArrayList<>());
    private final CommandManager commandManager;
    private final GuiHandler guiHandler;
    /**
     * Read once in the constructor and also used in the GUI cache key, so a changed sort order
     * gives cached menus a new key.
     */
    private AuctionSortType sortType;
    /**
     * Both flags are read once at construction and used only by isInWorld.
     */
    private final boolean separateWorlds;
    private final boolean separateGroupWorlds;
    private MySqlSetup database;
    /**
     * Each entry is a table name followed by its column list, ready to be passed to createTable;
     * it stays null until setup() builds it.
     */
    public String[] tableStatements = null;

    public AuctionPlugin(BasePlugin plugin) {
        this.plugin = plugin;
        // Set to true only at the end of load(), after the API listeners have run.
        this.initialized = false;
        instance = this;
        this.auctionPlayers = new ConcurrentHashMap<>();
        tablePrefix.set(LangConfig.getConfig().getString("settings.database.table-prefix", "playerauctions_"));
        new AuctionInitializer(plugin, this);

        try {
            // A missing settings.order makes getString return null and toUpperCase throw, and an
            // unknown name makes valueOf throw; both end in the OLDEST_DATE fallback.
            this.sortType = AuctionSortType.valueOf(LangConfig.getConfig().getString("settings.order").toUpperCase());
        } catch (Exception e) {
            this.sortType = AuctionSortType.OLDEST_DATE;
        }

        Bukkit.getPluginManager().registerEvents(new InventoryOpenListener(plugin, this), plugin);
        // The cache key pairs the menu, or the player's category for the main auction menu, with
        // the sort type. For example, a category whose string form is Tools under OLDEST_DATE
        // gives "Tools:OLDEST_DATE".
        this.guiHandler = new GuiHandler(new InventoryTracker(plugin).handlers().on(GuiEventType.CACHE_KEY, (event) -> {
            ClickState state = (ClickState) getAuctionPlayer(event.getPlayer().getUniqueId()).getGUIPlayer();
            GuiMenu menu = event.getView().getMenu();
            return (menu instanceof PlayerAuctionsMenu ? state.getCategory() + "" : menu) + ":" + this.getAuctionSortType();
        }).on(GuiEventType.BUTTON_CLICK, (event) -> {
            // On a button click the event data is an entry pairing the button item with the Bukkit
            // click event; the click type comes from its value.
            Player player = event.getPlayer();
            GuiButton gui = (GuiButton) event.getView().getMenu();
            Map.Entry<?, ?> entry = event.getData();
            GUIBuilder.ButtonItem item = (GUIBuilder.ButtonItem) entry.getKey();
            Function<ItemStack, ItemStack> optionalProcess = null;
            // When the item carries a Function in its data, it reshapes the clicked item before it
            // is handed out; otherwise the clone is given as it is.
            if (item.data instanceof Function) {
                try {
                    optionalProcess = (Function<ItemStack, ItemStack>) item.data;
                } catch (Exception e) {}
            }
            // The lambda below can capture only an effectively final variable, hence this copy.
            final Function<ItemStack, ItemStack> processItem = optionalProcess;
            // handleClick works on the menu's "icon" entries, and its callback gives the clone, or
            // the processed clone, to the clicking player's auction profile.
            gui.handleClick(gui.getSection(), "icon", ((InventoryClickEvent) entry.getValue()).getClick(), (clone) -> ItemUtils.giveItems(this.getAuctionPlayer(player.getUniqueId()), processItem == null ? clone : processItem.apply(clone), null));
            return true;
        }).on(GuiEventType.OPEN_AFTER, (event) -> {
            ((ClickState) this.getAuctionPlayer(event.getPlayer().getUniqueId()).getGUIPlayer()).setCurrentMenu(event.getView().getMenu());
            GuiMenuView view = event.getView();
            // Remembering the opened menu as current here is what lets the close handler below
            // tell a reopen from a real close.
            if (LangConfig.debug != null) ItemUtils.logDebug("Menu opened after " + view.getName() + " with contents " + Arrays.toString(view.getInventory().getContents()), LogLevel.MAJOR);
        }).on(GuiEventType.OPEN_BEFORE, (event) -> {
            // Contents are logged before and after opening only while debug is set, since printing
            // a whole inventory on every open would be costly.
            GuiMenuView view = event.getView();
            if (LangConfig.debug != null) ItemUtils.logDebug("Menu opened before " + view.getName() + " with contents " + Arrays.toString(view.getInventory().getContents()), LogLevel.MAJOR);
        }).on(GuiEventType.DEBUG, ItemUtils::logMinor).on(GuiEventType.CLOSE, (event) -> {
            Player player = event.getPlayer();
            ClickState state = (ClickState) getOrCreateAuctionPlayer(event.getPlayer().getUniqueId(), true).getGUIPlayer();
            // A CLOSE event with a "generic" value keeps the GUI state and only clears NBT items
            // two ticks later; any other close resets the state below.
            int size = GuiEventType.CLOSE.getValue("generic") != null ? 1 : 0;
            // For a tracked inventory, current is cleared at once, and the check runs two ticks
            // later. If OPEN_AFTER has by then set the same menu as current again, previous is
            // kept; otherwise the closed menu becomes previous, and a null menu clears it.
            if (this.getGuiHandler().getTracker().isTracked(((InventoryCloseEvent) event.getData()).getInventory()) && event.getView() != null) {
                GuiMenu menu = event.getView().getMenu();
                this.plugin.getPluginScheduler().runTaskLaterAsync((task) -> {
                    if (menu == null) {
                        state.setPreviousMenu(null);
                        return;
                    }

                    if (menu.equals(state.getCurrentMenu())) return;

                    state.setPreviousMenu(menu);
                } ,2L);
                state.setCurrentMenu(null);
            }
            if (size != 0) {
                this.plugin.getPluginScheduler().runTaskLaterAsync((task) -> ItemStackUtils.removeNbtItems(player), 2L);
                return;
            }
            // The full reset wipes every piece of per-session GUI state. The delayed task above
            // runs after it, so it can still set previousMenu again.
            state.setReturnMenu(null, null);
            state.setSearch(null);
            state.setSort(null, null);
            state.setCurrentMenu(null);
            state.setSearchResults(null);
            state.setPreviousMenu(null);
            state.setPlayerAuction(null);
            state.setAmount(null);
            state.setBuilder(null);
            state.setCallback(null);
        }).build());

        // Each menu is built from its own named section of its config file; ExpiredGui alone takes
        // the tracker instead of a section.
        this.guiHandler.register(new BackpackMenu(LangConfig.getBackpack().getConfigurationSection("backpack")));
        this.guiHandler.register(new BiddingMenu(LangConfig.getBidding().getConfigurationSection("bidding")));
        this.guiHandler.register(new CategoryModule(LangConfig.getCategory().getConfigurationSection("category")));
        this.guiHandler.register(new PurchaseConfirmMenu(LangConfig.getPurchaseConfirm().getConfigurationSection("purchase-confirm")));
        this.guiHandler.register(new AuctionConfirmSettings(LangConfig.getAuctionConfirm().getConfigurationSection("auction-confirm")));
        this.guiHandler.register(new ExpiredAuctionsMenu(LangConfig.getExpiredAuctions().getConfigurationSection("expiredauctions")));
        this.guiHandler.register(new MyAuctionsMenu(LangConfig.getMyAuctions().getConfigurationSection("myauctions")));
        this.guiHandler.register(new PlayerAuctionsMenu(LangConfig.getPauction().getConfigurationSection("pauction")));
        this.guiHandler.register(new ExpiredGui(this.guiHandler.getTracker()));
        this.guiHandler.register(new RecentGui(LangConfig.getRecent().getConfigurationSection("recent")));
        this.guiHandler.register(new StartAuctionMenu(LangConfig.getStartAuction().getConfigurationSection("startauction")));

        this.commandManager = new CommandManager(plugin, plugin.getClass()).getRouter()
                .on(CommandType.NO_PERMISSION, (context) -> {
                    // The router stores the failing reason and the required permissions as values
                    // on the event type, and the handler reads them back here.
                    String tag = CommandType.NO_PERMISSION.getValue("reason");
                    String permission =  CommandType.NO_PERMISSION.getValue("permissions");
                    String translation = null;
                    CommandSender sender = context.getSender();
                    // Permissions are split on ", ", and the first one that has a translation
                    // under lang.no-permission wins. Bukkit paths split on dots, so a permission
                    // such as pa.sell is looked up as nested keys. If none matches, the generic
                    // no-permission message is used.
                    for (String permsT : permission == null ? new String[0] : permission.split(", ")) {
                        translation = LangConfig.getLang(sender).getString("lang.no-permission." + permsT);
                        if (translation != null) break;
                    }
                    ItemUtils.sendFormattedMessage(sender, translation != null ? translation : LangConfig.getMessage(LangConfig.getLang(sender), "lang.errors.no-permission"), new Placeholders()
                                .addPlaceholder("%permission%", permission != null ? permission : "")
                                .addPlaceholder("%reason%", tag != null ? tag : ""));
                })
                .on(CommandType.HELP, (context) -> {
                    // Players and the console get separate help lists, and %cmd% is the label that
                    // was typed, so aliases show up as used.
                    CommandSender sender = context.getSender();
                    for (String s : LangConfig.getLang(sender).getStringList("lang." + (context.getSender() instanceof Player ? "help-player" : "help-console"))) {
                        ItemUtils.sendFormattedMessage(sender, s, new Placeholders().addPlaceholder("%cmd%", context.getLabel()));
                    }
                }).on(CommandType.SYNTAX, (context) -> {
                    // A failing subcommand shows its own syntax; otherwise the syntax of the root
                    // command is shown.
                    int translationPresent = context.getSubCommand() != null ? 1 : 0;
                    CommandSender sender = context.getSender();
                    ItemUtils.sendFormattedMessage(sender, LangConfig.getLang(sender).getString("lang.errors.command-syntax", "%prefix% &cIncorrect syntax, use:\n%syntax%")
                            , new Placeholders().addPlaceholder("%syntax%", translationPresent != 0 ? context.getSubCommand().getSyntax(context) : context.getCommand().getSyntax(context)));
                }).on(CommandType.PLAYER_ONLY, (context) -> {
                    CommandSender sender = context.getSender();
                    ItemUtils.sendMessage(sender, LangConfig.getMessage(LangConfig.getLang(sender), "lang.errors.player-only"));
                }).on(CommandType.CONSOLE_ONLY, (context) -> {
                    CommandSender sender = context.getSender();
                    ItemUtils.sendMessage(sender, LangConfig.getMessage(LangConfig.getLang(sender), "lang.errors.console-only"));
                }).on(CommandType.ARGS_PARSE, (context) -> {
                    // Placeholders are filled into each argument in place, and only when the
                    // sender is a player and a PlaceholderExpansion is registered; in every other
                    // case the context is returned unchanged.
                    if (!(context.getSender() instanceof Player)) return context;
                    String[] args = context.getArgs();
                    PlaceholderExpansion placeholderExpansion = BasePlugin.getInstance().getExpansionRegistry().getExpansion(PlaceholderExpansion.class);
                    if (placeholderExpansion == null) return context;
                    for (int i = 0; i < args.length; i++) {
                        args[i] = placeholderExpansion.setPlaceholders((Player) context.getSender(), args[i]);
                    }
                    context.setArgs(args);
                    return context;
                }).build().registerAll();
        // Read only here, so a change to either world setting takes effect only with a new core.
        this.separateWorlds = LangConfig.getConfig().getBoolean("settings.pauction-separate-worlds");
        this.separateGroupWorlds = LangConfig.getConfig().getBoolean("settings.pauction-separate-group-worlds");
    }

    @Override
    public void setup() {
        // Hands this core to the plugin before any storage work, so other parts can reach it
        // during setup.
        this.plugin.setPluginManager(this);
        File folder = new File(plugin.getDataFolder() + File.separator + "data");
        ConfigurationSection categorySection = LangConfig.getCategory().getConfigurationSection("category.category-items");
        // This check sits outside the try below, so a missing category section makes setup() throw
        // instead of only logging.
        if (categorySection == null) throw new NullPointerException("The plugin is not configured correctly, please check the category-items section in the category.yml file.");
        try {
            // Categories are added without clearing first; disconnect() is what empties the list
            // between runs.
            categorySection.getKeys(false).forEach(key -> this.categories.add(new ConfiguredCategory(key)));

            // With MySQL on, MySqlSetup owns the connection. Otherwise data/database.db is created
            // if needed, the MySQL flag is cleared, and a local connection is opened.
            if (LangConfig.getConfig().getBoolean("settings.database.mysql.enabled")) {
                this.database = new MySqlSetup(this.plugin, this);
            } else {
                ItemUtils.logInfo("SQLite database is enabling...");
                File databaseFile = new File(folder, "database.db");
                if (!databaseFile.exists()) {
                    databaseFile.getParentFile().mkdirs();
                    databaseFile.createNewFile();
                }
                mysqlEnabled.set(false);
                openConnection();
            }
            // data.json starts empty. The random sort timer reads it, and an empty file fails to
            // parse, which makes the first shuffle run at once.
            File file = new File(folder, "data.json");
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            // MySQL spells the key type AUTO_INCREMENT and SQLite AUTOINCREMENT, hence the
            // optional underscore. With the default prefix the first entry becomes
            // "playerauctions_auctions(id INTEGER PRIMARY KEY AUTO_INCREMENT, ...)". Extra player
            // columns from tableColumns go in before the primary key.
            this.tableStatements = new String[]{
                    getTablePrefix() + "auctions"
                    + "(id INTEGER PRIMARY KEY AUTO" + (mysqlEnabled.get() ? "_" : "") + "INCREMENT, uuid LONGTEXT, world LONGTEXT, price LONGTEXT, currency LONGTEXT, expire LONG, expired BOOLEAN, item LONGBLOB, bidding BOOLEAN, bidder LONGTEXT, date LONG, random_sort LONG)",
                    getPlayerTableName()
                    + "(uuid VARCHAR(191), name LONGTEXT, made_offline LONGTEXT, messages LONGTEXT, logs LONGTEXT, static_auctions LONG, last_known_limit LONG, blacklisted_players LONGTEXT, backpack LONGBLOB, "
                    + (tableColumns.containsKey(getPlayerTableName()) ? tableColumns.get(getPlayerTableName()) + ", " : "") + "PRIMARY KEY(uuid))",
                    getTablePrefix() + "recents"
                    + "(id INTEGER PRIMARY KEY AUTO" + (mysqlEnabled.get() ? "_" : "") + "INCREMENT, auctionID LONG, uuid LONGTEXT, world LONGTEXT, target LONGTEXT, price DOUBLE, currency LONGTEXT, item LONGBLOB, recent LONGTEXT, date LONG)"
            };
            Connection conn = this.getConnection();

            for (String statement : this.tableStatements) this.createTable(conn, statement);
            // SQLite stops here; the server columns and the reconnect timer apply only to MySQL.
            if (!mysqlEnabled.get()) return;
            // Adds a server column to both tables. Any failure, such as the column already being
            // there, is swallowed, so setup goes on.
            try (PreparedStatement alter = conn.prepareStatement("ALTER TABLE " + getTablePrefix() + "auctions ADD COLUMN server LONGTEXT")) {
                alter.execute();
            } catch (Exception ex) {
            }
            try (PreparedStatement alter = conn.prepareStatement("ALTER TABLE " + getTablePrefix() + "recents ADD COLUMN server LONGTEXT")) {
                alter.execute();
            } catch (Exception ex) {
            }
            // When connection closing is enabled, a reconnect is flagged every 18000 ticks, which
            // is fifteen minutes at 20 ticks per second; the timer cancels itself once the
            // connection is gone.
            if (!LangConfig.getConfig().getBoolean("settings.database.mysql.close")) return;
            try {
                this.plugin.getPluginScheduler().runTaskTimerAsync((task) -> {
                    if (connection.get() == null) {
                        task.cancel();
                        return;
                    }
                    reconnectPending.set(true);
                }, 18000L, 18000L);
            } catch (Exception e) {
                return;
            }

        } catch (Exception e) {
            // Errors are only printed and not rethrown, so load() can still run afterwards with
            // whatever connection state is left.
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty array until setup() has built the statements.
     */
    public String[] getTableNames() {
        // Empty until setup has built the statements.
        return this.tableStatements == null ? new String[0] : this.tableStatements;
    }

    @Override
    public String getPlayerTableName() {
        // With the default prefix this gives playerauctions_players.
        return getTablePrefix() + "players";
    }

    public void load() {
        // The API instance is published before loading starts, but loaded and initialized stay
        // false until the async task below finishes.
        PlayerAuctionsAPI.instance = this;
        plugin.getPluginScheduler().runTaskAsync((task) -> {
            // Currencies queued before this core existed are registered now, and the queue is
            // cleared so they are not registered twice.
            CurrencyQueue.pending.forEach(currency -> ExpansionLoader.registerCurrency.accept((ExpansionLoader) this.plugin.getExpansionRegistry(), currency)); // Register queued currency expansions.
            CurrencyQueue.pending.clear();
            // Without any currency expansion the plugin disables itself, and the task returns
            // before any auctions are read.
            if (!this.plugin.getExpansionRegistry().getExpansionStream(ACurrency.class).findFirst().isPresent()) {
                ItemUtils.logInfo("Cannot find a currency integration, disabling...");
                if (apis.size() != 0)
                    ItemUtils.logInfo("If you are a developer and trying to register a currency expansion. Please don't use the callback (PlayerAuctionsAPI#getInstance(Consumer<PlayerAuctionsAPI>)), please instead of PlayerAuctionsAPI#getInstance to register your currency on your plugin enable.");
                Bukkit.getServer().getPluginManager().disablePlugin(this.plugin);
                return;
            }

            try {
                ItemUtils.logInfo("Loading auction items...");
                Connection connection = this.getConnection();
                // Only id, uuid and currency are selected here; AuctionImpl is built from the id
                // and owner, and currency is read back only for the error message.
                PreparedStatement statement = connection.prepareStatement("SELECT id, uuid, currency FROM " + getTablePrefix() + "auctions");
                boolean removeOnError = LangConfig.getConfig().getBoolean("settings.delete-invalid-auctions");
                List<Auction> delete = new ArrayList<>();
                try {
                ResultSet result = statement.executeQuery();
                while (result.next()) {
                    // Rows that arrive after the connection has closed are skipped rather than
                    // read.
                    if (connection.isClosed()) continue;
                    // A malformed uuid throws here, and the outer catch then ends the whole load,
                    // leaving loaded false.
                    UUID uuid = UUID.fromString(result.getString("uuid"));
                    ItemUtils.logMinor("Currently loading auction: " + result.getLong("id"));
                    Auction auction = new AuctionImpl(result.getLong("id"), uuid);
                    // A price of -1, a null, empty or air item, and a missing currency each mark a
                    // row as invalid. Such a row is logged, kept out of memory, and deleted only
                    // when settings.delete-invalid-auctions is true.
                    if (auction.getPrice() == -1) {
                        ItemUtils.logInfo("The price of the auction " + auction.getID() + " is currently not valid!");
                        if (removeOnError) delete.add(auction);
                        continue;
                    }
                    ItemStack item = auction.getItem();
                    if (item == null || item.getAmount() < 1 || item.getType() == Material.AIR) {
                        ItemUtils.logInfo("The item of the auction " + auction.getID() + " is currently not valid! (" + item + ")");
                        if (removeOnError) delete.add(auction);
                        continue;
                    }
                    if (auction.getCurrency() == null) {
                        ItemUtils.logInfo("The currency of the auction " + auction.getID() + " is currently not valid! (" + result.getString("currency") + ")");
                        if (removeOnError) delete.add(auction);
                        continue;
                    }
                    ItemUtils.logMinor("auction item: " + item);
                    // Makes sure the seller's profile is cached before the auction becomes
                    // visible.
                    this.getAuctionPlayer(uuid);
                    this.auctions.add(auction);
                }
                } finally {
                    // Closing the statement also closes the result set it produced.
                    statement.close();
                }

                // Invalid auctions are removed only after the result set is closed, so the
                // deletions never run while the read is still open.
                if (!delete.isEmpty()) {
                    ItemUtils.logInfo("Removing " + delete.size() + " invalid auctions from the database...");
                    delete.forEach(auction -> auction.removeAuction(null, null, Bukkit.getConsoleSender()));
                }
            } catch (Exception e) {
                // A "stmt pointer is closed" error ends the load without a stack trace; any other
                // error is printed. Either way loaded stays false.
                if (e.getMessage() != null && e.getMessage().contains("stmt pointer is closed")) return;
                e.printStackTrace();
                return;
            }

            // The shuffle timer starts only after every auction is in memory, so its first run
            // sees the full list.
            this.startRandomSortTimer();
            this.loaded = true;
            // Listeners run over a copy of apis, and each is guarded on its own, so one that
            // throws does not stop the others.
            new ArrayList<>(apis).forEach((api) ->  {
                try {
                    api.accept(this);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            });
            this.initialized = true;
            new UpdateChecker(this.plugin, this.plugin.getFile(), 83073, "%prefix% &e" + this.plugin.getName() + " v%new%&b is out! You are still running &ev%current%&b!", null).checkForUpdates();
            // The count is logged and apis is cleared so each callback runs only once.
            if (apis.size() == 0) return;
            ItemUtils.logInfo(apis.size() + " plugins have just listened for the " + this.plugin.getName() + " API");
            apis.clear();
        });
    }

    public void startExpireTimer() {
        // Runs every 1200 ticks, one minute, starting after the first minute. It cancels itself
        // when the connection is gone or a newer core exists.
        this.plugin.getPluginScheduler().runTaskTimerAsync((task) -> {
            // As the random sort timer: a reload builds a new core with a timer of its own, so
            // this one stops, or both would count down the same auctions.
            if (connection.get() == null || !getImplementation().equals(this)) {
                task.cancel();
                return;
            }
            // A null sender skips the world filter, and only auctions that belong to this server's
            // name are counted down here.
            this.getPlayerAuctions(null).stream().filter(auc -> ItemUtils.getServerName(this).equals(auc.getAuctionServer())).forEach((auc) -> {
                if (!this.plugin.isEnabled() || !LangConfig.isReady()) return;
                long expire = auc.getExpireTime();
                // An expire time of -1 means the auction never expires. A seller with
                // pa.admin.expire, checked through Vault, is skipped too; if that check throws,
                // the countdown goes on.
                if (expire == -1) return;
                try {
                    if (VaultExpansion.permission.playerHas((String) null, auc.getAuctionPlayer().getName(), "pa.admin.expire")) {
                        ItemUtils.logMinor("Auction expire has stopped for " + auc.getID() + " due to player having a bypass permission.");
                        return;
                    }
                } catch (Throwable ignored) {}
                // The stored value is the time left in milliseconds and drops by one minute each
                // run. For example, 90000 becomes 30000, and the next run gives -30000. That is at
                // or below zero, so the expiry branch runs.
                long newTime = expire - 60000;
                Runnable runnable = () -> {
                    if (!LangConfig.isReady() || connection.get() == null) return;
                    if (newTime <= 0) {
                        ItemUtils.logMinor("Auction timer has been expired.");
                        // At zero, an auction not yet expired gets setExpireTime with all nulls,
                        // and one already expired is removed with cause PURGED.
                        if (!auc.hasExpired()) {
                            auc.setExpireTime(null, null, null);
                        } else {
                            auc.removeAuction(PlayerAuctionRemoveEvent.Cause.PURGED, null, Bukkit.getConsoleSender());
                        }
                        return;
                    }
                    ItemUtils.logMinor("Updating time to " + newTime + " for " + auc.getID());
                    auc.setExpireTime(newTime, null, null);
                };

                // The countdown step is not run here; it is passed to BidderExpireAction together
                // with the current bidder.
                new BidderExpireAction(this, runnable, auc).accept(auc.getBidder());
            });
        }, 20L * 60L, 20L * 60L);
    }

    @Override
    public void shutdown() {
        // Shutting down is a disconnect with no follow-up callback.
        this.disconnect(null);
    }

    @Override
    public void disconnect(Runnable runnable) {
        // After the connection is closed, all cached auctions, players and categories are dropped
        // and the API instance is unset, so later API calls do not see stale data.
        Database.super.disconnect(runnable);
        this.auctions.clear();
        this.auctionPlayers.clear();
        this.categories.clear();
        PlayerAuctionsAPI.instance = null;
    }

    public void startRandomSortTimer() {
        File file = new File(this.plugin.getDataFolder() + File.separator + "data", "data.json");
        AuctionPlugin instance = this;
        // The interval is in seconds, and -1, the default, disables shuffling. It is widened to
        // long, so the multiplication by 1000 below cannot overflow.
        long sortTime = LangConfig.getConfig().getInt("settings.order-random-time", -1);
        if (sortTime == -1) return;
        if (!this.plugin.isEnabled()) return;
        // Runs at once and then every 36000 ticks, thirty minutes, so a shuffle can only happen on
        // one of those checks. For example, a 3600-second setting shuffles about every other
        // check.
        this.plugin.getPluginScheduler().runTaskTimerAsync((task) -> {
            try {
                if (!getImplementation().equals(instance)) {
                    task.cancel();
                    ItemUtils.logMinor("Randomly sort timer has been stopped.");
                    return;
                }
                JsonObject jobj = new JsonObject();
                long previousTime = 0L;
                // Any read or parse failure, such as the empty file from setup() or a missing key,
                // leaves previousTime at 0, so a shuffle is due at once.
                try (FileReader reader = new FileReader(file)) {
                    JsonParser parser = new JsonParser();
                    jobj = parser.parse(reader).getAsJsonObject();
                    JsonElement jelem = jobj.get("randomlySortTime");
                    previousTime = jelem.getAsLong();
                } catch (Exception ignored) {}
                long currentTime = System.currentTimeMillis();
                if ((currentTime - previousTime) < sortTime * 1000) return;

                // The new timestamp is written before shuffling, so a failure during the update
                // still waits a full interval before the next try. Other keys read from the file
                // are written back with it.
                FileWriter writer = new FileWriter(file);
                jobj.addProperty("randomlySortTime", currentTime);
                writer.write(jobj.toString());
                writer.close();

                // Only auctions that have not expired are shuffled, taken from all worlds.
                List<Auction> auctions = this.getPlayerAuctions(null)
                        .stream()
                        .filter(auction -> !auction.hasExpired())
                        .collect(Collectors.toList());
                Random generator = new Random();
                Connection connection = this.getConnection();
                PreparedStatement ps = connection.prepareStatement("UPDATE " + instance.getTablePrefix() + "auctions SET random_sort = ? WHERE id = ?");
                try {

                // Each auction draws a distinct number from 0 to n inclusive, retrying on repeats;
                // with n auctions, one of the n+1 values goes unused. For example, 3 auctions
                // might get 2, 0 and 3.
                List<Integer> usedNumbers = new ArrayList<>();
                for (Auction auction : auctions) {
                    int randomNo;
                    do {
                        randomNo = generator.nextInt(auctions.size() + 1);
                    } while (usedNumbers.contains(randomNo));
                    usedNumbers.add(randomNo);
                    ps.setInt(1, randomNo);
                    ps.setLong(2, auction.getID());
                    ps.addBatch();
                }
                usedNumbers.clear();
                // All updates go through as one batch in a single transaction, and auto-commit is
                // restored in finally so later users of the shared connection are not left in
                // manual commit mode.
                connection.setAutoCommit(false);
                try {
                    ps.executeBatch();
                    connection.commit();
                } finally {
                    connection.setAutoCommit(true);
                }
                } finally {
                    ps.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 0L, 20L * 60L * 30L);
    }

    /**
     * Stays null in SQLite mode, since setup() only builds it when MySQL is enabled.
     */
    public MySqlSetup getDatabase() {
        return this.database;
    }

    public GuiHandler getGuiHandler() {
        return this.guiHandler;
    }

    @Override
    public ExpansionRegistry getExpansionRegistry() {
        return this.plugin.getExpansionRegistry();
    }

    @Override
    public CommandRegistry getCommandRegistry() {
        // Picks the registered command whose name matches the main command name, or null when none
        // does.
        return (CommandRegistry) this.commandManager.getCommands().stream().filter(command -> command.getName().equals(CommandRegistryKeys.getMainCommandName())).findFirst().orElse(null);
    }

    public CommandManager getCommandManager() {
        return this.commandManager;
    }

    @Override
    public AuctionSortType getAuctionSortType() {
        return this.sortType;
    }

    public static AuctionPlugin getImplementation() {
        return instance;
    }

    @Override
    public Auction getPlayerAuction(long id, CommandSender sender) {
        // -1 never matches a stored id and returns at once; any other id is looked up only among
        // the auctions the sender's world may see.
        if (id == -1) return null;
        Optional<Auction> auction = this.getPlayerAuctions(sender)
                .stream()
                .filter(auc -> auc.getID() == id)
                .findFirst();
        return auction.orElse(null);
    }

    @Override
    public List<Auction> getPlayerAuctions(CommandSender sender) {
        // Only a player sender narrows the result to its world; a console or null sender sees
        // every auction. The copy guards the loop against changes from other threads.
        World world = sender instanceof Player ? ((Player) sender).getWorld() : null;
        List<Auction> auctionList = new ArrayList<>();
        for (Auction auction : new ArrayList<>(this.auctions)) {
            if (!this.isInWorld(auction, world)) continue;
            auctionList.add(auction);
        }
        return auctionList;
    }

    @Override
    public Auction updateAuction(long id, UUID uuid) {
        Auction oldAuction = this.getPlayerAuction(id, null);
        // The old auction is flagged as purchasing before anything else, even when the call
        // returns early because uuid is null.
        if (oldAuction instanceof AuctionImpl) ((AuctionImpl) oldAuction).purchasing = true;
        if (uuid == null) return null;
        // The auction is rebuilt from the store. A null item means the row no longer holds one, so
        // the old entry is dropped and null is returned.
        Auction auction = new AuctionImpl(id, uuid);
        if (oldAuction != null) {
            if (auction.getItem() == null) {
                this.auctions.remove(oldAuction);
                return null;
            }
            // Locks the list so the index found stays valid for set. If the old entry was removed
            // meanwhile, the new one is appended instead.
            synchronized (this.auctions) {
                int index = this.auctions.indexOf(oldAuction);
                if (index == -1) this.auctions.add(auction);
                else this.auctions.set(index, auction);
            }
            return auction;
        } else if (auction.getItem() == null) {
            return null;
        }
        this.auctions.add(auction);
        return auction;
    }

    @Override
    public APlayer updateAuctionPlayer(UUID uuid) {
        // Only cached players are refreshed; a new online PlayerData takes over the old GUI state
        // and replaces the map entry.
        APlayer auctionPlayer = this.auctionPlayers.get(uuid);
        if (auctionPlayer == null) return null;
        ClickState state = (ClickState) auctionPlayer.getGUIPlayer();

        APlayer newPlayer = new PlayerData(uuid, false);
        state.transferTo((ClickState) newPlayer.getGUIPlayer());
        this.auctionPlayers.put(uuid, newPlayer);
        return newPlayer;
    }

    @Override
    public BasePlugin getPlugin() {
        return plugin;
    }

    @Override
    public void createPlayerAuction(double price, APlayer player, AProduct<?> product, boolean bidding, Consumer<Auction> consumer) {
        // The product provider comes from the product itself, and the expiry follows the player's
        // limit for bidding or fixed auctions; start then runs the listing.
        AuctionBuilder builder = new AuctionBuilder(price, null, null, null, product, product.getSerializableProduct().getProductProvider(this), player);
        builder.start(bidding, null, player.getExpireTime(bidding), consumer);
    }

    @Override
    public void createPlayerAuction(double price, ACurrency currency, String internalCurrency, APlayer player, AProduct<?> product, boolean bidding, Consumer<Auction> consumer) {
        AuctionBuilder builder = new AuctionBuilder(price, null, currency, internalCurrency, product,
                product.getSerializableProduct().getProductProvider(this), player);
        builder.start(bidding, null, player.getExpireTime(bidding), consumer);
    }

    @Override
    public void createSafePlayerAuction(double price, Long expireDate, APlayer player, AProductProvider<?> product, boolean bidding, Consumer<Auction> consumer) {
        // The "safe" variants take an explicit expire date and a provider, and go through create
        // with the player's Bukkit player instead of start.
        AuctionBuilder builder = new AuctionBuilder(price, expireDate, (List<ACurrency>) null, null, null, product, player);
        builder.create(player.getPlayer(), bidding, consumer);
    }

    @Override
    public void createSafePlayerAuction(double price, Long expireDate, ACurrency currency, String internalCurrency, APlayer player, AProductProvider<?> product, boolean bidding, Consumer<Auction> consumer) {
        AuctionBuilder builder = new AuctionBuilder(price, expireDate, null, currency, internalCurrency, product, player);
        builder.create(player.getPlayer(), bidding, consumer);
    }

    @Override
    public AProductProvider getDefaultProductProvider() {
        // Looks for a provider named "<default-product> Product", ignoring case, with "Item
        // Product" when the setting is empty. For example, Item gives "Item Product". The first
        // provider is the fallback, and since providers.get(0) is evaluated before the search, at
        // least one provider must be registered.
        String defProduct = LangConfig.getMessage(LangConfig.getConfig(), "settings.default-product");
        List<AProductProvider> providers = BasePlugin.getInstance().getExpansionRegistry().getExpansions(AProductProvider.class);
        return providers.stream().filter(product -> product.getName().equalsIgnoreCase((defProduct.isEmpty() ? "Item" : defProduct) + " Product")).findFirst().orElse(providers.get(0));
    }

    @Override
    public List<Auction> getPlayerAuctions() {
        // Unlike the sender variant, this returns every auction regardless of world, as a
        // snapshot.
        return new ArrayList<>(this.auctions);
    }

    @Override
    public List<ACategory> getAuctionCategories() {
        return new ArrayList<>(this.categories);
    }

    @Override
    public ACategory getAuctionCategory(String name) {
        // Case-insensitive lookup that returns the first match or null.
        return this.categories.stream().filter(key -> key.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public APlayer getAuctionPlayer(UUID uuid) {
        // Always creates a missing profile as online; the close handler is where offline profiles
        // are made.
        return this.getOrCreateAuctionPlayer(uuid, false);
    }

    public APlayer getOrCreateAuctionPlayer(UUID uuid, boolean offline) {
        if (uuid == null) return null;
        // containsKey gives a fast path; putIfAbsent then makes sure two racing callers end up
        // with the same instance. The offline flag matters only when a new profile is created.
        if (this.auctionPlayers.containsKey(uuid)) return this.auctionPlayers.get(uuid);
        PlayerData data = new PlayerData(uuid, offline);
        APlayer existing = this.auctionPlayers.putIfAbsent(uuid, data);
        return existing != null ? existing : data;
    }

    @Override
    public List<APlayer> getAuctionPlayers() {
        return new ArrayList<>(this.auctionPlayers.values());
    }

    @Override
    public void sendMessage(CommandSender sender, String message) {
        ItemUtils.sendMessage(sender, message);
    }

    @Override
    public ItemStack createConfigItem(ConfigurationSection section, boolean ignoreAmount) {
        return ItemStackUtils.createItem(null, section, ignoreAmount);
    }

    public boolean isSeparateWorlds() {
        return this.separateWorlds;
    }

    public boolean isInWorld(Auction auction, World world) {
        // A console or null world, or world separation turned off, lets every auction through.
        // With separation on, an auction that has no world is always hidden.
        if (world == null || !this.separateWorlds) return true;
        String auctionWorld = auction.getWorld();
        if (auctionWorld == null) return false;
        // In group mode only the part before the first underscore is compared. For example,
        // survival_nether and survival both give survival, so they match.
        return !this.separateGroupWorlds
                ? auctionWorld.equalsIgnoreCase(world.getName())
                : auctionWorld.split("_")[0].equalsIgnoreCase(world.getName().split("_")[0]);
    }

    public ARecent getRecent(long id) {
        try (PreparedStatement ps = this.getConnection().prepareStatement("SELECT * FROM " + getTablePrefix() + "recents WHERE id = ?")) {
            ps.setLong(1, id);
            ResultSet rs = ps.executeQuery();
            // The statement only checks that the row exists; RecentAuction is then built from the
            // id and the registered currencies. A missing row or any error gives null.
            if (rs.next()) return new RecentAuction(id, this.getExpansionRegistry().getExpansions(ACurrency.class));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
