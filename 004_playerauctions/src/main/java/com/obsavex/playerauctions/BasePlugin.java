/*
 * Gives a Bukkit plugin its shared lifecycle. onLoad queues and registers downloadable libraries,
 * installs a do-nothing Database, a scheduler from SchedulerFactory and an ExpansionLoader, and
 * then loads expansions. onEnable raises the static enabled flag, and onDisable takes those pieces
 * down in a fixed order. The static instance and the flags disabled, enabled and debugMode are
 * shared with subclasses and with any caller of getInstance or debugLog. setPluginManager must run
 * after onLoad, because it reads the placeholder's class and uses the expansion loader.
 */
package com.obsavex.playerauctions;

import com.obsavex.playerauctions.antipiracy.AntiPiracy;
import com.obsavex.playerauctions.api.OlziePluginAPI;
import com.obsavex.playerauctions.api.expansion.ExpansionRegistry;
import com.obsavex.playerauctions.api.scheduler.PluginScheduler;
import com.obsavex.playerauctions.api.utils.LogLevel;
import com.obsavex.playerauctions.command.CommandInfo;
import com.obsavex.playerauctions.core.bukkit.AuctionEventListener;
import com.obsavex.playerauctions.core.bukkit.CommandRegistrar;
import com.obsavex.playerauctions.database.Database;
import com.obsavex.playerauctions.database.ExpansionLoader;
import com.obsavex.playerauctions.database.api.ApiController;
import com.obsavex.playerauctions.expansions.internal.CoreExpansion;
import com.obsavex.playerauctions.expansions.internal.UtilityExpansion;
import com.obsavex.playerauctions.language.PlayerLanguages;
import com.obsavex.playerauctions.lib.command.CommandManager;
import com.obsavex.playerauctions.library.Library;
import com.obsavex.playerauctions.library.dependency.LibraryDependency;
import com.obsavex.playerauctions.library.loader.LibraryManager;
import com.obsavex.playerauctions.modules.ModuleLoader;
import com.obsavex.playerauctions.relocate.com.obsavex.olziedatabase.OlzieDatabase;
import com.obsavex.playerauctions.placeholder.Placeholder;
import com.obsavex.playerauctions.utils.MessageUtils;
import com.obsavex.playerauctions.utils.SchedulerFactory;
import com.obsavex.playerauctions.web.rest.ApiConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.bukkit.Bukkit;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Shared lifecycle. onLoad fetches and relocates libraries and installs a placeholder Database, a
 * scheduler and an expansion loader. Subclasses replace the placeholder through setPluginManager,
 * which then calls loadInternalExpansions.
 */
public abstract class BasePlugin extends OlziePluginAPI {

    /**
     * Assigned first in onLoad, before debugMode is read, so within onLoad debugLog never reaches
     * a null instance.
     */
    private static BasePlugin instance;

    /**
     * Once true, onEnable skips its final log and onDisable returns at once, so none of the
     * teardown runs.
     */
    public static boolean disabled = false;

    /**
     * Set to true in onEnable and to isEnabled() at the start of onDisable's teardown.
     */
    public static boolean enabled = false;

    /**
     * Set only in onLoad, from the system property olzieplugin.load.debug, and true only when that
     * property equals "true" ignoring case.
     */
    public static boolean debugMode = false;

    /**
     * Holds the anonymous placeholder from onLoad until setPluginManager replaces it, and is null
     * after onDisable.
     */
    private Database pluginManager;

    private ExpansionLoader expansionRegistry;

    private ApiController apiController;

    private PluginScheduler<?, ?> scheduler;

    private ModuleLoader moduleLoader;

    private final ApiConfig apiConfig = new ApiConfig();

    /**
     * Queue filled by addLibrary and handed to the LibraryManager in onLoad. Entries added after
     * onLoad are never registered by this class.
     */
    private final List<Library> libraries = new ArrayList<>();

