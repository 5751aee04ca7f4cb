package com.obsavex.playerauctions.api.expansion;

import com.obsavex.playerauctions.api.PlayerAuctionsAPI;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * This is the base class to extend in your plugin for your expansion to work.<br>
 */
public abstract class Expansion {

    /**
     * This is the main plugin instance.<br>
     */
    public JavaPlugin plugin;
    /**
     * This is the main API of the {@link PlayerAuctionsAPI PlayerAuctionsAPI}.<br>
     */
    public PlayerAuctionsAPI api;
    /**
     * This is the expansion registry of the {@link ExpansionRegistry expansionRegistry}.<br>
     */
    public ExpansionRegistry registry;
    /**
     * This is the configuration file for the expansion.<br>
     */
    public FileConfiguration expansionConfig;
    /**
     * This is the plugin's configuration file.<br>
     */
    public FileConfiguration config;
    /**
     * True if the expansion has been integrated.<br>
     */
    public boolean integrated;

    /**
     * Return true if the expansion should be enabled in the plugin.<br>
     *
     * @return true if the expansion is enabled.<br>
     */
    public abstract boolean isEnabled();

    /**
     * This is the name of the expansion.<br>
     *
     * @return the name of the expansion.<br>
     */
    public abstract String getName();

    /**
     * Loads the expansion.
     */
    public abstract void load();

    /**
     * Use this method to stop any running processes of the expansion when it is unloaded.<br>
     */
    public void unload() {}

}
