package com.obsavex.playerauctions.gui;

import com.obsavex.playerauctions.gui.core.menu.GuiInventory;
import com.obsavex.playerauctions.gui.core.menu.InventoryGui;
import com.obsavex.playerauctions.utils.ItemUtils;
import com.obsavex.playerauctions.utils.NumberParser;
import com.obsavex.playerauctions.utils.color.ColorUtils;

import java.util.function.Function;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

public abstract class AbstractPagedGui extends InventoryGui implements Pageable {

    private final boolean enabled;
    protected ConfigurationSection config;

    public AbstractPagedGui(ConfigurationSection config) {
        // The size is turned into rows: 27 gives 3, and the default 9 gives 1. Blacklisted slots
        // that don't parse become -1 and are dropped.
        super(config.getInt("size", 9) / 9,
                ColorUtils.translate(config.getString("title", "")),
                config.getStringList("blacklisted-slots").stream()
                        .map(s -> NumberParser.parseInt(s, -1))
                        .filter(i -> i >= 0)
                        .collect(Collectors.toList()),
                GuiManager.getInstance());

        this.enabled = config.getBoolean("enabled", true);
        this.config = config;

        // Bukkit's getBoolean returns false when the key is absent.
        this.settings.set("needed_page_items", config.getBoolean("show-needed-page-items"));
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public ConfigurationSection getConfig() {
        return config;
    }

    @Override
    public GuiInventory openFor(Player player) {
        return this.openFor(player, (Function<String, String>) null);
    }

    @Override
    public GuiInventory openFor(Player player, Function<String, String> titleReplacer) {
        // Returns null when canOpen refuses the player.
        if (!this.canOpen(player)) return null;
        return super.openFor(player, titleReplacer);
    }

    @Override
    public boolean onClick(InventoryClickEvent event, GuiInventory inventory) {
        int clickedSlot = event.getSlot();
        Player player = (Player) event.getWhoClicked();

        // Previous page is checked first, so a slot listed under both keys goes back a page. Both
        // branches return true without calling super.
        if (ItemUtils.getSlots(config, "clickable-items.previous-page.slot").contains(clickedSlot)) {
            this.previousPage(player);
            return true;
        }

        if (ItemUtils.getSlots(config, "clickable-items.next-page.slot").contains(clickedSlot)) {
            this.nextPage(player);
            return true;
        }

        return super.onClick(event, inventory);
    }

}
