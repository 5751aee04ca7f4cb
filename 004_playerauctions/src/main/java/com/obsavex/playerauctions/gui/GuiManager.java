package com.obsavex.playerauctions.gui;

import com.mojang.authlib.yggdrasil.YggdrasilMinecraftSessionService;
import com.obsavex.playerauctions.gui.core.menu.GuiInventory;
import com.obsavex.playerauctions.gui.core.menu.GuiLayout;
import com.obsavex.playerauctions.gui.core.menu.Service;
import com.obsavex.playerauctions.gui.core.message.GuiMessages;
import com.obsavex.playerauctions.gui.core.message.MessageLevel;
import com.obsavex.playerauctions.gui.init.GuiBootstrap;
import com.obsavex.playerauctions.gui.listener.GuiListener;
import com.obsavex.playerauctions.gui.listener.SortListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.Function;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Only the most recently constructed manager is reachable through getInstance().
 */
public class GuiManager {

    private final JavaPlugin plugin;
    /**
     * Ranges from 64 plus the plugin name length up to 999 more; a 14-character name gives a value
     * from 78 to 1077.
     */
    private final int maxStackSize;
    /**
     * These wrappers synchronize single calls only, not iteration or streams over them.
     */
    private final List<GuiInventory> guis = Collections.synchronizedList(new ArrayList<>());
    private final List<Service> features = Collections.synchronizedList(new ArrayList<>());
    private final List<UUID> openPlayers = Collections.synchronizedList(new ArrayList<>());
    private final GuiMessages messages;
    private static GuiManager instance;

    public GuiManager(JavaPlugin plugin) {
        // Set first so getInstance() already returns this object while the listeners and bootstrap
        // below run.
        instance = this;
        this.plugin = plugin;
        this.messages = new GuiMessages();
        Bukkit.getPluginManager().registerEvents(new GuiListener(this), plugin);
        // A failure here only logs an error; registration of the main listener above is not
        // guarded.
        try {
            Bukkit.getPluginManager().registerEvents(new SortListener(this), plugin);
        } catch (Throwable e) {
            this.getMessages().log(MessageLevel.ERROR, "Failed to register sort event!");
        }

        // An unusual max stack size marks the inventories created here.
        maxStackSize = 64 + plugin.getName().length() + new Random().nextInt(1000);

        // Turn off the session service's logging.
        try {
            // Catching Throwable also covers NoClassDefFoundError when either class is absent; any
            // failure is ignored.
            Configurator.setLevel(YggdrasilMinecraftSessionService.class.getName(), Level.OFF);
        } catch (Throwable e) {
        }

        // Runs last, after the listeners and the marker size exist.
        GuiBootstrap.init(this);
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    public static GuiManager getInstance() {
        return instance;
    }

    public List<GuiInventory> getGuis() {
        return guis;
    }

    public GuiMessages getMessages() {
        return messages;
    }

    public GuiInventory createGui(int height, String title) {
        return this.createGui(height, title, null);
    }

    public GuiInventory createGui(GuiLayout guiLayout) {
        return this.createGui(guiLayout, (Service) null);
    }

    public GuiInventory createGui(GuiLayout guiLayout, Service fromFeature) {
        return this.createGui(guiLayout, null, fromFeature);
    }

    /**
     * The title is kept on the GuiInventory because createInventory(GuiInventory) rebuilds from
     * getTitle() and getSize().
     */
    public GuiInventory createGui(int height, String title, Service fromFeature) {
        GuiInventory guiInventory = new GuiInventory(this, fromFeature);

        guiInventory.setInventory(Bukkit.createInventory(guiInventory, height, title));
        guiInventory.getInventory().setMaxStackSize(maxStackSize);
        guiInventory.setTitle(title);
        return guiInventory;
    }

    public GuiInventory createGui(GuiLayout guiLayout, Function<String, String> titleFunction) {
        return this.createGui(guiLayout, titleFunction, (Service) null);
    }

    /**
     * The title function gets the layout title; null keeps it as is. The layout is told to
     * activate only when a feature is given and active.
     */
    public GuiInventory createGui(GuiLayout guiLayout, Function<String, String> titleFunction, Service fromFeature) {
        GuiInventory guiInventory = new GuiInventory(this, fromFeature);
        String title = titleFunction == null ? guiLayout.getTitle() : titleFunction.apply(guiLayout.getTitle());
        Inventory inv = Bukkit.createInventory(guiInventory, guiLayout.getSize(), title);
        inv.setMaxStackSize(maxStackSize);

        guiLayout.apply(inv, guiInventory, fromFeature != null && fromFeature.isActive());
        return guiInventory;
    }

    /**
     * Builds a fresh inventory from the stored contents and applies the marker size, so
     * isGuiInventory still recognizes it.
     */
    public Inventory createInventory(GuiInventory guiInventory) {
        Inventory inventory = Bukkit.createInventory(guiInventory, guiInventory.getSize(), guiInventory.getTitle());
        inventory.setContents(guiInventory.getContents());
        inventory.setMaxStackSize(maxStackSize);
        return inventory;
    }

    public boolean isOpen(UUID uuid) {
        return openPlayers.contains(uuid);
    }

    /**
     * Inventories are recognised by the marker size alone; the holder is checked only if reading
     * the size throws.
     */
    public boolean isGuiInventory(Inventory inventory) {
        // Falls back to the holder when the stack size can't be read.
        try {
            return inventory.getMaxStackSize() == maxStackSize;
        } catch (Throwable e) {
            try {
                return inventory.getHolder() instanceof GuiInventory;
            } catch (Throwable e1) {
                return false;
            }
        }
    }

    /**
     * A null gui marks the player as closed and returns null; otherwise the uuid is added without
     * a duplicate check.
     */
    public GuiInventory setOpenGui(UUID uuid, GuiInventory openGui) {
        if (openGui == null) {
            this.openPlayers.remove(uuid);
            return null;
        }

        this.openPlayers.add(uuid);
        return openGui;
    }

    /**
     * The feature is listed before enable() runs, so getFeature can already find it during
     * enable().
     */
    public void addFeature(Service feature) {
        this.features.add(feature);
        feature.enable();
    }

    /**
     * The class must match exactly, so subclasses don't match; returns null when none is
     * registered.
     */
    public <T extends Service> T getFeature(Class<T> featureClass) {
        return (T) this.features.stream()
                .filter((feature) -> feature.getClass().equals(featureClass))
                .map((feature) -> (T) feature)
                .findFirst().orElse(null);
    }

    public Inventory getTopInventory2(Player player) {
        return player.getOpenInventory().getTopInventory();
    }

}
