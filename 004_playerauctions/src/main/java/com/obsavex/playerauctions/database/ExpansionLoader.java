/*
 * Keeps the registry of loaded expansions and fills it from jars in the plugin's expansions
 * folder. registerPlugin registers the item product provider, fetches the enabled jars named under
 * the converters, expansions, currencies and products sections of the expansion config, then calls
 * initialize. initialize scans the folder, loads each Expansion class it finds through
 * loadExpansion, and builds the cached currency and product-provider lists. loadAll in pre-load
 * mode only calls onPreLoad on fresh instances. Loading and unloading fire cancellable events, and
 * once the caches exist they are rebuilt when a currency or product provider comes or goes.
 */
package com.obsavex.playerauctions.database;

import com.obsavex.playerauctions.BasePlugin;
import com.obsavex.playerauctions.api.OlziePluginAPI;
import com.obsavex.playerauctions.api.events.expansion.AuctionExpansionLoadEvent;
import com.obsavex.playerauctions.api.events.expansion.AuctionExpansionUnloadEvent;
import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.expansion.AProductProvider;
import com.obsavex.playerauctions.api.expansion.Expansion;
import com.obsavex.playerauctions.api.expansion.ExpansionRegistry;
import com.obsavex.playerauctions.api.expansion.PluginExpansion;
import com.obsavex.playerauctions.auction.ItemProductProvider;
import com.obsavex.playerauctions.core.AuctionPlugin;
import com.obsavex.playerauctions.expansions.VaultExpansion;
import com.obsavex.playerauctions.utils.LangConfig;
import com.obsavex.playerauctions.utils.MessageUtils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

public class ExpansionLoader extends ExpansionRegistry {
    /**
     * Registers a currency that was queued until the core was ready.
     */
    public static BiConsumer<ExpansionLoader, ACurrency> registerCurrency = ExpansionLoader::registerExpansion;
    /**
     * Every loaded expansion in the order it was added; all lookups by class or name scan this
     * list.
     */
    private final List<PluginExpansion> expansions = Collections.synchronizedList(new ArrayList<>());
    /**
     * Cached lists of the loaded currencies and product providers. Both stay null until initialize
     * runs; while they are null, findExpansions scans the live list and loading or unloading does
     * not rebuild them.
     */
    private List<ACurrency> currencies;
    private List<AProductProvider> productProviders;
    /**
     * Set by setExpansionFolder on each loadAll call to the expansions folder inside the plugin's
     * data folder.
     */
    private static File expansionFolder;
    /**
     * Maps each scanned jar to the Expansion subclasses found in it. loadAll clears it after
     * handling them, so an empty map makes the next load rescan the folder.
     */
    private static HashMap<File, List<Class<? extends Expansion>>> expansionClasses = new HashMap<>();

    /**
     * Called once the plug-in's configuration is loaded (the expansions folder is set by the
     * pre-load): fetches the expansion jars switched on in the expansion config, then loads them.
     */
    public void registerPlugin(OlziePluginAPI plugin) {
        // Registered as integrated, so it is in the list, enabled or not, before any jar is
        // loaded.
        this.registerExpansion(new ItemProductProvider());
        if (!expansionFolder.exists()) {
            expansionFolder.mkdirs();
        }
        this.downloadExpansions(LangConfig.getExpansionConfig().getConfigurationSection("converters"), null);
        this.downloadExpansions(LangConfig.getExpansionConfig().getConfigurationSection("expansions"), null);
        // With the fixed suffix, key "gems" under currencies becomes gemscurrency.jar, where
        // trimming the section name would have given gemscurrencie.jar; under expansions the same
        // key becomes gemsexpansion.jar.
        this.downloadExpansions(LangConfig.getExpansionConfig().getConfigurationSection("currencies"), "currency");
        this.downloadExpansions(LangConfig.getExpansionConfig().getConfigurationSection("products"), null);
        // Runs after all four downloads, so a scan made here sees the jars just fetched.
        this.initialize(plugin);
    }

