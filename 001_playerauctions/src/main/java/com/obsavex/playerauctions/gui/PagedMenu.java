/*
 * Base for paged menus that read their size, title, blacklisted slots and enabled flag from a
 * config section. Opening is refused when canOpen fails. Clicks on the configured previous-page or
 * next-page slots turn the page before any other click handling.
 */
package com.obsavex.playerauctions.gui;

import com.obsavex.playerauctions.gui.base.menu.BaseMenu;
import com.obsavex.playerauctions.gui.base.menu.InventoryMenu;
import com.obsavex.playerauctions.utils.ConfigUtils2;
import com.obsavex.playerauctions.utils.NumberParser;
import com.obsavex.playerauctions.utils.text.ColorFormatter;

import java.util.function.Function;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

public abstract class PagedMenu extends BaseMenu implements MenuItemConfig {

    private final boolean enabled;
    protected ConfigurationSection config;

    public PagedMenu(ConfigurationSection section) {
        // Rows are the size divided by 9 with integer division, so the default 9 gives 1 row and
        // 54 gives 6. Blacklisted slot strings that fail to parse become -1. InventoryManager must
        // already be constructed, because its static instance is passed here.
        super(
                section.getInt("size", 9) / 9,
                ColorFormatter.colorize(section.getString("title", "")),
                section.getStringList("blacklisted-slots").stream()
                        .map(str -> NumberParser.parseOrDefault(str, -1))
                        .collect(Collectors.toList()),
                InventoryManager.getInstance()
        );

        this.enabled = section.getBoolean("enabled", true);
        this.config = section;
        this.guiInventory.setOption("needed_page_items", section.getBoolean("show-needed-page-items"));
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public ConfigurationSection getConfig() {
        return this.config;
    }

    @Override
    public InventoryMenu open(Player player) {
        // The cast picks the title-function overload, which is where the canOpen check happens.
        return this.open(player, (Function<String, String>) null);
    }

    @Override
    public InventoryMenu open(Player player, Function<String, String> titleFunction) {
        if (!this.canOpen(player)) return null;
        return super.open(player, titleFunction);
    }

    @Override
    public boolean onClick(InventoryClickEvent event, InventoryMenu menu) {
        int slot = event.getSlot();
        Player player = (Player) event.getWhoClicked();
        // Previous-page slots are checked first, so a slot listed under both buttons only goes
        // back a page.
        if (ConfigUtils2.getSlotList(this.config, "clickable-items.previous-page.slot").contains(slot)) {
            this.previousPage(player);
            return true;
        } else if (ConfigUtils2.getSlotList(this.config, "clickable-items.next-page.slot").contains(slot)) {
            this.nextPage(player);
            return true;
        }
        return super.onClick(event, menu);
    }
}
