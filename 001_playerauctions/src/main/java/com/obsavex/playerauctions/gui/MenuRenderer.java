/*
 * Turns configuration sections into cached menu items and then renders them for each viewer,
 * filling in placeholders, checking view requirements and handling page buttons and auction-limit
 * fillers. cacheItems must run first: it stores every configured item in the GuiInventory, keyed
 * by slot and stacked by index, together with its requirements. addItemsToInventory later walks
 * those stacks for one player and passes the chosen entry to setItemInSlots. setItemInSlots clones
 * nothing itself; it rewrites skull owner, lore and name on the item it receives and places it in
 * the MenuButton. Titles are built separately by parseTitleWithItems, and refreshGui either
 * reopens the current menu or closes the inventory with a short readiness lock.
 */
package com.obsavex.playerauctions.gui;

import com.obsavex.playerauctions.DatabaseManager;
import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.AuctionSortType;
import com.obsavex.playerauctions.api.player.AGUIPlayer;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.commands2.AuctionPlaceholders;
import com.obsavex.playerauctions.core.AuctionManager;
import com.obsavex.playerauctions.gui.base.MenuButton;
import com.obsavex.playerauctions.gui.base.Requirement;
import com.obsavex.playerauctions.gui.base.inventory.GuiInventory;
import com.obsavex.playerauctions.gui.base.inventory.GuiItem;
import com.obsavex.playerauctions.gui.base.inventory.InventoryMenu;
import com.obsavex.playerauctions.requirement.RequirementType;
import com.obsavex.playerauctions.model.GuiPlayer;
import com.obsavex.playerauctions.utils.AuctionUtils;
import com.obsavex.playerauctions.utils.ConfigUtils;
import com.obsavex.playerauctions.utils.ConfigUtils2;
import com.obsavex.playerauctions.utils.LogLevel;
import com.obsavex.playerauctions.utils.color.ColorFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public interface MenuRenderer {

    /**
     * Root section every loader reads from: the two item sections, each "enter-" key, "search",
     * "limit-placeholder" and "available-placeholder".
     */
    ConfigurationSection getConfig();

    /**
     * Slot-indexed store of cached items: cacheItems appends entries per slot, and
     * addItemsToInventory reads them back by index from getLastIndex(slot) down to 0.
     */
    GuiInventory getGuiInventory();

    String getTitle();
    
    /**
     * Caches up to four sources in this order: itemSection, otherItemSection, every top-level
     * "enter-" key that is enabled, and "search.item" when search is enabled. Each item is added
     * to every slot it lists together with its view requirements, so one slot can hold several
     * stacked entries. A null section name skips that source.
     */
    default void cacheItems(String itemSection, String otherItemSection) {
        AuctionUtils.debug("Caching items for " + this.getGuiInventory().getName(), LogLevel.MAJOR);

        try {
            if (itemSection != null) {
                ConfigurationSection section = this.getConfig().getConfigurationSection(itemSection);
                // A missing section gives an empty loop instead of a NullPointerException.
                for (String key : section == null ? Collections.<String>emptyList() : section.getKeys(false)) {
                    ConfigurationSection itemClickSection = section.getConfigurationSection(key);
                    ConfigurationSection require = itemClickSection == null ? null : itemClickSection.getConfigurationSection("view-requirements");
    
                    ItemStack item = ConfigUtils2.loadItem(itemClickSection, true);
    
                    // Slot -1 is dropped, and when loadItem returned null every slot of the key is
                    // skipped.
                    ConfigUtils2.getSlots(section, key + ".slot").stream().filter(slot -> item != null && slot != -1).forEach(slot -> {
                        AuctionUtils.debug("Caching item " + item + " - " + key + " for slot " + slot, LogLevel.MAJOR);
                        this.getGuiInventory().addItem(slot, item, RequirementType.loadRequirements(require));
                    });
                }
            }
    
            if (otherItemSection != null) {
                ConfigurationSection section = this.getConfig().getConfigurationSection(otherItemSection);
                for (String key : section == null ? Collections.<String>emptyList() : section.getKeys(false)) {
                    // Only for the config named "pauction": keys starting with "category" are
                    // skipped while the category menu is disabled, and "myauctions" while
                    // my-auctions is disabled, so those buttons are never cached.
                    if (this.getConfig().getName().equals("pauction")) {
                        if ((key.startsWith("category") && !ConfigUtils.getCategoryConfig().getBoolean("category.enabled")) 
                            || (key.equals("myauctions") && !ConfigUtils.getMyAuctionsConfig().getBoolean("myauctions.enabled"))) {
                            AuctionUtils.debug("Ignoring item placement for " + key, LogLevel.MAJOR);
                            continue;
                        }
                    }
    
                    ConfigurationSection clickSection = section.getConfigurationSection(key);
                    ConfigurationSection require = clickSection == null ? null : clickSection.getConfigurationSection("view-requirements");
                    ItemStack item = ConfigUtils2.loadItem(clickSection, true);
    
                    ConfigUtils2.getSlots(section, key + ".slot").stream().filter(slot -> item != null && slot != -1).forEach(slot -> {
                        AuctionUtils.debug("Caching other item " + item + " - " + key + " for slot " + slot, LogLevel.MAJOR);
                        this.getGuiInventory().addItem(slot, item, RequirementType.loadRequirements(require));
                        // For example, key "previous-page" stores "previous" and "next-page"
                        // stores "next" as the slot's page_item, which addItemsToInventory
                        // compares against.
                        if (key.contains("-page")) {
                            this.getGuiInventory().setData(slot, "page_item", key.split("-page")[0]);
                        }
                    });
                }
            }
        } catch (Exception e) {
            // The try covers only the first two sources: an exception there stops the remaining
            // keys of that section, while enter and search items below are still cached.
            AuctionUtils.log(e.getMessage());
        }

        for (String key : this.getConfig().getKeys(false)) {
            if (!key.startsWith("enter-")) continue;

            // For enter items the item sits under "item", and its slot list is read relative to
            // that subsection as "slot".
            ConfigurationSection section = this.getConfig().getConfigurationSection(key);
            if (section == null || !section.getBoolean("enabled")) continue;

            ConfigurationSection itemClickSection = section.getConfigurationSection("item");
            ItemStack item = ConfigUtils2.loadItem(itemClickSection, true);
            ConfigurationSection require = itemClickSection == null ? null : itemClickSection.getConfigurationSection("view-requirements");

            ConfigUtils2.getSlots(itemClickSection, "slot").stream().filter(slot -> item != null && slot != -1).forEach(slot -> {
                AuctionUtils.debug("Caching enter " + item + " for slot " + slot, LogLevel.MAJOR);
                this.getGuiInventory().addItem(slot, item, RequirementType.loadRequirements(require));
            });
        }

        // When search is disabled, nothing else is cached; the search slot is read from the full
        // path "search.item.slot" on the root config.
        if (!this.getConfig().getBoolean("search.enabled")) return;

        ConfigurationSection section = this.getConfig().getConfigurationSection("search.item");
        ItemStack item = ConfigUtils2.loadItem(section, true);
        ConfigurationSection require = section == null ? null : section.getConfigurationSection("view-requirements");

        ConfigUtils2.getSlots(this.getConfig(), "search.item.slot").stream().filter(slot -> item != null && slot != -1).forEach(slot -> {
            AuctionUtils.debug("Caching search " + item + " for slot " + slot, LogLevel.MAJOR);
            this.getGuiInventory().addItem(slot, item, RequirementType.loadRequirements(require));
        });
    } 

    /**
     * Builds one lazy stream and adds a map stage per placeholder, so all replacements apply in
     * list order when collect runs. Placeholders and replacements pair by index; a shorter
     * replacements list throws IndexOutOfBoundsException. Each replacement is colored before use.
     */
    default List<String> replacePlaceholders(List<String> list, List<String> placeholders, List<String> replacements) {
        List<String> newList = new ArrayList<>(list);
        boolean emptyLineRemoved = ConfigUtils.getConfig().getBoolean("settings.empty-line-removed");
        // Lines that are empty once colors are stripped are removed before any substitution.
        if (emptyLineRemoved)
            newList.removeIf(line -> ChatColor.stripColor(line).isEmpty());

        Stream<String> stream = newList.stream();
        for (int i = 0; i < placeholders.size(); i++) {
            String placeholder = placeholders.get(i),
                replacement = ColorFormatter.color(replacements.get(i));

            stream = stream.map(line -> {
                if (!line.contains(placeholder)) {
                    return line;
                }
                return line.replace(placeholder, replacement);
            });

            // ArrayList streams bind to their source only when traversed, so removing a line here
            // still affects the final collect. For example, lore ["Seller: %seller%", "x"] with an
            // empty replacement returns ["x"]. Only the first line containing the placeholder is
            // dropped.
            if (replacement.isEmpty() && emptyLineRemoved) {
                newList.remove(newList.stream().filter(lines -> lines.contains(placeholder)).findFirst().orElse(null));
            }
        }

        return stream.collect(Collectors.toList());
    }


    /**
     * Returns the target player's record when this viewer is inspecting someone else, otherwise
     * the viewer's own. It supplies the name for [viewer], %viewer% and the skull owner.
     */
    default APlayer getAuctionPlayer2(GuiPlayer player) {
        return player.getTargetUUID() != null ? AuctionManager.getInstance2().getAuctionPlayer(player.getTargetUUID()) :
            player.getAuctionPlayer();
    }

    default String parseTitle(String title, AGUIPlayer guiPlayer) {
        return this.parseTitleWithItems(title, guiPlayer, null);
    }
    
    /**
     * maxPages is counted only for a ConfiguredSearchMenu given items, and the stored page is
     * clamped to maxPages-1. For example, a stored page of 5 with 3 pages gives page 2, shown as
     * "3" of "3". With null items maxPages is 0 and page becomes -1, so both [page] and [pages]
     * show 0; other menus keep -1 and also show page 0.
     */
    default String parseTitleWithItems(String title, AGUIPlayer guiPlayer, List<GuiItem.ItemPlacement> items) {
        int maxPages = 0;
        if (items != null && this instanceof ConfiguredSearchMenu) {
            maxPages = GuiItem.PlacementCounter.countPages(items, (ConfiguredSearchMenu) this);
        }
        int page = -1;
        if (this instanceof ConfiguredSearchMenu) {
            // The cast to GuiPlayer throws ClassCastException for any other AGUIPlayer
            // implementation.
            page = ((ConfiguredSearchMenu) this).getViewState(((GuiPlayer) guiPlayer).getTargetUUID()).getPage();
            if (page > maxPages - 1) {
                page = maxPages - 1;
            }
        }

        // The bracket tokens are replaced first, then AuctionPlaceholders runs for the viewer's
        // own player. A null category, search or sort shows "N/A".
        String newTitle = new AuctionPlaceholders().setPlaceholders((OfflinePlayer) guiPlayer.getAuctionPlayer().getPlayer(), (title.replace("[viewer]", this.getAuctionPlayer2((GuiPlayer) guiPlayer).getName())
            .replace("[page]", AuctionUtils.formatNumber(page + 1)).replace("[pages]", AuctionUtils.formatNumber(maxPages))
            .replace("[category]", guiPlayer.getCategory() == null ? "N/A" : guiPlayer.getCategory().getName())
            .replace("[search]", guiPlayer.getSearch() == null ? "N/A" : guiPlayer.getSearch())
            .replace("[sort]", guiPlayer.getSortType() == null ? "N/A" : guiPlayer.getSortType().getName(ConfigUtils.getConfig()))));
        
        return newTitle;
    }

    /**
     * Fills empty slots past the player's auction limit with the limit item, and optionally fills
     * slots within the limit with the available item. It returns inv untouched when the limit item
     * is missing or disabled.
     */
    default InventoryMenu addLimitPlaceholders(InventoryMenu inv, List<Integer> disabledSlots, APlayer player, List<GuiItem.ItemPlacement> itemPlacements) {
        ItemStack limitItem = ConfigUtils2.loadItem(this.getConfig().getConfigurationSection("limit-placeholder"), true);
        if (limitItem == null || !this.getConfig().getBoolean("limit-placeholder.enabled")) {
            return inv;
        }

        ItemStack availableItem = ConfigUtils2.loadItem(this.getConfig().getConfigurationSection("available-placeholder"), true);
        int sizeAvailable = inv.getInventory().getSize();

        long maximumAuctions = player.getMaximumAuctions();
        // number of occupied or disabled slots, which don't count towards the auction limit
        int i = 0;
        for (int slot = 0; slot < sizeAvailable; slot++) {
            final int newSlot = slot;
            // Slots holding an item placement are skipped without incrementing i, so they count
            // toward the limit.
            if (itemPlacements.stream().anyMatch(item -> item.slot == newSlot)) continue;

            if (disabledSlots.contains(slot) || inv.getInventory().getItem(slot) != null) {
                i++;
                continue;
            }


            // For example, with a maximum of 3 and slot 0 disabled (i=1), slots 1 to 3 give 0, 1
            // and 2, which are below the limit and get the available item. Slot 4 gives 3 and gets
            // the limit item.
            if (slot - i < maximumAuctions) {
                if (availableItem != null && this.getConfig().getBoolean("available-placeholder.enabled")) {
                    inv.setItem(slot, availableItem);
                }
                continue;
            }

            inv.setItem(slot, limitItem);
        }

        return inv;
    }

    /**
     * Delegates with no lore modifier; the player must be a GuiPlayer or the cast throws.
     */
    default void addItems(MenuButton<?> button, AGUIPlayer player) {
        this.addItemsToInventory(button, (GuiPlayer) player, null);
    }
    
    /**
     * For each slot, walks cached entries from the highest index down to 0 and renders every entry
     * whose requirements pass, so the lowest passing index is written last and is what shows. A
     * failing entry clears the slot only while no earlier entry has passed.
     */
    default void addItemsToInventory(MenuButton<?> button, GuiPlayer player, Function<List<String>, List<String>> ModifyReplacedList) {
        AuctionUtils.debug("Adding items to inventory " + button.getName(), LogLevel.MAJOR);
        // The view state is zero-based; page here is one-based to match the checks below.
        int page = player.getPage() + 1;

        // The needed_page_items flag is read from GuiInventory data and defaults to false, which
        // disables the page swap.
        boolean neededPageItems = (boolean) this.getGuiInventory().getOrDefault("needed_page_items", false);
        Player p = player.getAuctionPlayer().getPlayer();
        for (int slot = 0; slot < this.getGuiInventory().getSize(); slot++) {
            boolean wasLoaded = false;
            for (int clickAmount = this.getGuiInventory().getLastIndex(slot); clickAmount >= 0; clickAmount--) {
                ItemStack click = this.getGuiInventory().getItem(slot, clickAmount);
                if (click == null) {
                    AuctionUtils.debug("Item is null for slot " + slot, LogLevel.MAJOR);
                    continue;
                }

                List<Requirement> requirements = this.getGuiInventory().getRequirements(slot, clickAmount);
                Object pageAction = this.getGuiInventory().getData(slot, "page_item");
                
                // on the first or last page the page item is swapped for the next entry of the slot
                if (neededPageItems && ((page == 1 && "previous".equals(pageAction)) ||
                    (page == (int) button.getOrDefault("pages", -1) && "next".equals(pageAction)))) {
                    // "pages" defaults to -1 when the button lacks it, so the "next" swap never
                    // fires then. The swapped entry's own requirements replace the original's.
                    click = this.getGuiInventory().getItem(slot, clickAmount + 1);
                    requirements = this.getGuiInventory().getRequirements(slot, clickAmount + 1);
                }

                if (!ConfigUtils2.meetsRequirements(p, requirements)) {
                    if (!wasLoaded) {
                        button.setItem(slot, null);
                    }
                    AuctionUtils.log("Requirements not met for slot " + slot);
                    continue;
                }

                wasLoaded = true;
                AuctionUtils.debug("Cloning item " + click + " for slot " + slot, LogLevel.MAJOR);
                // The cached stack is cloned so that placeholder edits don't alter what later
                // renders reuse; a null from the page swap reaches setItemInSlots, which returns
                // early.
                this.setItemInSlots(button, Collections.singletonList(slot), click == null ? null : click.clone(), player, ModifyReplacedList);
            }
        }
    }
    
    /**
     * Does nothing for an empty slot list or an item without meta. Otherwise it rewrites skull
     * owner, lore and display name, writes the meta back and places the item in each slot except
     * -1.
     */
    default void setItemInSlots(MenuButton<?> button, List<Integer> slots, ItemStack i, GuiPlayer player, Function<List<String>, List<String>> ModifyReplacedList) {
        if (slots.isEmpty()) return;
        
        if (i == null || i.getItemMeta() == null) {
            AuctionUtils.debug("ItemMeta or Item is null!", LogLevel.MAJOR);
            return;
        }

        ItemMeta meta = i.getItemMeta();
        String owner = player == null ? null : getAuctionPlayer2(player).getName();
        if (meta instanceof SkullMeta) {
            SkullMeta skullItemMeta = (SkullMeta) meta;
            // Only a skull whose owner is literally "[owner]", ignoring case, gets the viewer
            // name.
            if (skullItemMeta.getOwner() != null && skullItemMeta.getOwner().equalsIgnoreCase("[owner]")) {
                skullItemMeta.setOwner(owner);
            }
            AuctionUtils.debug("Successfully set the owner for the item " + i, LogLevel.MAJOR);
        }

        List<String> lore = meta.getLore();
        if (lore != null) {
            AuctionManager manager = AuctionManager.getInstance2();
            // For each lore line: %viewer% becomes the owner name, and %categories% becomes one
            // lang template line per category ("current" for the player's category, "other"
            // otherwise), joined with "\n". %sort% uses the player's sort or the manager default.
            // AuctionPlaceholders and coloring follow.
            lore = lore.stream().map(string -> new AuctionPlaceholders().setPlaceholders((OfflinePlayer) player.getAuctionPlayer().getPlayer(), 
                string.replace("%viewer%", owner).replace("%categories%",
                manager.getAuctionCategories().stream().map(category -> ConfigUtils.getString(ConfigUtils.getLangConfig(),
                    "pauction.clickable-items.category-swapper." + (category.equals(player.getCategory()) ? "current" : "other") + "-category")
                    .replace("%category%", category.getName())).collect(Collectors.joining("\n")))
                    .replace("%sort%", player.getSortType() == null ? 
                        manager.getAuctionSortType().getName(ConfigUtils.getConfig()) : player.getSortType().getName(ConfigUtils.getConfig()))))
                    .map(ColorFormatter::color).collect(Collectors.toList());
            
            // The modifier sees the whole colored lore list and may replace it.
            if (ModifyReplacedList != null) {
                lore = ModifyReplacedList.apply(lore);
            }

            // Empty-line removal runs after the modifier, so lines emptied by its replacements are
            // dropped too.
            if (ConfigUtils.getConfig().getBoolean("settings.empty-line-removed"))
                lore.removeIf(line -> ChatColor.stripColor(line).isEmpty());

            // splitNewLines turns the "\n"-joined category lines into separate lore lines.
            meta.setLore(AuctionUtils.splitNewLines(lore));
            AuctionUtils.debug("Setting replacer lore " + i, LogLevel.MAJOR);
        }

        if (meta.hasDisplayName()) {
            // With no player, the name is kept exactly as configured, %viewer% included.
            String name = player == null ? meta.getDisplayName() : new AuctionPlaceholders().setPlaceholders((OfflinePlayer)
                player.getAuctionPlayer().getPlayer(), meta.getDisplayName().replace("%viewer%", owner));
            if (ModifyReplacedList != null) {
                // The modifier gets a one-element list, and its first result is recolored and
                // used; an empty result keeps the current name.
                List<String> newList = ModifyReplacedList.apply(new ArrayList<>(Collections.singletonList(name)));
                name = newList.isEmpty() ? name : ColorFormatter.color(newList.get(0));
            }
            meta.setDisplayName(name);
            AuctionUtils.debug("Setting replacer name " + i, LogLevel.MAJOR);
        }

        // The meta must be set back before placement; the same ItemStack goes into every listed
        // slot.
        i.setItemMeta(meta);
        slots.stream().filter(slot -> slot != -1).forEach(slot -> {
            AuctionUtils.debug("Setting item " + i + " for slot: " + slot, LogLevel.MAJOR);
            button.setItem(slot, i);
        });
    }

    /**
     * With no open menu, closes the inventory and holds the ready flag false for 10 ticks. With an
     * open menu, a search menu prepares first and then the menu is reopened.
     */
    default void refreshGui(Player player) {
        GuiPlayer guiPlayer = (GuiPlayer) AuctionManager.getInstance2().getAuctionPlayer(player.getUniqueId()).getGUIPlayer();
        if (guiPlayer.getOpenMenu() == null) {
            // While not ready, repeated calls return at once, so the inventory isn't closed again
            // during the delay.
            if (guiPlayer.notReady()) return;
            guiPlayer.setReady(false);
            player.closeInventory();
            Bukkit.getScheduler().runTaskLater(DatabaseManager.getInstance(), () -> {
                guiPlayer.setReady(true);
            }, 10L);
            return;
        }

        if (guiPlayer.getOpenMenu() instanceof ConfiguredSearchMenu) {
            ((ConfiguredSearchMenu) guiPlayer.getOpenMenu()).prepareRefresh(player);
        }
        guiPlayer.getOpenMenu().open(player);
        return;
    }
    
    /**
     * Builds the filter key from the category and sort type joined by a colon, falling back to the
     * manager's default sort when the player has none, then opens the item for the player.
     */
    default GuiItem applyCategorySort(GuiItem item, GuiPlayer player, ACategory category) {
        AuctionSortType type = player.getSortType();
        if (type == null) {
            type = AuctionManager.getInstance2().getAuctionSortType();
        }
        Player p = player.getAuctionPlayer().getPlayer();
        item.setFilterKey(p, category + ":" + type);
        item.open(p);
        return item;
    }
}
