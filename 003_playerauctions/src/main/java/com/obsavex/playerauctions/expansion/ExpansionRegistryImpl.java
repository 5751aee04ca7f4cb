package com.obsavex.playerauctions.expansion;

import com.obsavex.playerauctions.AuctionPlugin;
import com.obsavex.playerauctions.api.events.expansion.AuctionExpansionLoadEvent;
import com.obsavex.playerauctions.api.events.expansion.AuctionExpansionUnloadEvent;
import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.expansion.AProductProvider;
import com.obsavex.playerauctions.api.expansion.Expansion;
import com.obsavex.playerauctions.api.expansion.ExpansionRegistry;
import com.obsavex.playerauctions.auction.ItemProductProvider;
import com.obsavex.playerauctions.integration.MysqlHook;
import com.obsavex.playerauctions.integration.PlayerPlaceholders;
import com.obsavex.playerauctions.integration.SignHook;
import com.obsavex.playerauctions.integration.hooks.VaultHook;
import com.obsavex.playerauctions.utils.Log;
import com.obsavex.playerauctions.utils.PluginConfig;

import java.io.File;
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
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

public class ExpansionRegistryImpl extends ExpansionRegistry {
    private final List<Expansion> expansions = Collections.synchronizedList(new ArrayList<>());
    private List<ACurrency> currencies;
    private List<AProductProvider> productProviders;
    private static File expansionFolder;
    private static HashMap<File, List<Class<? extends Expansion>>> expansionClasses = new HashMap<>();

    public ExpansionRegistryImpl() {
        ComponentRegistry componentRegistry = ComponentRegistry.getInstance();
        componentRegistry.registerAll(PlayerPlaceholders.class, SignHook.class, MysqlHook.class);
        componentRegistry.enableAll();
        this.registerExpansion(new ItemProductProvider());
        if (!expansionFolder.exists()) {
            expansionFolder.mkdirs();
        }
        this.downloadExpansions(PluginConfig.getExpansionConfig().getConfigurationSection("converters"), null);
        this.downloadExpansions(PluginConfig.getExpansionConfig().getConfigurationSection("expansions"), null);
        this.downloadExpansions(PluginConfig.getExpansionConfig().getConfigurationSection("currencies"), "currency");
        this.downloadExpansions(PluginConfig.getExpansionConfig().getConfigurationSection("products"), null);
    }

