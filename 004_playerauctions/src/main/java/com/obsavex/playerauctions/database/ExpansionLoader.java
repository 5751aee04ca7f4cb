package com.obsavex.playerauctions.database;

import com.obsavex.playerauctions.BasePlugin;
import com.obsavex.playerauctions.api.OlziePluginAPI;
import com.obsavex.playerauctions.api.events.expansion.AuctionExpansionLoadEvent;
import com.obsavex.playerauctions.api.events.expansion.AuctionExpansionUnloadEvent;
import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.expansion.Expansion;
import com.obsavex.playerauctions.api.expansion.ExpansionRegistry;
import com.obsavex.playerauctions.api.expansion.PluginExpansion;
import com.obsavex.playerauctions.core.AuctionPlugin;
import com.obsavex.playerauctions.expansions.VaultExpansion;
import com.obsavex.playerauctions.hooks.PermissionHooks;
import com.obsavex.playerauctions.utils.LangConfig;
import com.obsavex.playerauctions.utils.MessageUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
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
import org.bukkit.configuration.file.FileConfiguration;

/**
 * The expansion registry. Expansions come from the jars in the data folder's expansions folder
 * (pre-loaded in onLoad, loaded once the plug-in registers), from the plug-in itself (its internal
 * expansions) and from other plug-ins through the API.
 */
public class ExpansionLoader extends ExpansionRegistry {

    /**
     * Registers a currency that was queued until the core was ready.
     */
    public static BiConsumer<ExpansionLoader, ACurrency> registerCurrency = ExpansionLoader::registerExpansion;

    private static final String DOWNLOAD_URL = "https://cdn.example/playerauctions/expansions/";
    private static File expansionFolder;
    private static Map<File, List<Class<? extends PluginExpansion>>> expansionClasses = new HashMap<>();

    private final List<PluginExpansion> expansions = new CopyOnWriteArrayList<>();

    /**
     * Called once the plug-in's configuration is loaded: fetches the expansion jars switched on in
     * the expansion config, then loads every jar in the expansions folder.
     */
    public void registerPlugin(OlziePluginAPI plugin) {
        setExpansionFolder(plugin);
        if (!expansionFolder.exists()) {
            expansionFolder.mkdirs();
        }
        // An empty download URL leaves the folder as it is.
        String url = LangConfig.getConfig().getString("settings.expansion-download-url", DOWNLOAD_URL);
        if (url != null && !url.isEmpty()) {
            FileConfiguration expansionConfig = LangConfig.getExpansionConfig();
            this.downloadExpansions(expansionConfig.getConfigurationSection("converters"), null, url);
            this.downloadExpansions(expansionConfig.getConfigurationSection("expansions"), null, url);
            this.downloadExpansions(expansionConfig.getConfigurationSection("currencies"), "currency", url);
            this.downloadExpansions(expansionConfig.getConfigurationSection("products"), null, url);
        }
        loadAll(false, plugin);
    }

    private void downloadExpansions(ConfigurationSection configurationSection, String suffix, String url) {
        if (configurationSection == null) {
            return;
        }
        for (String key : configurationSection.getKeys(false)) {
            if (!configurationSection.getBoolean(key + ".enabled")) continue;
            // Without an explicit suffix the section name minus its trailing "s" is used
            String name = key + (suffix != null ? suffix : configurationSection.getName().substring(0, configurationSection.getName().length() - 1));
            File file = new File(expansionFolder, name + ".jar");
            try {
                HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url + name + ".jar").openConnection();
                httpURLConnection.addRequestProperty("User-Agent", "Mozilla/4.0");
                httpURLConnection.setConnectTimeout(5000);
                httpURLConnection.setReadTimeout(5000);
                long fileModified = file.lastModified();
                long urlModified = httpURLConnection.getLastModified();
                // Skip the download when the local jar is at least as new as the remote one
                if (file.exists() && fileModified >= urlModified) {
                    MessageUtils.logMinor("Found same time for " + name + ", file modified " + fileModified + ", url modified " + urlModified);
                    continue;
                }
                MessageUtils.logMinor("Downloading update for " + name);
                Files.copy(httpURLConnection.getInputStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                file.setLastModified(urlModified);
            } catch (Exception exception) {
                MessageUtils.logInfo("There has been an issue while trying to download files from " + url + name + ".jar: " + exception.getMessage() + ". Turn on debug mode in the config.yml for the stack trace.");
                debugTrace(exception);
            }
        }
    }

    @Override
    public void registerExpansion(PluginExpansion expansion) {
        this.loadExpansion(expansion, true);
    }

