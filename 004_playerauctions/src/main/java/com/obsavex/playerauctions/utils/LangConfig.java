package com.obsavex.playerauctions.utils;

import com.obsavex.playerauctions.api.OlziePluginAPI;
import com.obsavex.playerauctions.api.auction.AuctionSortType;
import com.obsavex.playerauctions.api.utils.LogLevel;
import com.obsavex.playerauctions.language.PlayerLanguages;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Loads the plug-in's YAML files from its data folder: config.yml, one file per menu (named after
 * its root key), expansions.yml and the language files in lang/. Each file the jar ships is saved
 * from it first when missing. The files are then read through the static getters.
 */
public class LangConfig {

    /**
     * The language used for the console and for players with no language of their own; its file
     * is lang/en.yml.
     */
    public static final String DEFAULT_LANGUAGE = "en";

    /**
     * The level named by settings.debug, or null when debugging is off.
     */
    public static LogLevel debug;

    private static volatile boolean ready;
    private static boolean unlimitedEnabled;

    private static FileConfiguration config;
    private static FileConfiguration backpack;
    private static FileConfiguration bidding;
    private static FileConfiguration category;
    private static FileConfiguration purchaseConfirm;
    private static FileConfiguration auctionConfirm;
    private static FileConfiguration expiredAuctions;
    private static FileConfiguration myAuctions;
    private static FileConfiguration pauction;
    private static FileConfiguration recent;
    private static FileConfiguration startAuction;
    private static FileConfiguration expansionConfig;
    private static Map<String, FileConfiguration> languages = new HashMap<>();

    private final OlziePluginAPI plugin;

    public LangConfig(OlziePluginAPI plugin) {
        this.plugin = plugin;
    }

    /**
     * On the first start the files are read at once on the calling thread. On a reload they are
     * read on an async task. Either way the callback runs on the main thread afterwards, since it
     * registers listeners and commands.
     */
    public void run(boolean first, Runnable after) {
        if (first) {
            this.loadFiles();
            if (after != null) after.run();
            return;
        }
        this.plugin.getPluginScheduler().runTaskAsync(task -> {
            this.loadFiles();
            if (after != null) this.plugin.getPluginScheduler().runTask(after);
        });
    }

    private void loadFiles() {
        config = this.loadFile("config.yml");
        backpack = this.loadFile("backpack.yml");
        bidding = this.loadFile("bidding.yml");
        category = this.loadFile("category.yml");
        purchaseConfirm = this.loadFile("purchase-confirm.yml");
        auctionConfirm = this.loadFile("auction-confirm.yml");
        expiredAuctions = this.loadFile("expiredauctions.yml");
        myAuctions = this.loadFile("myauctions.yml");
        pauction = this.loadFile("pauction.yml");
        recent = this.loadFile("recent.yml");
        startAuction = this.loadFile("startauction.yml");
        expansionConfig = this.loadFile("expansions.yml");

        // Every lang/<code>.yml is a language; the default one is saved from the jar when missing.
        this.loadFile("lang/" + DEFAULT_LANGUAGE + ".yml");
        Map<String, FileConfiguration> loaded = new HashMap<>();
        File[] files = new File(this.plugin.getDataFolder(), "lang").listFiles((dir, name) -> name.endsWith(".yml"));
        if (files != null) {
            for (File file : files) {
                loaded.put(file.getName().substring(0, file.getName().length() - 4), YamlConfiguration.loadConfiguration(file));
            }
        }
        languages = loaded;

        debug = LogLevel.fromName(config.getString("settings.debug"));
        unlimitedEnabled = !config.getStringList("settings.auction.unlimited-items-id").isEmpty();
        ready = true;
    }

    private FileConfiguration loadFile(String name) {
        File file = new File(this.plugin.getDataFolder(), name);
        if (!file.exists() && this.plugin.getResource(name) != null) {
            this.plugin.saveResource(name, false);
        }
        return YamlConfiguration.loadConfiguration(file);
    }

    public static FileConfiguration getConfig() {
        return config;
    }

    /**
     * The default language file.
     */
    public static FileConfiguration getLang() {
        return languages.getOrDefault(DEFAULT_LANGUAGE, new YamlConfiguration());
    }

    /**
     * A player's own language file; the console and other senders get the default one.
     */
    public static FileConfiguration getLang(CommandSender sender) {
        return sender instanceof Player ? getLang(((Player) sender).getUniqueId()) : getLang();
    }

    /**
     * The language file of the code stored for this player; the default one when the player has
     * none or no file of that name exists.
     */
    public static FileConfiguration getLang(UUID uuid) {
        String code = PlayerLanguages.getLanguage(uuid);
        FileConfiguration lang = code == null ? null : languages.get(code);
        return lang == null ? getLang() : lang;
    }

    /**
     * The string at the path, or an empty string when the section or the value is missing.
     */
    public static String getMessage(ConfigurationSection section, String path) {
        return getStringOrDefault(section, path, "");
    }

    public static String getStringOrDefault(ConfigurationSection section, String path, String def) {
        if (section == null) return def;
        return section.getString(path, def);
    }

    public static FileConfiguration getBackpack() {
        return backpack;
    }

    public static FileConfiguration getBidding() {
        return bidding;
    }

    public static FileConfiguration getCategory() {
        return category;
    }

    public static FileConfiguration getPurchaseConfirm() {
        return purchaseConfirm;
    }

    public static FileConfiguration getAuctionConfirm() {
        return auctionConfirm;
    }

    public static FileConfiguration getExpiredAuctions() {
        return expiredAuctions;
    }

    public static FileConfiguration getMyAuctions() {
        return myAuctions;
    }

    public static FileConfiguration getPauction() {
        return pauction;
    }

    public static FileConfiguration getRecent() {
        return recent;
    }

    public static FileConfiguration getStartAuction() {
        return startAuction;
    }

    public static FileConfiguration getExpansionConfig() {
        return expansionConfig;
    }

    /**
     * True once the files have been read.
     */
    public static boolean isReady() {
        return ready;
    }

    /**
     * True when settings.auction.unlimited-items-id lists any auction.
     */
    public static boolean isUnlimitedEnabled() {
        return unlimitedEnabled;
    }

    public static boolean isDebugEnabled() {
        return debug != null;
    }

    /**
     * True when settings.order-name names at least one sort type.
     */
    public static boolean isSortingEnabled() {
        return !AuctionSortType.getTypes(config).isEmpty();
    }

    /**
     * Whether player inventories are re-sent after items were taken out of them
     * (settings.update-inventory, on by default).
     */
    public static boolean shouldUpdateInventory() {
        return config.getBoolean("settings.update-inventory", true);
    }
}
