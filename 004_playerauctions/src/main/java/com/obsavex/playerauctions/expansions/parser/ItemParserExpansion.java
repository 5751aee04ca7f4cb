package com.obsavex.playerauctions.expansions.parser;

import com.obsavex.playerauctions.api.expansion.PluginExpansion;

import org.bukkit.inventory.ItemStack;

/**
 * An expansion that turns a material name from the configuration into a custom item, for example
 * one made by another plug-in. The first enabled parser to return an item wins.
 */
public abstract class ItemParserExpansion extends PluginExpansion {

    /**
     * Returns the item the name stands for, or null to leave the name to the next parser or to the
     * plain material.
     */
    public abstract ItemStack parseItem(String name);
}