    @Override
    public void onLoad() {
        // Start time, used for the elapsed-time debug line at the end of onLoad.
        long now = System.currentTimeMillis();
        instance = this;

        String propertyToEnableLoadDebugging = System.getProperty("olzieplugin.load.debug");
        debugMode = propertyToEnableLoadDebugging != null && propertyToEnableLoadDebugging.equalsIgnoreCase("true");

        // A Throwable from building or registering libraries is printed and loading goes on, so
        // the placeholder manager, scheduler and expansions are still installed.
        try {
            debugLog("OlziePluginAPI is now loading...");

            LibraryManager manager = LibraryManager.create(this, "libraries");

            debugLog("OlziePluginAPI is now adding libraries:");

            this.addLibrary("net{}kyori", "adventure-text-minimessage", "4.23.0",
                    "net{}kyori{}adventure,net{}kyori{}option", "adventure-text-minimessage", null);


            this.addLibrary("net{}kyori", "adventure-platform-bukkit", "4.4.0",
                    "net{}kyori{}adventure,net{}kyori{}option", "adventure-platform-bukkit", null);

            this.addLibrary("net{}kyori", "option", "1.1.0", "net{}kyori{}option", "option", null);

            // The same dependency list is attached to all three Javalin artifacts below, and their
            // null relocations leave those packages under their own names.
            List<LibraryDependency> javalinDeps = Arrays.asList(new LibraryDependency("com.fasterxml.jackson.module",
                            "jackson-module-kotlin"),
                    new LibraryDependency("org.jetbrains.kotlin", "kotlin-stdlib-jdk7"),
                    new LibraryDependency("org.jetbrains.kotlin", "kotlin-stdlib-jdk8"),
                    new LibraryDependency("org.jetbrains.kotlin", "kotlin-reflect"),
                    new LibraryDependency("org.jetbrains.kotlin", "kotlin-stdlib-common"),
                    new LibraryDependency("org.jetbrains.kotlin", "kotlin-stdlib"));

            this.addLibrary("io{}javalin", "javalin", "6.4.0", null,
                    "javalin", javalinDeps);

            this.addLibrary("io{}javalin", "javalin-bundle", "6.4.0", null,
                    "javalin-bundle", javalinDeps);

            this.addLibrary("io{}javalin.community.ssl", "ssl-plugin", "6.4.0", null,
                    "ssl-plugin", javalinDeps);

            this.addLibrary("de{}svenkubiak", "jBCrypt", "0.4", null, "jBCrypt", null);

            // The only entry given its own repository; the others fall back to the default in the
            // seven-argument addLibrary.
            this.addLibrary("com{}obsavex", "olziedatabase", "1.1.0",
                    "com{}obsavex{}olziedatabase", "olziedatabase", null,
                    "https://repo.plugin-vendor.example/");

            // Turns off the reflections logger; any Throwable here, including a missing class, is
            // ignored so loading continues.
            try {
                Configurator.setLevel("org.reflections.Reflections", Level.OFF);
            } catch (Throwable ignored) {}

            debugLog("OlziePluginAPI is now loading libraries...");

            // Registers libraries in the order addLibrary was called.
            this.libraries.forEach(manager::register);

            debugLog("OlziePluginAPI has now finished loading libraries...");

            // Reached only if every registration succeeded; otherwise the built entries stay
            // queued.
            this.libraries.clear();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        debugLog("OlziePluginAPI is now loading default plugin manager...");
        Placeholder.all.clear();
        // setPluginManager recognises this placeholder through isAnonymousClass. Until it is
        // replaced, setup and shutdown do nothing, the player table name is null and the table
        // prefix is empty.
        this.pluginManager = new Database() {

            @Override
            public void setup() {
                // do nothing
            }

            @Override
            public void shutdown() {
                // do nothing
            }

            @Override
            public String getPlayerTableName() {
                return null;
            }

            @Override
            public String getTablePrefix() {
                return "";
            }
        };
        debugLog("OlziePluginAPI initialised default plugin manager. Found " + this.getPluginManager());

        debugLog("OlziePluginAPI is now loading default plugin scheduler...");
        this.scheduler = SchedulerFactory.create(this);
        debugLog("OlziePluginAPI initialised default plugin scheduler. Found " + this.getPluginScheduler());

        debugLog("OlziePluginAPI is now loading default plugin expansion manager...");
        this.expansionRegistry = new ExpansionLoader();
        debugLog("OlziePluginAPI initialised default plugin expansion manager. Found " + this.getExpansionRegistry());

        debugLog("OlziePluginAPI is now loading expansions...");
        // Runs only once the placeholder manager, scheduler and expansion loader are all assigned.
        ExpansionLoader.loadAll(true, this);
        debugLog("OlziePluginAPI has now finished loading expansions...");

        long after = System.currentTimeMillis();
        // For example, now 1000 and after 1250 logs "Took 250ms."
        debugLog("OlziePluginAPI has now finished loading! Took " + (after - now) + "ms.");
    }

    @Override
    public void onEnable() {
        debugLog("OlziePluginAPI is now enabling...");

        // Licence logging runs only for subclasses that implement AntiPiracyMarker.
        if (this instanceof AntiPiracyMarker) {
            AntiPiracy.log(true);
        }

        // Set before the disabled check, so enabled becomes true even when the plugin is already
        // marked disabled.
        BasePlugin.enabled = true;
        if (BasePlugin.disabled) return;

        debugLog("OlziePluginAPI is now enabled!");
    }

    @Override
    public void onDisable() {
        if (BasePlugin.disabled) return;
        // Order matters: the data store stops, then the current manager backs up, and only then is
        // the manager nulled. After this, getPluginManager and getPluginScheduler return null.
        BasePlugin.enabled = this.isEnabled();
        if (this.apiController != null) this.apiController.shutdown();
        this.pluginManager.backup();
        this.pluginManager = null;
        // Expansions shut down after the manager has backed up and been dropped.
        this.expansionRegistry.shutdownExpansions();
        // Pending tasks are cancelled before the scheduler reference is dropped.
        this.scheduler.cancelAllTasks();
        this.scheduler = null;
        // Mirrors onEnable: only subclasses implementing AntiPiracyMarker shut AntiPiracy down.
        if (this instanceof AntiPiracyMarker) AntiPiracy.shutdown();
        // Uses the first three package segments, e.g. "com.obsavex.playerauctions". A package
        // with fewer segments throws here, before the shutdowns below.
        String[] relocatedPath = this.getClass().getPackage().getName().split("\\.");
        String path = relocatedPath[0] + "." + relocatedPath[1] + "." + relocatedPath[2];
        // Each step has its own try, so a failing database shutdown still lets commands be removed
        // and listeners be unregistered.
        try {
            OlzieDatabase.getInstance(path).shutdown();
        } catch (Throwable ignored) {}
        try {
            CommandManager.findByPackage(path).removeAllCommands();
        } catch (Throwable ignored) {}
        // Removes every listener registered under this plugin, including the AuctionEventListener
        // added in loadInternalExpansions.
        HandlerList.unregisterAll(this);
    }

    @Override
    protected void loadInternalExpansions() {
        // Initialised first, so the logInfo call below can use it.
        MessageUtils.initialize();
        // The registrar is built with whatever manager is current and is not kept.
        new CommandRegistrar(this, this.pluginManager);
        // When reached through setPluginManager(null), the listener gets the manager already in
        // place, which can still be the placeholder.
        Bukkit.getPluginManager().registerEvents(new AuctionEventListener(this, this.pluginManager), this);
        MessageUtils.logInfo("OlziePluginAPI has now loading internal expansions...");
        // Each expansion has its own try, so a failure in the core expansion is logged at SEVERE
        // and the utility expansion is still registered.
        try {
            this.expansionRegistry.registerExpansion(new CoreExpansion());
        } catch (Throwable e) {
            this.getLogger().log(java.util.logging.Level.SEVERE, "Failed to load the core expansion", e);
        }
        try {
            this.expansionRegistry.registerExpansion(new UtilityExpansion());
        } catch (Throwable e) {
            this.getLogger().log(java.util.logging.Level.SEVERE, "Failed to load the utility expansion", e);
        }
        // The API starts last, after both internal expansions have been attempted; with no
        // controller set, this step is skipped.
        if (this.apiController != null) this.apiController.start();
    }

    /**
     * Returns the argument. Passing null keeps the current manager, runs loadInternalExpansions
     * and returns null. Every call, null or not, runs loadInternalExpansions again.
     */
    public <T extends Database> T setPluginManager(T pluginManager) {
        // Registers the plugin with the expansion loader only while the current manager is an
        // anonymous class, as the onLoad placeholder is.
        if (this.pluginManager.getClass().isAnonymousClass()) {
            this.expansionRegistry.registerPlugin(this);
        }
        if (pluginManager == null) {
            this.loadInternalExpansions();
            return null;
        }
        this.pluginManager = pluginManager;
        // Adds the lang, cooldown and api_secret columns for the new manager's player table.
        // The language cache is then cleared so no cached player predates this manager.
        Database.tableColumns.put(this.pluginManager.getPlayerTableName(), "lang LONGTEXT, " +
                "cooldown LONGTEXT, api_secret LONGTEXT");
        PlayerLanguages.languageCache.clear();
        this.loadInternalExpansions();
        return pluginManager;
    }

    /**
     * Delegates with a null repository, which selects Maven Central.
     */
    public void addLibrary(String groupId, String artifactId, String version, String relocations,
                           String fileSuffix, List<LibraryDependency> dependencies) {
        this.addLibrary(groupId, artifactId, version, relocations, fileSuffix, dependencies, null);
    }

    public void addLibrary(String groupId, String artifactId, String version, String relocations,
                           String fileSuffix, List<LibraryDependency> dependencies, String repo) {
        // The fileSuffix argument only prefixes the unique name. The jar suffix always comes from
        // the plugin name, e.g. "-relocated-playerauctions.jar" for a plugin named PlayerAuctions.
        Library.Builder library = Library.builder()
                .groupId(groupId)
                .artifactId(artifactId)
                .fileSuffix("-relocated-" + this.getName().toLowerCase() + ".jar")
                .relocate(true)
                .version(version)
                .name(fileSuffix + UUID.randomUUID())
                .repository(repo == null ? "https://repo1.maven.org/maven2/" : repo);

        // Comma-separated prefixes. Each moves under this package's "relocate" subpackage, e.g.
        // "a" becomes "com.obsavex.playerauctions.relocate.a".
        if (relocations != null) {
            String[] relos = relocations.split(",");
            for (String relo : relos) {
                library = library.relocation(relo, this.getClass().getPackage().getName() + ".relocate." + relo);
            }
        }
        // A null list becomes empty, so the loop below adds nothing.
        if (dependencies == null) {
            dependencies = Collections.emptyList();
        }
        for (LibraryDependency dependency : dependencies) {
            library.dependency(dependency);
        }

        // Only builds and queues the library; registration happens in onLoad.
        this.libraries.add(library.build());
        debugLog("Added library: " + fileSuffix + ", " + groupId + ", " + artifactId + ", " + version + ", " + relocations + ", " + repo + " to the list of libraries.");
    }

    /**
     * Does nothing unless debugMode is on, so it is cheap to call in normal runs.
     */
    public static void debugLog(String information) {
        if (BasePlugin.debugMode) {
            BasePlugin.getInstance().getLogger().info(information);
        }
    }

    public static BasePlugin getInstance() {
        return instance;
    }

    public Database getPluginManager() {
        return this.pluginManager;
    }

    @Override
    public ExpansionRegistry getExpansionRegistry() {
        return this.expansionRegistry;
    }

    @Override
    public PluginScheduler<?, ?> getPluginScheduler() {
        return this.scheduler;
    }

    /**
     * Null unless a subclass sets a controller; loadInternalExpansions and onDisable skip start
     * and stop when it is null.
     */
    public ApiController getApiController() {
        return this.apiController;
    }

    public void setApiController(ApiController apiController) {
        this.apiController = apiController;
    }

    /**
     * The main command, once the command manager of this plugin's package holds it; null before
     * the core has registered its commands.
     */
    public CommandInfo getCommandInfo() {
        // Uses the same three-segment package prefix as onDisable, so a package with fewer
        // segments throws here.
        String[] packagePath = this.getClass().getPackage().getName().split("\\.");
        CommandManager commandManager = CommandManager.findByPackage(packagePath[0] + "." + packagePath[1] + "." + packagePath[2]);
        if (commandManager == null) return null;
        // Picks the first CommandInfo in the order the manager returns its commands.
        return commandManager.getCommands().stream().filter(CommandInfo.class::isInstance).map(CommandInfo.class::cast).findFirst().orElse(null);
    }

    public ApiConfig getApiConfig() {
        return this.apiConfig;
    }

    public ModuleLoader getModuleLoader() {
        return this.moduleLoader;
    }

    public void setModuleLoader(ModuleLoader moduleLoader) {
        this.moduleLoader = moduleLoader;
    }

    /**
     * Exposes the class loader Bukkit loaded this plugin with, since JavaPlugin's getClassLoader
     * is protected.
     */
    @Override
    public ClassLoader getClazzLoader() {
        return this.getClassLoader();
    }

    @Override
    public @NotNull File getFile() {
        return super.getFile();
    }

    /**
     * Routes through MessageUtils with a level, unlike debugLog, which depends on debugMode and
     * the Bukkit logger.
     */
    @Override
    public void debug(String information, LogLevel logLevel) {
        MessageUtils.logDebug(information, logLevel);
    }
}
