package com.obsavex.playerauctions.api.expansion;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.obsavex.playerauctions.api.OlziePluginAPI;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * An expansion linked with PlayerAuctions.
 */
public abstract class PluginExpansion {

    @JsonIgnore
    public OlziePluginAPI plugin;
    @JsonIgnore
    public ExpansionRegistry registry;
    @JsonIgnore
    public FileConfiguration expansionConfig;
    @JsonIgnore
    public FileConfiguration config;
    public boolean integrated;
    public String version;
    @JsonIgnore
    public File file;

    /**
     * Returns true if this expansion is enabled and ready to be used.
     *
     * @return true if this expansion is ready for use, false if not
     */
    public abstract boolean isEnabled();

    public abstract String getName();

    public abstract void onLoad();

    public void onPreLoad() {}

    public void unload() {
        this.registry.unregisterExpansion(this.getName());
    }

    public void onUnload() {}

}