    /**
     * Registers an expansion and calls its onLoad. Jar expansions (not integrated) switched off in
     * the expansion config stay out; expansions registered in code stay in even when disabled, as
     * their callers look them up by class and ask isEnabled themselves.
     */
    public void loadExpansion(PluginExpansion expansion, boolean integrated) {
        expansion.plugin = BasePlugin.getInstance();
        expansion.registry = this;
        expansion.config = LangConfig.getConfig();
        expansion.expansionConfig = LangConfig.getExpansionConfig();
        expansion.integrated = integrated;
        if (expansion instanceof Expansion) {
            ((Expansion) expansion).api = AuctionPlugin.getImplementation();
        }
        AuctionExpansionLoadEvent auctionExpansionLoadEvent = new AuctionExpansionLoadEvent(expansion);
        Bukkit.getPluginManager().callEvent(auctionExpansionLoadEvent);
        if (auctionExpansionLoadEvent.isCancelled()) {
            MessageUtils.logMinor("Found " + expansion.getName() + " but its cancelled");
            return;
        }
        if (!integrated && !expansion.isEnabled()) {
            MessageUtils.logMinor("Found " + expansion.getName() + " but its not enabled");
            return;
        }
        if (this.getExpansionStream(expansion.getClass()).anyMatch(registered -> registered.getName().equals(expansion.getName()))) {
            MessageUtils.logMinor("Found " + expansion.getName() + " but it is already registered");
            return;
        }
        if (!integrated) {
            MessageUtils.logInfo("Found " + expansion.getName() + " integrating support...");
        }
        this.expansions.add(expansion);
        try {
            expansion.onLoad();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        auctionExpansionLoadEvent.postEvent();
    }

    @Override
    public void innitPlaceholders(PluginExpansion expansion) {
        // Nothing calls it: expansions bring no placeholders of their own to set up.
    }

    @Override
    public <T extends PluginExpansion> void executeExpansionAction(Class<T> check, Consumer<? super T> expansionConsumer) {
        this.getExpansionStream(check).forEach(expansion -> {
            MessageUtils.logMinor("Executing expansion action for: " + expansion.getName());
            expansionConsumer.accept(expansion);
        });
    }

    @Override
    public void unregisterExpansion(String expansionName) {
        PluginExpansion expansion = this.getExpansion(expansionName);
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
    }

    @Override
    public void shutdownExpansions() {
        new ArrayList<>(this.expansions).forEach(PluginExpansion::unload);
    }

    /**
     * Unloads every expansion, registers the integrated ones again and loads the jars anew with the
     * current configuration.
     */
    @Override
    public void reloadExpansions() {
        List<PluginExpansion> integrated = this.expansions.stream().filter(expansion -> expansion.integrated).collect(Collectors.toList());
        this.shutdownExpansions();
        integrated.forEach(this::registerExpansion);
        loadAll(false, BasePlugin.getInstance());
    }

    @Override
    public <T extends PluginExpansion> List<T> getExpansions(Class<T> check) {
        return this.getExpansionStream(check).collect(Collectors.toList());
    }

    @Override
    public <T extends PluginExpansion> T getExpansion(Class<T> check) {
        return this.getExpansionStream(check).findFirst().orElse(null);
    }

    @Override
    public PluginExpansion getExpansion(String name) {
        return this.expansions.stream().filter(expansion -> expansion.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public <T extends PluginExpansion> Stream<T> getExpansionStream(Class<T> checkType) {
        return this.expansions.stream().filter(checkType::isInstance).map(checkType::cast);
    }

    @Override
    public Permission getVaultExpansionPermission() {
        return PermissionHooks.permission;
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
        return getFunction.apply(input).equals(getFunction.apply(output));
    }

    /**
     * Scans the expansions folder. With preLoad each expansion found gets a throw-away instance whose
     * onPreLoad runs; otherwise each is instantiated and registered with the plug-in's registry.
     */
    public static void loadAll(boolean preLoad, OlziePluginAPI plugin) {
        setExpansionFolder(plugin);
        if (preLoad || expansionClasses.isEmpty()) {
            expansionClasses = scanJars();
        }
        expansionClasses.forEach((file, list) -> list.forEach(expansionClass -> {
            try {
                PluginExpansion expansion = expansionClass.getDeclaredConstructor().newInstance();
                if (preLoad) {
                    expansion.onPreLoad();
                } else {
                    expansion.file = file;
                    ((ExpansionLoader) plugin.getExpansionRegistry()).loadExpansion(expansion, false);
                }
            } catch (Throwable throwable) {
                debugTrace(throwable);
            }
        }));
        expansionClasses.clear();
    }

    private static Map<File, List<Class<? extends PluginExpansion>>> scanJars() {
        Map<File, List<Class<? extends PluginExpansion>>> found = new HashMap<>();
        File[] jarFiles = expansionFolder.listFiles((file, fileName) -> fileName.endsWith(".jar"));
        if (jarFiles == null) {
            return found;
        }
        ClassLoader classLoader = PluginExpansion.class.getClassLoader();
        for (File jarFile : jarFiles) {
            try (URLClassLoader loader = new URLClassLoader(new URL[]{jarFile.toURI().toURL()}, classLoader);
                 JarInputStream jarInputStream = new JarInputStream(jarFile.toURI().toURL().openStream())) {
                // Each jar's loader delegates to the previous one
                classLoader = loader;
                JarEntry jarEntry;
                while ((jarEntry = jarInputStream.getNextJarEntry()) != null) {
                    String entryName = jarEntry.getName();
                    if (entryName == null || entryName.isEmpty() || !entryName.endsWith(".class")) continue;
                    try {
                        Class<?> loadedClass = loader.loadClass(entryName.substring(0, entryName.lastIndexOf('.')).replace('/', '.'));
                        if (!PluginExpansion.class.isAssignableFrom(loadedClass)) continue;
                        found.computeIfAbsent(jarFile, file -> new ArrayList<>()).add(loadedClass.asSubclass(PluginExpansion.class));
                    } catch (NoClassDefFoundError | IncompatibleClassChangeError ignored) {
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return found;
    }

    private static void setExpansionFolder(OlziePluginAPI plugin) {
        expansionFolder = new File(plugin.getDataFolder() + File.separator + "expansions");
    }

    private static void debugTrace(Throwable throwable) {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        MessageUtils.logMinor(trace.toString());
    }
}
