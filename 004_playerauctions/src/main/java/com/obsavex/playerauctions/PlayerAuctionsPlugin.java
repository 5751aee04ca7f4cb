/*
 * Runs the plugin's Bukkit lifecycle on top of OlziePluginAPI. onLoad collects library definitions
 * through addLibrary, downloads and relocates them, then installs a placeholder anonymous plugin
 * manager, a scheduler and an expansion manager and loads expansions. onEnable runs the
 * anti-piracy log for marker subclasses and sets the enabled flag, and onDisable tears down the
 * database, managers, scheduler, package-keyed shared instances and listeners. A subclass later
 * calls setPluginManager, which swaps in its own manager and runs loadInternalExpansions to
 * register startup tasks, the auction listener and two bundled expansions before connecting the
 * database.
 */
package com.obsavex.playerauctions;

import com.obsavex.playerauctions.antipiracy.AntiPiracy;
import com.obsavex.playerauctions.api.OlziePluginAPI;
import com.obsavex.playerauctions.api.expansion.ExpansionRegistry;
import com.obsavex.playerauctions.api.scheduler.PluginScheduler;
import com.obsavex.playerauctions.api.utils.LogLevel;
import com.obsavex.playerauctions.commands.core.CommandManager;
import com.obsavex.playerauctions.config.PluginConfig;
import com.obsavex.playerauctions.data.DataCache;
import com.obsavex.playerauctions.expansions.bundled.CoreExpansion;
import com.obsavex.playerauctions.expansions.bundled.ExtraExpansion;
import com.obsavex.playerauctions.framework.ExpansionManager;
import com.obsavex.playerauctions.framework.PluginManager;
import com.obsavex.playerauctions.framework.database.DatabaseHandler;
import com.obsavex.playerauctions.handlers.plugin.AuctionListener;
import com.obsavex.playerauctions.handlers.plugin.StartupTasks;
import com.obsavex.playerauctions.libraries.LibraryDefinition;
import com.obsavex.playerauctions.libraries.loader.LibraryManager;
import com.obsavex.playerauctions.libraries.relocation.LibraryRelocation;
import com.obsavex.playerauctions.relocate.com.obsavex.olziedatabase.OlzieDatabase;
import com.obsavex.playerauctions.storage.StorageCache;
import com.obsavex.playerauctions.utils.PluginLogger;
import com.obsavex.playerauctions.utils.SchedulerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.bukkit.Bukkit;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public abstract class PlayerAuctionsPlugin extends OlziePluginAPI {

    /**
     * Set first in onLoad; log reads it through getInstance only when loadDebug is true, which
     * onLoad sets after this assignment.
     */
    private static PlayerAuctionsPlugin instance;
    /**
     * When true, onEnable returns before its final message and onDisable skips all teardown.
     */
    public static boolean disabled;
    /**
     * onEnable sets it to true even when disabled cuts enabling short, and onDisable overwrites it
     * with isEnabled().
     */
    public static boolean enabled;
    public static boolean loadDebug;
    private PluginManager pluginManager;
    private ExpansionManager expansionManager;
    private DatabaseHandler database;
    private PluginScheduler<?, ?> scheduler;
    private PluginConfig pluginConfig;
    /**
     * Filled by addLibrary during onLoad, loaded in insertion order, then cleared once loading
     * finishes.
     */
    private final List<LibraryDefinition> libraries = new ArrayList<>();

    @Override
    public void onLoad() {
        long start = System.currentTimeMillis();
        // Must come before any log call, since log goes through getInstance().
        instance = this;

        String property = System.getProperty("olzieplugin.load.debug");
        // The property must equal "true" ignoring case, so TRUE enables load messages while "1" or
        // an absent property leaves them off.
        loadDebug = property != null && property.equalsIgnoreCase("true");

        try {
            log("OlziePluginAPI is now loading...");
            LibraryManager libraryManager = LibraryManager.create(this, "libraries");

            log("OlziePluginAPI is now adding libraries:");

            // The packages argument is a comma-separated list that addLibrary splits, giving one
            // relocation per entry; the strings are used as they stand.
            this.addLibrary("net{}kyori", "adventure-text-minimessage", "4.23.0", "net{}kyori{}adventure,net{}kyori{}option", "Adventure MiniMessage", null);
            this.addLibrary("net{}kyori", "adventure-platform-bukkit", "4.4.0", "net{}kyori{}adventure,net{}kyori{}option", "Adventure Bukkit", null);
            this.addLibrary("net{}kyori", "option", "1.1.0", "net{}kyori{}option", "Kyori Option", null);

            // A null packages value adds no relocation rules for this library.
            this.addLibrary("de{}svenkubiak", "jBCrypt", "0.4", null, "JBCrypt", null);

            // Websites
            this.addLibrary("com{}obsavex", "fatjavalin", "1.0.0", null, "Javalin", null, "https://repo.plugin-vendor.example/");

            // Database
            this.addLibrary("com{}obsavex", "olziedatabase", "1.1.0", "com{}obsavex{}olziedatabase", "OlzieDatabase", null, "https://repo.plugin-vendor.example/");

            try {
                // Silences the Reflections logger through log4j; any Throwable is swallowed so
                // library loading still runs if this call fails.
                Configurator.setLevel("org.reflections.Reflections", Level.OFF);
            } catch (Throwable ignored) {
            }

            log("OlziePluginAPI is now loading libraries...");
            libraries.forEach(libraryManager::loadLibrary);
            // This success line is logged whenever something was downloaded, whatever loadDebug
            // says.
            if (libraryManager.hasDownloaded()) {
                this.getLogger().info(this.getName() + " has successfully downloaded and relocated all libraries!");
            }
            log("OlziePluginAPI has now finished loading libraries...");

            this.libraries.clear();
        } catch (Throwable e) {
            // Any failure in library setup is only printed, so onLoad still goes on to create the
            // managers and scheduler below.
            e.printStackTrace();
        }

        log("OlziePluginAPI is now loading default plugin manager...");
        DataCache.entries.clear();
        // Placeholder manager with no-op setup and reload, a null table name and an empty prefix;
        // setPluginManager recognises it through isAnonymousClass.
        this.pluginManager = new PluginManager() {
            @Override
            public void setup() {

            }

            @Override
            public void reload() {

            }

            @Override
            public String getTableName() {
                return null;
            }

            @Override
            public String getTablePrefix() {
                return "";
            }
        };
        log("OlziePluginAPI initialised default plugin manager. Found " + this.getPluginManager());

        log("OlziePluginAPI is now loading default plugin scheduler...");
        this.scheduler = SchedulerFactory.create(this);
        log("OlziePluginAPI initialised default plugin scheduler. Found " + this.getPluginScheduler());

        log("OlziePluginAPI is now loading default plugin expansion manager...");
        this.expansionManager = new ExpansionManager();
        log("OlziePluginAPI initialised default plugin expansion manager. Found " + this.getExpansionRegistry());

        log("OlziePluginAPI is now loading expansions...");
        ExpansionManager.loadExpansions(true, this);
        log("OlziePluginAPI has now finished loading expansions...");

        long end = System.currentTimeMillis();

        log("OlziePluginAPI has now finished loading! Took " + (end - start) + "ms.");
    }

    @Override
    public void onEnable() {
        log("OlziePluginAPI is now enabling...");

        // AntiPiracy.log(true) runs only for subclasses that implement AntiPiracyMarker.
        if (this instanceof AntiPiracyMarker) AntiPiracy.log(true);

        enabled = true;

        if (disabled) {
            return;
        }

        log("OlziePluginAPI is now enabled!");
    }

    @Override
    public void onDisable() {
        // When disabled is set, nothing below runs: no disconnect, no scheduler cancel, no
        // listener removal.
        if (disabled) {
            return;
        }
        enabled = this.isEnabled();

        // The database is disconnected before the managers shut down, and only if setDatabase
        // supplied one.
        if (this.database != null) this.database.disconnect();

        this.pluginManager.shutdown();
        // After this getPluginManager returns null.
        this.pluginManager = null;
        this.expansionManager.shutdownExpansions();

        PluginLogger.info("Shutting down plugin scheduler...");
        // All scheduled tasks are cancelled before the reference is dropped, so getPluginScheduler
        // returns null afterwards.
        this.scheduler.cancelAllTasks();
        PluginLogger.info("Plugin scheduler has now been disabled!");
        this.scheduler = null;

        if (this instanceof AntiPiracyMarker) {
            AntiPiracy.shutdown();
        }

        // First three parts of the (possibly relocated) plugin package, used as the instance key below
        String[] split = this.getClass().getPackage().getName().split("\\.");
        // Needs at least three dotted parts, or split[2] throws. For example,
        // "com.obsavex.playerauctions" gives "com.obsavex.playerauctions".
        String packageName = split[0] + "." + split[1] + "." + split[2];

        try {
            PluginLogger.info("Shutting down OlzieDatabase...");
            // Each shared instance is looked up by the three-part package key; any Throwable is
            // ignored so the remaining teardown still runs.
            OlzieDatabase.getInstance(packageName).shutdown();
            PluginLogger.info("OlzieDatabase has now been disabled!");
        } catch (Throwable ignored) {
        }

        try {
            PluginLogger.info("Shutting down OlzieCommand...");
            CommandManager.getInstance(packageName).shutdown();
            PluginLogger.info("OlzieCommand has now been disabled!");
        } catch (Throwable ignored) {
        }
        PluginLogger.info("Unregistering all events...");
        // Removes every listener registered for this plugin, including the AuctionListener added
        // in loadInternalExpansions.
        HandlerList.unregisterAll(this);
        PluginLogger.info("All events have now been unregistered!");
        PluginLogger.info("OlziePluginAPI has now been disabled!");
    }

    @Override
    protected void loadInternalExpansions() {
        // The logger is initialised first because every later step logs through it.
        PluginLogger.init();

        // The StartupTasks object is built and not kept.
        new StartupTasks(this, this.pluginManager);
        // The listener gets the manager current at this moment; setPluginManager assigns the new
        // manager before calling here, so the listener receives the replacement, or the
        // placeholder when null was passed.
        Bukkit.getPluginManager().registerEvents(new AuctionListener(this, this.pluginManager), this);

        PluginLogger.info("OlziePluginAPI has now loading internal expansions...");

        // Each expansion is registered on its own, so one failing does not block the other. Errors
        // are logged.
        try {
            this.expansionManager.registerExpansion(new CoreExpansion());
        } catch (Throwable e) {
            this.getLogger().log(java.util.logging.Level.SEVERE, "Failed to load the core expansion", e);
        }
        try {
            this.expansionManager.registerExpansion(new ExtraExpansion());
        } catch (Throwable e) {
            this.getLogger().log(java.util.logging.Level.SEVERE, "Failed to load the extra expansion", e);
        }

        // Connects only when a handler was set through setDatabase before this point.
        if (this.database != null) this.database.connect();
    }

    /**
     * Expansions are enabled only while the anonymous placeholder is in place, which holds on the
     * first call. A null argument keeps the placeholder, still runs loadInternalExpansions and
     * returns null. Otherwise the manager is stored, its table gets extra columns, the storage
     * cache is cleared and internal expansions load with it.
     */
    public <T extends PluginManager> T setPluginManager(T pluginManager) {
        // The default (anonymous) manager is still in place
        if (this.pluginManager.getClass().isAnonymousClass()) {
            this.expansionManager.enableExpansions(this);
        }
        if (pluginManager == null) {
            this.loadInternalExpansions();
            return null;
        }
        this.pluginManager = pluginManager;
        // Extra columns for this manager's table
        PluginManager.tableColumns.put(this.pluginManager.getTableName(), "lang LONGTEXT, cooldown LONGTEXT, api_secret LONGTEXT");
        StorageCache.entries.clear();
        this.loadInternalExpansions();
        return pluginManager;
    }

    /**
     * Passes a null repository, which the full overload turns into Maven Central.
     */
    public void addLibrary(String group, String artifactId, String version, String packages, String displayName, List<LibraryRelocation> relocations) {
        this.addLibrary(group, artifactId, version, packages, displayName, relocations, null);
    }

    /**
     * Each library is isolated and gets a jar suffix built from the lowercased plugin name, so a
     * plugin named "PlayerAuctions" gives "-relocated-playerauctions.jar".
     */
    public void addLibrary(String group, String artifactId, String version, String packages, String displayName, List<LibraryRelocation> relocations, String repository) {
        LibraryDefinition.LibraryBuilder libraryBuilder = LibraryDefinition.builder()
                .groupId(group)
                .artifactId(artifactId)
                .jarSuffix("-relocated-" + this.getName().toLowerCase() + ".jar")
                .isolated(true)
                .version(version)
                .name(displayName)
                .repository(repository == null ? "https://repo1.maven.org/maven2/" : repository);
        if (packages != null) {
            // Each entry maps to the runtime class's package plus ".relocate." plus the entry; for
            // a class in com.obsavex.playerauctions, "net{}kyori{}option" becomes
            // "com.obsavex.playerauctions.relocate.net{}kyori{}option".
            for (String relocate : packages.split(",")) {
                libraryBuilder = libraryBuilder.relocate(relocate, this.getClass().getPackage().getName() + ".relocate." + relocate);
            }
        }
        // A null relocation list counts as empty.
        for (LibraryRelocation relocation : relocations == null ? Collections.<LibraryRelocation>emptyList() : relocations) {
            libraryBuilder.relocation(relocation);
        }
        this.libraries.add(libraryBuilder.build());

        log("Added library: " + displayName + ", " + group + ", " + artifactId + ", " + version + ", " + packages + ", " + repository + " to the list of libraries.");
    }

    public static void log(String message) {
        // Messages are dropped unless loadDebug was switched on by the system property in onLoad.
        if (loadDebug) {
            PlayerAuctionsPlugin.getInstance().getLogger().info(message);
        }
    }

    public static PlayerAuctionsPlugin getInstance() {
        return instance;
    }

    public PluginManager getPluginManager() {
        return this.pluginManager;
    }

    @Override
    public ExpansionRegistry getExpansionRegistry() {
        return this.expansionManager;
    }

    @Override
    public PluginScheduler<?, ?> getPluginScheduler() {
        return this.scheduler;
    }

    public DatabaseHandler getDatabase() {
        return this.database;
    }

    public void setDatabase(DatabaseHandler database) {
        this.database = database;
    }

    public PluginConfig getPluginConfig() {
        return this.pluginConfig;
    }

    public void setPluginConfig(PluginConfig pluginConfig) {
        this.pluginConfig = pluginConfig;
    }

    @Override
    public ClassLoader getClazzLoader() {
        // Exposes JavaPlugin's protected getClassLoader through the public API method.
        return this.getClassLoader();
    }

    @Override
    @NotNull
    public File getFile() {
        // Overridden so the protected JavaPlugin getFile is reachable as a public method.
        return super.getFile();
    }

    @Override
    public void debug(String message, LogLevel level) {
        // The level passes straight to PluginLogger.debug.
        PluginLogger.debug(message, level);
    }
}
