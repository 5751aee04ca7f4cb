package com.obsavex.playerauctions.core;

import com.obsavex.playerauctions.DatabaseManager;
import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.expansion.AProductProvider;
import com.obsavex.playerauctions.api.expansion.Expansion;
import com.obsavex.playerauctions.api.expansion.ExpansionRegistry;
import com.obsavex.playerauctions.auction.ItemProductProvider;
import com.obsavex.playerauctions.commands2.AuctionPlaceholders;
import com.obsavex.playerauctions.commands2.DataBridgeIntegration;
import com.obsavex.playerauctions.commands2.Integration;
import com.obsavex.playerauctions.commands2.SignPromptIntegration;
import com.obsavex.playerauctions.commands.hooks.EconomyHook;
import com.obsavex.playerauctions.utils.AuctionUtils;
import com.obsavex.playerauctions.utils.ConfigUtils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.configuration.ConfigurationSection;

@SuppressWarnings("all")
public class CurrencyRegistry extends ExpansionRegistry {

  private final List<Expansion> expansions = Collections.synchronizedList(new ArrayList<>());
  private List<ACurrency> currencies;
  private List<AProductProvider> productProviders;
  private final File expansionFolder;

  public CurrencyRegistry(DatabaseManager databaseManager, AuctionManager auctionManager) {
    List<Integration> integrations = new ArrayList<>(Arrays.asList(new AuctionPlaceholders(), new EconomyHook(),
        new DataBridgeIntegration(databaseManager, auctionManager)));
    try {
      integrations.add(new SignPromptIntegration());
    } catch (Throwable ignored) {}
    integrations.removeIf(integration -> !integration.isAvailable() && !integration.isEnabled());
    integrations.forEach(Integration::register2);
    this.registerExpansion(new ItemProductProvider());

    this.expansionFolder = new File(databaseManager.getDataFolder() + File.separator + "expansions");
    if (!this.expansionFolder.exists()) this.expansionFolder.mkdirs();

    this.downloadExpansions(ConfigUtils.getExpansionConfig().getConfigurationSection("converters"), null);
    this.downloadExpansions(ConfigUtils.getExpansionConfig().getConfigurationSection("expansions"), null);
    this.downloadExpansions(ConfigUtils.getExpansionConfig().getConfigurationSection("currencies"), "currency");
    this.downloadExpansions(ConfigUtils.getExpansionConfig().getConfigurationSection("products"), null);
    this.loadExpansionJars();
    this.currencies = this.findExpansions(ACurrency.class, false);
    this.productProviders = this.findExpansions(AProductProvider.class, false);
  }

