package com.obsavex.playerauctions.menu;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The smallest plug-in a menu tracker can belong to.
 */
public class MenuTestPlugin extends JavaPlugin {
}