    private void downloadExpansions(ConfigurationSection configurationSection, String suffix) {
        if (configurationSection == null) {
            return;
        }
        for (String key : configurationSection.getKeys(false)) {
            if (!configurationSection.getBoolean(key + ".enabled")) continue;
            // Without an explicit suffix the section name minus its trailing "s" is used
            String name = key + (suffix != null ? suffix : configurationSection.getName().substring(0, configurationSection.getName().length() - 1));
            File file = new File(expansionFolder, name + ".jar");
            try {
                URL url = new URL("https://cdn.example/playerauctions/expansions/" + name + ".jar");
                HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();
                httpURLConnection.addRequestProperty("User-Agent", "Mozilla/4.0");
                httpURLConnection.setConnectTimeout(5000);
                httpURLConnection.setReadTimeout(5000);
                long fileModified = file.lastModified();
                long urlModified = httpURLConnection.getLastModified();
                // Skip the download when the local jar is at least as new as the remote one
                if (file.exists() && fileModified >= urlModified) {
                    Log.debug("Found same time for " + name + ", file modified " + fileModified + ", url modified " + urlModified);
                    continue;
                }
                Log.debug("Downloading update for " + name);
                Files.copy(httpURLConnection.getInputStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                file.setLastModified(urlModified);
            } catch (Exception exception) {
                Log.error("There has been an issue while trying to download files from https://cdn.example/playerauctions/expansions/" + name + ".jar: " + exception.getMessage() + ". Turn on debug mode in the config.yml for the stack trace.");
                if (PluginConfig.debugMode == null) return;
                exception.printStackTrace();
            }
        }
    }

    @Override
    public void unregisterExpansion(String name) {
        Expansion expansion = this.expansions.stream().filter(registered -> registered.getName().equals(name)).findFirst().orElse(null);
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
        if (this.currencies == null || this.productProviders == null || !(expansion instanceof ACurrency) && !(expansion instanceof AProductProvider)) return;
        this.currencies = this.findExpansions(ACurrency.class, false);
        this.productProviders = this.findExpansions(AProductProvider.class, false);
    }

    public List<ACurrency> getCurrencies() {
        return this.currencies;
    }

    public List<AProductProvider> getProductProviders() {
        return this.productProviders;
    }

    @Override
    public <T extends Expansion> List<T> getExpansions(Class<T> type) {
        return this.findExpansions(type, true);
    }

    public <T extends Expansion> List<T> findExpansions(Class<T> type, boolean useCache) {
        if (type.equals(ACurrency.class) && this.currencies != null && useCache) {
            return (List<T>) (List) this.currencies;
        }
        if (type.equals(AProductProvider.class) && this.productProviders != null && useCache) {
            return (List<T>) (List) this.productProviders;
        }
        return this.streamExpansions(type).collect(Collectors.toList());
    }

    @Override
    public <T extends Expansion> void executeExpansionAction(Class<T> type, Consumer<? super T> consumer) {
        this.streamExpansions(type).forEach(expansion -> {
            Log.debug("Executing expansion action for: " + expansion.getName());
            consumer.accept(expansion);
        });
    }

    public <T extends Expansion> Stream<T> streamExpansions(Class<T> type) {
        Log.debug("Looking for expansion stream " + type);
        return this.expansions.stream().filter(expansion -> {
            Log.debug("Expansion stream " + expansion.getClass());
            return type.isAssignableFrom(expansion.getClass());
        }).map(expansion -> (T) expansion);
    }

    @Override
    public void registerExpansion(Expansion expansion) {
        this.loadExpansion(expansion, true);
    }

    public void loadExpansion(Expansion expansion, boolean integrated) {
        expansion.plugin = AuctionManager.getApi().getPlugin();
        expansion.api = AuctionManager.getApi();
        expansion.registry = this;
        expansion.config = PluginConfig.getConfig();
        expansion.expansionConfig = PluginConfig.getExpansionConfig();
        expansion.integrated = integrated;
        AuctionExpansionLoadEvent auctionExpansionLoadEvent = new AuctionExpansionLoadEvent(expansion);
        Bukkit.getPluginManager().callEvent(auctionExpansionLoadEvent);
        if (auctionExpansionLoadEvent.isCancelled()) {
            Log.debug("Found " + expansion.getName() + " but its cancelled");
            return;
        }
        if (!expansion.isEnabled()) {
            Log.debug("Found " + expansion.getName() + " but its not enabled");
            return;
        }
        if (this.streamExpansions(expansion.getClass()).anyMatch(registered -> {
            if (registered.getName().equals(expansion.getName())) return true;
            return false;
        })) {
            Log.debug("Found " + expansion.getName() + " but its not enabled");
            return;
        }
        if (!integrated) {
            Log.error("Found " + expansion.getName() + " integrating support...");
        }
        this.expansions.add(expansion);
        try {
            expansion.onLoad();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        auctionExpansionLoadEvent.postEvent();
        if (this.currencies == null || this.productProviders == null || !(expansion instanceof ACurrency) && !(expansion instanceof AProductProvider)) return;
        this.currencies = this.findExpansions(ACurrency.class, false);
        this.productProviders = this.findExpansions(AProductProvider.class, false);
    }

    @Override
    public void shutdownExpansions() {
        new ArrayList<Expansion>(this.expansions).forEach(Expansion::unload);
    }

    @Override
    public Permission getVaultExpansionPermission() {
        return VaultHook.permission;
    }

    @Override
    public Economy getVaultExpansionEconomy() {
        return VaultHook.economy;
    }

    @Override
    public Chat getVaultExpansionChat() {
        return VaultHook.chat;
    }

    public void initialize(AuctionPlugin auctionPlugin) {
        ExpansionRegistryImpl.loadExpansionJars(false, auctionPlugin);
        this.currencies = this.findExpansions(ACurrency.class, false);
        this.productProviders = this.findExpansions(AProductProvider.class, false);
    }

    public static void loadExpansionJars(boolean preLoad, AuctionPlugin auctionPlugin) {
        ExpansionRegistryImpl.setExpansionFolder((JavaPlugin)auctionPlugin);
        Runnable runnable = () -> {
            expansionClasses.forEach((file, list) -> list.forEach(expansionClass -> {
                try {
                    if (preLoad) {
                        Expansion expansion = expansionClass.getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
                        expansion.onPreLoad();
                    } else {
                        Expansion expansion = expansionClass.getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
                        ((ExpansionRegistryImpl)AuctionManager.getApi().getExpansionRegistry()).loadExpansion(expansion, false);
                    }
                } catch (Throwable throwable) {
                    if (PluginConfig.debugMode == null) return;
                    throwable.printStackTrace();
                }
            }));
            expansionClasses.clear();
        };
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
                        ClassLoader classLoader = Expansion.class.getClassLoader();
                        for (File jarFile : jarFiles) {
                            try(URLClassLoader loader = new URLClassLoader(new URL[]{jarFile.toURI().toURL()}, classLoader);
                                JarInputStream jarInputStream = new JarInputStream(jarFile.toURI().toURL().openStream());){
                                // Each jar's loader delegates to the previous one
                                classLoader = loader;
                                JarEntry jarEntry;
                                while ((jarEntry = jarInputStream.getNextJarEntry()) != null) {
                                    String entryName = jarEntry.getName();
                                    if (entryName == null || entryName.isEmpty() || !entryName.endsWith(".class")) continue;
                                    try {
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
                        throw new CompletionException(exception);
                    }
                }

            }.get();
            runnable.run();
            return;
        }
        runnable.run();
    }

    private static void setExpansionFolder(JavaPlugin javaPlugin) {
        expansionFolder = new File(javaPlugin.getDataFolder() + File.separator + "expansions");
    }
}