  /**
   * Download the jar of every enabled entry in the given section of the expansion config
   *
   * @param config The config section listing the expansions
   * @param expansionAfterKey Suffix appended to each key, or null to use the section name without its last character
   */
  private void downloadExpansions(ConfigurationSection config, String expansionAfterKey) {
    if (config == null) return;

    for (String expansion : config.getKeys(false)) {
      if (!config.getBoolean(expansion + ".enabled")) continue;

      String url = "https://cdn.playerauctions.example/playerauctions/expansions/" +
              expansion + (expansionAfterKey == null ? config.getName().substring(0, config.getName().length() - 1) : expansionAfterKey) + ".jar";

      String name = expansion + (expansionAfterKey == null ? config.getName().substring(0, config.getName().length() - 1) :
              expansionAfterKey);
      File expansionFile = new File(this.expansionFolder, name + ".jar");
      HttpURLConnection connection = null;
      try {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.addRequestProperty("User-Agent", "Mozilla/4.0");
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        long fileTime = expansionFile.lastModified();
        long urlTime = connection.getLastModified();
        if (urlTime == fileTime) {
          AuctionUtils.log("Found same time for " + name + ", file modified " + fileTime + ", url modified " + urlTime);
          continue;
        }
        AuctionUtils.log("Downloading update for " + name);
        try (InputStream in = connection.getInputStream()) {
          Files.copy(in, expansionFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        expansionFile.setLastModified(urlTime);
      } catch (Exception error) {
        AuctionUtils.logError("There has been an issue while trying to download files from " +  url + ": " + error.getMessage() + ". Turn on debug mode" +
            " in the config.yml for the stack trace.");
        if (ConfigUtils.debugMode == null) continue;
        error.printStackTrace();
      } finally {
        if (connection != null) connection.disconnect();
      }
    }
  }

  /**
   * Unregister the expansion by its given name.
   *
   * @param name The name of the expansion to unregister.
   */
  @Override
  public void unregisterExpansion(String name) {
    Expansion expansion = this.expansions.stream().filter(it -> it.getName().equals(name)).findFirst().orElse(null);
    if (expansion == null) return;
    expansion.unload();
    this.expansions.remove(expansion);
    if (this.currencies == null || this.productProviders == null || (!(expansion instanceof ACurrency) && !(expansion instanceof AProductProvider))) return;
    this.currencies = this.findExpansions(ACurrency.class, false);
    this.productProviders = this.findExpansions(AProductProvider.class, false);
  }

  /**
   * Get a list of all the registered currencies
   *
   * @return All the registered currencies
   */
  public List<ACurrency> getCurrencies() {
    return this.currencies;
  }

  /**
   * Get a list all the registered product providers
   *
   * @return All the registered product providers
   */
  public List<AProductProvider> getProductProviders() {
    return this.productProviders;
  }

  @Override
  public <T extends Expansion> List<T> getExpansions(Class<T> expansionClass) {
    return this.findExpansions(expansionClass, true);
  }

  /**
   * Find all registered expansions of the given type
   *
   * @param expansionClass The expansion type to look for
   * @param cache Whether the cached currency or product provider list may be returned
   * @return All matching registered expansions
   * @param <T> The expansion class to be found
   */
  public <T extends Expansion> List<T> findExpansions(Class<T> expansionClass, boolean cache) {
    if (expansionClass.equals(ACurrency.class) && this.currencies != null && cache) return (List<T>)(List<?>) this.currencies;
    if (expansionClass.equals(AProductProvider.class) && this.productProviders != null && cache) return (List<T>)(List<?>) this.productProviders;
    return this.streamExpansions(expansionClass).collect(Collectors.toList());
  }

  /**
   * Execute an action for an expansion
   *
   * @param expansionClass The expansion class to listen for
   * @param consumer The consumer to run for the expansion
   * @param <T> The expansion type
   */
  @Override
  public <T extends Expansion> void executeExpansionAction(Class<T> expansionClass, Consumer<? super T> consumer) {
    this.streamExpansions(expansionClass).forEach(expansion -> {
      AuctionUtils.log("Executing expansion action for: " + expansion.getName());
      consumer.accept(expansion);
    });
  }

  /**
   * Stream all registered expansions that are instances of the given class
   *
   * @param expansionClass The expansion class to look for
   * @return The matching expansions
   */
  public <T extends Expansion> Stream<T> streamExpansions(Class<T> expansionClass) {
    AuctionUtils.log("Looking for expansion stream " + expansionClass);
    return this.expansions.stream().filter(expansion -> {
      AuctionUtils.log("Expansion stream " + expansion.getClass());
      return expansionClass.isAssignableFrom(expansion.getClass());
    }).map(expansion -> (T) expansion);
  }

  /**
   * Register your integration to the {@link ExpansionRegistry}
   *
   * @param expansion The instance of your integration
   */
  @Override
  public void registerExpansion(Expansion expansion) {
    this.setupExpansion(expansion, true);
  }

  /**
   * Setup an expansion for use with {@link ExpansionRegistry}
   *
   * @param expansion The instance of your integration
   */
  public void setupExpansion(Expansion expansion, boolean isDefault) {
    expansion.plugin = AuctionManager.getInstance2().getPlugin();
    expansion.api = AuctionManager.getInstance2();
    expansion.registry = this;
    expansion.config = ConfigUtils.getConfig();
    expansion.expansionConfig = ConfigUtils.getExpansionConfig();
    expansion.integrated = isDefault;
    if (!expansion.isEnabled()) {
      AuctionUtils.log("Found " + expansion.getName() + " but its not enabled");
      return;
    }
    if (this.streamExpansions(expansion.getClass()).anyMatch(it -> it.getName().equals(expansion.getName()))) {
      AuctionUtils.log("Found " + expansion.getName() + " but its not enabled");
      return;
    }

    if (!isDefault) AuctionUtils.logError("Found " + expansion.getName() + " integrating support...");

    this.expansions.add(expansion);
    try {
      expansion.load();
    } catch (Throwable ignored) { ignored.printStackTrace(); }
    if (this.currencies == null || this.productProviders == null || (!(expansion instanceof ACurrency) && !(expansion instanceof AProductProvider))) return;
    this.currencies = this.findExpansions(ACurrency.class, false);
    this.productProviders = this.findExpansions(AProductProvider.class, false);
  }

  /**
   * Shutdown all the expansions that are registered
   */
  @Override
  public void shutdownExpansions() {
    this.expansions.forEach(Expansion::unload);
    this.expansions.clear();
  }

  /**
   * Get the Vault permission instance held by the Vault hook
   *
   * @return Permission instance
   */
  @Override
  public Permission getVaultExpansionPermission() {
    return EconomyHook.permission;
  }

  /**
   * Get the Vault economy instance held by the Vault hook
   *
   * @return Economy instance
   */
  @Override
  public Economy getVaultExpansionEconomy() {
    return EconomyHook.economy;
  }

  /**
   * Get the Vault chat instance held by the Vault hook
   *
   * @return Chat instance
   */
  @Override
  public Chat getVaultExpansionChat() {
    return EconomyHook.chat;
  }

  /**
   * Loads expansions from the `/expansions` folder, and adding them to the list of expansions if found
   */
  public void loadExpansionJars() {
    Callable<HashMap<File, List<Class<? extends Expansion>>>> expansionCallable = () -> {
      try {
        if (!this.expansionFolder.exists()) return new HashMap<>();

        File[] files = this.expansionFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (files == null) return new HashMap<>();

        HashMap<File, List<Class<? extends Expansion>>> expansionMap = new HashMap<>();

        for (File file : files) {
          try (URLClassLoader loader = new URLClassLoader(new URL[]{ file.toURI().toURL() }, Expansion.class.getClassLoader());
               JarInputStream jis = new JarInputStream(file.toURI().toURL().openStream())) {

            JarEntry entry;
            while ((entry = jis.getNextJarEntry()) != null) {
              String name = entry.getName();
              if (name == null || name.isEmpty() || !name.endsWith(".class")) continue;

              try {
                String classPath = name.substring(0, name.lastIndexOf('.')).replace('/', '.');
                Class<?> expansionClass = loader.loadClass(classPath);

                if (!Expansion.class.isAssignableFrom(expansionClass)) continue;

                expansionMap.computeIfAbsent(file, k -> new ArrayList<>())
                    .add(expansionClass.asSubclass(Expansion.class));

              } catch (NoClassDefFoundError | IncompatibleClassChangeError ignored) {
              } catch (Throwable error) {
                error.printStackTrace();
              }
            }
          }
        }

        return expansionMap;
      } catch (Exception error) {
        throw new CompletionException(error);
      }
    };
    
    try {
      expansionCallable.call().forEach((file, classes) -> classes.forEach(expansionClass -> {
        try {
          this.setupExpansion(expansionClass.getDeclaredConstructor().newInstance(), false);
        } catch (Throwable error) {
          if (ConfigUtils.debugMode == null) return;
          error.printStackTrace();
        }
      }));
    } catch (Exception error) {
      error.printStackTrace();
    }
  }
}