    private void downloadExpansions(ConfigurationSection configurationSection, String suffix) {
        // An empty download URL leaves the folder as it is.
        String downloadUrl = LangConfig.getConfig().getString("settings.expansion-download-url", "https://cdn.example/playerauctions/expansions/");
        // A section missing from the expansion config yields null, and nothing is fetched for it.
        if (configurationSection == null || downloadUrl.isEmpty()) {
            return;
        }
        for (String key : configurationSection.getKeys(false)) {
            // Keys without enabled: true are skipped, since getBoolean reads a missing value as
            // false.
            if (!configurationSection.getBoolean(key + ".enabled")) continue;
            // Without an explicit suffix the section name minus its trailing "s" is used
            String name = key + (suffix != null ? suffix : configurationSection.getName().substring(0, configurationSection.getName().length() - 1));
            File file = new File(expansionFolder, name + ".jar");
            try {
                URL url = new URL(downloadUrl + name + ".jar");
                HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();
                httpURLConnection.addRequestProperty("User-Agent", "Mozilla/4.0");
                // Connect and read each give up after 5000 ms; a timeout lands in the catch below
                // and only this jar is skipped.
                httpURLConnection.setConnectTimeout(5000);
                httpURLConnection.setReadTimeout(5000);
                // lastModified gives 0 when the local file is missing, and getLastModified gives 0
                // when the server sends no Last-Modified header; in that case an existing jar
                // always counts as new enough and is never fetched again.
                long fileModified = file.lastModified();
                long urlModified = httpURLConnection.getLastModified();
                // Skip the download when the local jar is at least as new as the remote one
                if (file.exists() && fileModified >= urlModified) {
                    MessageUtils.logMinor("Found same time for " + name + ", file modified " + fileModified + ", url modified " + urlModified);
                    httpURLConnection.disconnect();
                    continue;
                }
                MessageUtils.logMinor("Downloading update for " + name);
                // The body goes to a .part file first and replaces the jar only after the copy
                // completes, so a failed transfer leaves the previous jar in place.
                File partFile = new File(expansionFolder, name + ".jar.part");
                try (InputStream inputStream = httpURLConnection.getInputStream()) {
                    Files.copy(inputStream, partFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } finally {
                    httpURLConnection.disconnect();
                }
                Files.move(partFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // The local time is set to the server's, so the next start finds fileModified
                // equal to urlModified (for example 1000 >= 1000) and skips the download until the
                // remote jar changes.
                file.setLastModified(urlModified);
            } catch (Exception exception) {
                // Any failure is logged with its URL and the loop moves on to the next key; the
                // stack trace is printed only while LangConfig.debug is set.
                MessageUtils.logError("There has been an issue while trying to download files from " + downloadUrl + name + ".jar: " + exception.getMessage() + ". Turn on debug mode in the config.yml for the stack trace.");
                if (LangConfig.debug == null) continue;
                exception.printStackTrace();
            }
        }
    }

    @Override
    public void unregisterExpansion(String name) {
        // Unknown names are ignored. A listener can cancel the unload event, which leaves the
        // expansion loaded; otherwise onUnload runs before it leaves the list, and the post event
        // fires after that.
        PluginExpansion expansion = this.getExpansion(name);
        if (expansion == null) {
            return;
        }
        AuctionExpansionUnloadEvent auctionExpansionUnloadEvent = new AuctionExpansionUnloadEvent(expansion);
        Bukkit.getPluginManager().callEvent(auctionExpansionUnloadEvent);
        if (auctionExpansionUnloadEvent.isCancelled()) {
            return;
        }
        expansion.onUnload();
        this.expansions.remove(expansion);
        auctionExpansionUnloadEvent.postEvent();
        // The caches are rebuilt from the live list only when they exist and the removed expansion
        // is a currency or product provider.
        if (this.currencies == null || this.productProviders == null || !(expansion instanceof ACurrency) && !(expansion instanceof AProductProvider)) return;
        this.currencies = this.findExpansions(ACurrency.class, false);
        this.productProviders = this.findExpansions(AProductProvider.class, false);
    }

    /**
     * This getter and getProductProviders both return the cached list itself, which is null before
     * initialize has run.
     */
    public List<ACurrency> getCurrencies() {
        return this.currencies;
    }

    public List<AProductProvider> getProductProviders() {
        return this.productProviders;
    }

    @Override
    public <T extends PluginExpansion> List<T> getExpansions(Class<T> type) {
        // Answers from the caches only for exactly ACurrency or AProductProvider; any other type,
        // including a subclass of those, gets a fresh scan.
        return this.findExpansions(type, true);
    }

    @Override
    public <T extends PluginExpansion> T getExpansion(Class<T> type) {
        return this.getExpansionStream(type).findFirst().orElse(null);
    }

    @Override
    public PluginExpansion getExpansion(String name) {
        // Returns the first match by exact name; loadExpansion turns away a second expansion of
        // the same class and name.
        return this.expansions.stream().filter(registered -> registered.getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * With useCache false the caches are ignored, which is how they get rebuilt; with true the
     * cached list is returned as it is.
     */
    public <T extends PluginExpansion> List<T> findExpansions(Class<T> type, boolean useCache) {
        if (type.equals(ACurrency.class) && this.currencies != null && useCache) {
            return (List<T>) (List) this.currencies;
        }
        if (type.equals(AProductProvider.class) && this.productProviders != null && useCache) {
            return (List<T>) (List) this.productProviders;
        }
        return this.getExpansionStream(type).collect(Collectors.toList());
    }

    @Override
    public <T extends PluginExpansion> void executeExpansionAction(Class<T> type, Consumer<? super T> consumer) {
        // Runs the consumer on each loaded expansion of the type in load order, logging each name
        // first.
        this.getExpansionStream(type).forEach(expansion -> {
            MessageUtils.logMinor("Executing expansion action for: " + expansion.getName());
            consumer.accept(expansion);
        });
    }

    @Override
    public <T extends PluginExpansion> Stream<T> getExpansionStream(Class<T> type) {
        MessageUtils.logMinor("Looking for expansion stream " + type);
        // The filter is lazy and keeps only instances of type or its subclasses, which is what
        // makes the cast to T hold.
        return this.expansions.stream().filter(expansion -> {
            MessageUtils.logMinor("Expansion stream " + expansion.getClass());
            return type.isAssignableFrom(expansion.getClass());
        }).map(expansion -> (T) expansion);
    }

    @Override
    public void registerExpansion(PluginExpansion expansion) {
        // Expansions registered in code count as integrated and are carried over by
        // reloadExpansions.
        this.loadExpansion(expansion, true);
    }

    public void loadExpansion(PluginExpansion expansion, boolean integrated) {
        // The shared references are set before the load event, so listeners and onLoad already see
        // them filled.
        expansion.plugin = BasePlugin.getInstance();
        if (expansion instanceof Expansion) ((Expansion) expansion).api = AuctionPlugin.getImplementation();
        expansion.registry = this;
        expansion.config = LangConfig.getConfig();
        expansion.expansionConfig = LangConfig.getExpansionConfig();
        expansion.integrated = integrated;
        AuctionExpansionLoadEvent auctionExpansionLoadEvent = new AuctionExpansionLoadEvent(expansion);
        Bukkit.getPluginManager().callEvent(auctionExpansionLoadEvent);
        // A cancelled load neither adds the expansion nor calls onLoad.
        if (auctionExpansionLoadEvent.isCancelled()) {
            MessageUtils.logMinor("Found " + expansion.getName() + " but its cancelled");
            return;
        }
        // Expansions registered in code stay in while disabled: their callers look them up by class
        // and ask isEnabled themselves.
        if (!integrated && !expansion.isEnabled()) {
            MessageUtils.logMinor("Found " + expansion.getName() + " but its not enabled");
            return;
        }
        // If an expansion of the same class, or a subclass of it, with the same name is already
        // loaded, this one is skipped.
        if (this.getExpansionStream(expansion.getClass()).anyMatch(registered -> {
            if (registered.getName().equals(expansion.getName())) return true;
            return false;
        })) {
            MessageUtils.logMinor("Found " + expansion.getName() + " but its not enabled");
            return;
        }
        if (!integrated) {
            MessageUtils.logError("Found " + expansion.getName() + " integrating support...");
        }
        // Added before onLoad, so a lookup during onLoad finds it; an exception from onLoad is
        // printed but leaves the expansion registered, and the post event still fires.
        this.expansions.add(expansion);
        try {
            expansion.onLoad();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        auctionExpansionLoadEvent.postEvent();
        // Same rebuild rule as on unload: only once the caches exist, and only for currencies or
        // product providers.
        if (this.currencies == null || this.productProviders == null || !(expansion instanceof ACurrency) && !(expansion instanceof AProductProvider)) return;
        this.currencies = this.findExpansions(ACurrency.class, false);
        this.productProviders = this.findExpansions(AProductProvider.class, false);
    }

    @Override
    public void innitPlaceholders(PluginExpansion expansion) {
        // Nothing calls it: expansions bring no placeholders of their own to set up.
    }

    @Override
    public void shutdownExpansions() {
        // Iterates over a copy, so the loop is unaffected if unload changes the list.
        new ArrayList<PluginExpansion>(this.expansions).forEach(PluginExpansion::unload);
    }

    /**
     * Unloads every expansion, registers the integrated ones again and loads the jars anew.
     */
    @Override
    public void reloadExpansions() {
        // The integrated ones are collected before the shutdown, then registered again ahead of
        // the rescan of the jars.
        List<PluginExpansion> integrated = this.expansions.stream().filter(expansion -> expansion.integrated).collect(Collectors.toList());
        this.shutdownExpansions();
        integrated.forEach(this::registerExpansion);
        this.initialize(BasePlugin.getInstance());
    }

    @Override
    public Permission getVaultExpansionPermission() {
        // The three Vault services come from VaultExpansion's static fields.
        return VaultExpansion.permission;
    }

    @Override
    public Economy getVaultExpansionEconomy() {
        return VaultExpansion.economy;
    }

    @Override
    public Chat getVaultExpansionChat() {
        return VaultExpansion.chat;
    }

    @Override
    public boolean noPlaceholderAPICondition(ConfigurationSection section, Function<String, String> getFunction, OfflinePlayer offlinePlayer) {
        // The condition holds when its input and output match once the function has set their
        // placeholders; a side that is missing passes.
        String input = section.getString("input");
        String output = section.getString("output");
        if (input == null || output == null) return true;
        // For example, with input "%level%", output "5" and a function that turns %level% into 5,
        // both sides read "5" and the condition holds; only an exact string match counts.
        return getFunction.apply(input).equals(getFunction.apply(output));
    }

    public void initialize(OlziePluginAPI auctionPlugin) {
        // After the load, both caches are built from a live scan; from then on loadExpansion and
        // unregisterExpansion keep them current.
        ExpansionLoader.loadAll(false, auctionPlugin);
        this.currencies = this.findExpansions(ACurrency.class, false);
        this.productProviders = this.findExpansions(AProductProvider.class, false);
    }

    public static void loadAll(boolean preLoad, OlziePluginAPI auctionPlugin) {
        ExpansionLoader.setExpansionFolder(auctionPlugin);
        // The pre-load's loaders only serve onPreLoad; they are closed after it, so the download
        // that follows can replace the jars. The loaders of the load stay open.
        List<URLClassLoader> preLoadLoaders = new ArrayList<>();
        // Creates each found class through its no-argument constructor. In pre-load only onPreLoad
        // runs and the instance is dropped; otherwise it goes through loadExpansion as not
        // integrated, so a disabled one is left out.
        Runnable runnable = () -> {
            expansionClasses.forEach((file, list) -> list.forEach(expansionClass -> {
                try {
                    if (preLoad) {
                        Expansion expansion = expansionClass.getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
                        expansion.onPreLoad();
                    } else {
                        Expansion expansion = expansionClass.getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
                        ((ExpansionLoader)auctionPlugin.getExpansionRegistry()).loadExpansion(expansion, false);
                    }
                } catch (Throwable throwable) {
                    // A class that fails to build or load is skipped, with its stack trace printed
                    // only in debug mode; the other classes still run.
                    if (LangConfig.debug == null) return;
                    throwable.printStackTrace();
                }
            }));
            expansionClasses.clear();
        };
        // A pre-load always rescans; a load rescans only when the map is empty and otherwise uses
        // the classes already found.
        if (preLoad || expansionClasses.isEmpty()) {
            expansionClasses = new Supplier<HashMap<File, List<Class<? extends Expansion>>>>(){

                @Override
                public HashMap<File, List<Class<? extends Expansion>>> get() {
                    try {
                        if (!expansionFolder.exists()) {
                            return new HashMap<File, List<Class<? extends Expansion>>>();
                        }
                        File[] jarFiles = expansionFolder.listFiles((file, fileName) -> fileName.endsWith(".jar"));
                        if (jarFiles == null) {
                            return new HashMap<File, List<Class<? extends Expansion>>>();
                        }
                        HashMap<File, List<Class<? extends Expansion>>> hashMap = new HashMap<File, List<Class<? extends Expansion>>>();
                        // The first jar's loader has Expansion's class loader as its parent, and
                        // each later jar chains onto the loader before it, so a jar can see
                        // classes from jars listed earlier; listFiles gives no set order.
                        ClassLoader classLoader = Expansion.class.getClassLoader();
                        for (File jarFile : jarFiles) {
                            URLClassLoader loader = new URLClassLoader(new URL[]{jarFile.toURI().toURL()}, classLoader);
                            if (preLoad) preLoadLoaders.add(loader);
                            try(JarInputStream jarInputStream = new JarInputStream(jarFile.toURI().toURL().openStream());){
                                // Each jar's loader delegates to the previous one
                                classLoader = loader;
                                JarEntry jarEntry;
                                while ((jarEntry = jarInputStream.getNextJarEntry()) != null) {
                                    String entryName = jarEntry.getName();
                                    if (entryName == null || entryName.isEmpty() || !entryName.endsWith(".class")) continue;
                                    // Classes whose dependencies are missing or have changed are
                                    // skipped silently; other errors are printed and the scan goes
                                    // on.
                                    try {
                                        // The entry path loses its extension and its slashes
                                        // become dots, so "com/x/Foo.class" becomes "com.x.Foo".
                                        Class<?> loadedClass = loader.loadClass(entryName.substring(0, entryName.lastIndexOf(46)).replace('/', '.'));
                                        if (!Expansion.class.isAssignableFrom(loadedClass)) continue;
                                        hashMap.computeIfAbsent(jarFile, file -> new ArrayList()).add(loadedClass.asSubclass(Expansion.class));
                                    } catch (NoClassDefFoundError | IncompatibleClassChangeError noClassDefFoundError) {
                                    } catch (Throwable throwable) {
                                        throwable.printStackTrace();
                                    }
                                }
                            }
                        }
                        return hashMap;
                    } catch (Exception exception) {
                        // An I/O failure aborts the whole loadAll as an unchecked
                        // CompletionException before any class is instantiated.
                        throw new CompletionException(exception);
                    }
                }

            }.get();
            runnable.run();
            // Closed after onPreLoad has run; errors from closing are ignored.
            for (URLClassLoader loader : preLoadLoaders) {
                try {
                    loader.close();
                } catch (Exception ignored) {
                }
            }
            return;
        }
        runnable.run();
    }

    private static void setExpansionFolder(JavaPlugin javaPlugin) {
        // The folder sits at <data folder>/expansions; registerPlugin creates it, and the scan
        // treats a missing folder as empty.
        expansionFolder = new File(javaPlugin.getDataFolder() + File.separator + "expansions");
    }
}
