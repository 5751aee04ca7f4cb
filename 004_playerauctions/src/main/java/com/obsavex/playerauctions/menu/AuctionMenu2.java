/*
 * Default behaviour shared by the auction menus: building a menu's buttons from its configuration
 * section, filling placeholders into names, lore and titles, drawing "available" and "limit"
 * filler items into free slots, stepping back to the previous menu, and handing clicks to buttons.
 * Implementers supply the config, settings and name that these defaults read. Every item placed
 * passes through callItemEvent, so PlayerAuctionItemEvent listeners can swap it. The page count
 * held in ClickState is written by formatPlaceholders through updatePages and read back by
 * setItems when it decides whether page-bound buttons are hidden.
 */
package com.obsavex.playerauctions.menu;

import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.AuctionSortType;
import com.obsavex.playerauctions.api.events.menu.PlayerAuctionItemEvent;
import com.obsavex.playerauctions.api.player.AGUIPlayer;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.api.utils.LogLevel;
import com.obsavex.playerauctions.core.AuctionPlugin;
import com.obsavex.playerauctions.expansion.PlaceholderExpansion;
import com.obsavex.playerauctions.gui.ClickState;
import com.obsavex.playerauctions.gui.base.MenuButton;
import com.obsavex.playerauctions.gui.base.MetadataHolder;
import com.obsavex.playerauctions.menu.gui.builder.GUIBuilder;
import com.obsavex.playerauctions.menu.gui.builder.GuiMenuView;
import com.obsavex.playerauctions.menu.requirement.ViewRequirements;
import com.obsavex.playerauctions.utils.ItemStackUtils;
import com.obsavex.playerauctions.utils.ItemUtils;
import com.obsavex.playerauctions.utils.LangConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public interface AuctionMenu2 {

    boolean isPaginated();

    /**
     * Root section read by setItems, fillPlaceholders and openPrevious; its name "pauction" turns
     * on the category and myauctions skipping in setItems.
     */
    ConfigurationSection getConfig();

    /**
     * Read for "needed_page_items" with a default of false; the value is cast to Boolean.
     */
    MetadataHolder getSettings();

    String getMenuName();

    boolean isEnabled();

    /**
     * Places items with no line editor, no custom item builder and an empty slot suffix.
     */
    default void setItems(Player player, ClickState playerState, MenuButton<?> menuSlots, String sectionPath, String otherSectionPath) {
        this.setItems(player, playerState, menuSlots, sectionPath, otherSectionPath, null);
    }

    default void setItems(Player player, ClickState playerState, MenuButton<?> menuSlots, String sectionPath, String otherSectionPath, Function<List<String>, List<String>> edit) {
        this.setItems(player, playerState, menuSlots, sectionPath, otherSectionPath, edit, null);
    }

    /**
     * Same as the full overload with an empty slotPre, so slots are read from "<key>.slot".
     */
    default void setItems(Player player, ClickState playerState, MenuButton<?> menuSlots, String sectionPath, String otherSectionPath, Function<List<String>, List<String>> lineEditor, Function<ConfigurationSection, ItemStack> onCustomItem) {
        this.setItems(player, playerState, menuSlots, sectionPath, otherSectionPath, lineEditor, onCustomItem, "");
    }

    /**
     * Items are placed in a fixed order: the sectionPath items, then the otherSectionPath items,
     * then every enabled "enter-" section, then the search item. An exception for one item in the
     * first two groups is logged and skips only that item, and the other items are still placed.
     */
    default void setItems(Player player, ClickState guiPlayer, MenuButton<?> menuSlots, String sectionPath, String otherSectionPath, Function<List<String>, List<String>> lineEditor, Function<ConfigurationSection, ItemStack> onCustomItem, String slotPre) {
        ItemUtils.logDebug("Setting items for " + menuSlots.getName(), LogLevel.MAJOR);
        // ClickState pages are zero-based and the placeholder is one-based: stored page 0 gives 1,
        // and a null state also gives 1.
        int pagePlaceholder = (guiPlayer == null) ? 1 : guiPlayer.getPage() + 1;
        boolean neededPageItems = (Boolean) this.getSettings().get("needed_page_items", false);
        // Resolved through getViewer, so it names the viewed player when one is set, else the
        // viewing player.
        String viewerName = (guiPlayer == null) ? "" : this.getViewer(guiPlayer).getName();
        AuctionPlugin plugin = AuctionPlugin.getImplementation();
        // With a null state the lines come back untouched and lineEditor is not applied either.
        // Otherwise the bracket and percent tokens are replaced first, then PlaceholderExpansion
        // runs on each line, and lineEditor sees the already filled lines.
        Function<List<String>, List<String>> edit = lines -> {
            if (guiPlayer == null) return lines;
            // %categories% becomes one line per plugin category joined by newlines, using the
            // "current-category" message for the player's category and "other-category" for the
            // rest; %sort% falls back to the plugin's default sort type.
            List<String> filledLines = lines.stream().map(line -> plugin.getExpansionRegistry().getExpansion(PlaceholderExpansion.class).setPlaceholders(player, line
                    .replace("[owner]", viewerName)
                    .replace("[search]", guiPlayer.getSearch() == null ? "" : guiPlayer.getSearch())

                    .replace("%viewer%", viewerName)
                    .replace("%categories%", plugin.getAuctionCategories().stream().map(c -> LangConfig
                            .getMessage(LangConfig.getPauction(), "pauction.clickable-items.category-swapper." +
                                    (c.equals(guiPlayer.getCategory()) ? "current" : "other") + "-category").replace("%category%", c.getDisplayName())).collect(Collectors.joining("\n")))
                    .replace("%category%", guiPlayer.getCategory() == null ? "" : guiPlayer.getCategory().getDisplayName())
                    .replace("%sort%", guiPlayer.getSortType() == null ? plugin
                            .getAuctionSortType().getName(LangConfig.getConfig()) : guiPlayer.getSortType().getName(LangConfig.getConfig()))))
                    .collect(Collectors.toList());

            return lineEditor == null ? filledLines : lineEditor.apply(filledLines);
        };
        // Single-line fields go through the same editor by wrapping the line in a one-element list
        // and taking element 0 back out.
        Function<ConfigurationSection, ItemStack> defaultEdit = sc -> ItemStackUtils.createItem(player, sc, line -> edit.apply(Collections.singletonList(line)).get(0),
                edit, true
        );

        // A custom builder gets the first try at each section; returning null falls back to the
        // default builder, so it only needs to handle the sections it recognises.
        Function<ConfigurationSection, ItemStack> method = onCustomItem == null ? defaultEdit : section -> {
            ItemStack itemStack = onCustomItem.apply(section);

            if (itemStack == null) {
                itemStack = defaultEdit.apply(section);
            }
            return itemStack;
        };
        // An exception outside the per-key try blocks stops the rest of the first two groups, but
        // the enter- and search items below still run.
        try {
            if (sectionPath != null) {
                ConfigurationSection enterSection = this.getConfig().getConfigurationSection(sectionPath);
                // A missing section yields no keys instead of a null dereference.
                for (String key : enterSection == null ? Collections.<String>emptyList() : enterSection.getKeys(false)) {
                    try {
                    ConfigurationSection itemSection = enterSection.getConfigurationSection(key);
                    ConfigurationSection viewReqSection = itemSection == null ? null : itemSection.getConfigurationSection("view-requirements");
                    ItemStack item = method.apply(itemSection);
                    // The slot path is built from the key plus slotPre, for example key "back"
                    // with an empty slotPre reads "back.slot".
                    List<Integer> list = ItemStackUtils.getSlots(enterSection, key + slotPre + ".slot");

                    // Slot -1 and a null item both mean nothing is placed.
                    list.stream().filter(slot -> item != null && slot != -1).forEach(slot -> {
                        boolean hidden = (guiPlayer != null && GuiButton.isHidden(player, ViewRequirements.fromSection(viewReqSection), neededPageItems, pagePlaceholder, guiPlayer
                                .getPages(), null));
                        // Only when there is no second group, slots that already hold an item are
                        // kept rather than overwritten.
                        if (hidden || (otherSectionPath == null && menuSlots.getItem(slot)
                                != null)) {
                            return;
                        }
                        ItemUtils.logDebug("Setting item " + item + " - " + key + " for slot " + slot, LogLevel.MAJOR);
                        // The item's view requirements are stored along with the button.
                        menuSlots.setItem(slot, this.callItemEvent(player, item), ViewRequirements.fromSection(viewReqSection).getRequirements());
                    });
                    } catch (Exception ex) {
                        ItemUtils.logError("Failed to place item " + key + ": " + ex);
                    }
                }
            }

            if (otherSectionPath != null) {
                ConfigurationSection itemsSection = this.getConfig().getConfigurationSection(otherSectionPath);
                for (String key : itemsSection == null ? Collections.<String>emptyList() : itemsSection.getKeys(false)) {
                    try {
                    // Only for the "pauction" config: keys starting with "category" are skipped
                    // while the category menu is disabled, and "myauctions" while that menu is
                    // disabled.
                    if (this.getConfig().getName().equals("pauction") && (
                            (key.startsWith("category") && !LangConfig.getCategory().getBoolean("category.enabled")) ||
                                    (key.equals("myauctions") && !LangConfig.getMyAuctions().getBoolean("myauctions.enabled")))) {
                        ItemUtils.logDebug("Ignoring item placement for " + key, LogLevel.MAJOR);
                        continue;
                    }
                    ConfigurationSection itemSection = itemsSection.getConfigurationSection(key);
                    ConfigurationSection viewReqSection = itemSection == null ? null : itemSection.getConfigurationSection("view-requirements");
                    ItemStack item = method.apply(itemSection);
                    List<Integer> slots = ItemStackUtils.getSlots(itemsSection, key + slotPre + ".slot");

                    slots.stream().filter(slot -> item != null && slot != -1).forEach(slot -> {
                        // With a null state nothing is hidden and every configured slot is filled.
                        if (guiPlayer != null) {
                            // keys such as "next-page" are tied to the page navigation named before "-page"
                            String invalid = key.contains("-page") ? key.split("-page")[0] : null;

                            // Keys without "-page" pass null as the navigation name.
                            if (GuiButton.isHidden(player, ViewRequirements.fromSection(viewReqSection), neededPageItems, pagePlaceholder, guiPlayer.getPages(), invalid)) {
                                return;
                            }
                        }
                        ItemUtils.logDebug("Setting other item " + item + " - " + key + " for slot " + slot, LogLevel.MAJOR);
                        // Unlike the first group, these items replace whatever already sits in the
                        // slot.
                        menuSlots.setItem(slot, this.callItemEvent(player, item), ViewRequirements.fromSection(viewReqSection).getRequirements());
                    });
                    } catch (Exception ex) {
                        ItemUtils.logError("Failed to place item " + key + ": " + ex);
                    }
                }
            }
        } catch (Exception e1) {
            ItemUtils.logError(String.valueOf(e1));
        }
        // Top-level "enter-" sections are placed only when "enabled" is true; the item comes from
        // "item" and its slots from "item.slot". These run outside the try above, so an exception
        // here reaches the caller.
        for (String key : this.getConfig().getKeys(false)) {
            if (!key.startsWith("enter-")) continue;
            ConfigurationSection enterSection = this.getConfig().getConfigurationSection(key);

            if (enterSection == null || !enterSection.getBoolean("enabled")) {
                continue;
            }
            ConfigurationSection itemSection = enterSection.getConfigurationSection("item");
            ItemStack item = method.apply(itemSection);
            ConfigurationSection viewReqSection = itemSection == null ? null : itemSection.getConfigurationSection("view-requirements");
            List<Integer> slots = ItemStackUtils.getSlots(itemSection, "slot");

            slots.stream().filter(slot -> item != null && slot != -1).forEach(slot -> {
                boolean flag = (guiPlayer != null && GuiButton.isHidden(player, ViewRequirements.fromSection(viewReqSection), neededPageItems, pagePlaceholder, guiPlayer
                        .getPages(), null));

                if (flag) {
                    return;
                }
                ItemUtils.logDebug("Setting enter " + item + " for slot " + slot, LogLevel.MAJOR);
                // View requirements only decide hiding here; no requirements are stored with the
                // button.
                menuSlots.setItem(slot, this.callItemEvent(player, item));
            });
        }
        // The search item is placed only with "search.enabled" true, its slots read from
        // "search.item.slot" at the config root.
        if (!this.getConfig().getBoolean("search.enabled")) {
            return;
        }
        ConfigurationSection searchSection = this.getConfig().getConfigurationSection("search.item");
        ItemStack itemStack = method.apply(searchSection);
        ConfigurationSection viewReqSection = searchSection == null ? null : searchSection.getConfigurationSection("view-requirements");
        List<Integer> slots = ItemStackUtils.getSlots(this.getConfig(), "search.item.slot");

        slots.stream().filter(integer -> itemStack != null && integer != -1).forEach(integer -> {
            boolean hidden = (guiPlayer != null && GuiButton.isHidden(player, ViewRequirements.fromSection(viewReqSection), neededPageItems, pagePlaceholder, guiPlayer
                    .getPages(), null));
            if (hidden) {
                return;
            }
            ItemUtils.logDebug("Setting search " + itemStack + " for slot " + integer, LogLevel.MAJOR);
            menuSlots.setItem(integer, this.callItemEvent(player, itemStack));
        });
    }

    /**
     * placeholders and requests are parallel lists: placeholders.get(i) is replaced by
     * requests.get(i) resolved through PlaceholderExpansion for the player, so requests needs at
     * least as many entries. The replacements are chained lazily and run only at collect, after
     * the removals below; the ArrayList stream binds to its elements at first traversal, so those
     * removals take effect.
     */
    default List<String> replaceListPlaceholders(Player player, List<String> lore, List<String> placeholders, List<String> requests) {
        List<String> lines = new ArrayList<>(lore);
        // The setting defaults to true; when on, lines blank after stripping colour are dropped
        // before and after replacement.
        boolean remove = LangConfig.getConfig().getBoolean("settings.empty-line-removed", true);

        if (remove) {
            lines.removeIf(line -> ChatColor.stripColor(line).isEmpty());
        }
        Stream<String> stream = lines.stream();
        PlaceholderExpansion expansion = AuctionPlugin.getImplementation()
                .getExpansionRegistry().getExpansion(PlaceholderExpansion.class);

        for (int i = 0; i < placeholders.size(); i++) {
            String placeholder = placeholders.get(i);
            String replace = expansion.setPlaceholders(player, requests.get(i));

            stream = stream.map(line -> !line.contains(placeholder) ? line : line.replace(placeholder, replace));

            // An empty resolved value removes the first line containing its placeholder, but only
            // when removal is on and the original lore had more than one line. Example: lore
            // ["Bid: %bid%", "Ends soon"] with %bid% resolving to "" leaves only "Ends soon".
            if (!replace.isEmpty() || !remove) continue;
            if (lore.size() <= 1) continue;
            String emptiedLine = lines
                    .stream()
                    .filter(line -> line.contains(placeholder))
                    .findFirst()
                    .orElse(null);
            lines.remove(emptiedLine);
        }
        // Catches lines that became blank only after their placeholders were replaced.
        stream = stream.filter(line -> (!remove || (!ChatColor.stripColor(line).isEmpty())));
        return stream.collect(Collectors.toList());
    }

    /**
     * Get the player whose auctions are shown, falling back to the viewing player
     *
     * @param u The viewing player's menu state
     * @return The shown auction player
     */
    default APlayer getViewer(ClickState state) {
        // The viewed player is looked up by its id through the plugin.
        return state.getViewedPlayer() != null ?
                AuctionPlugin.getImplementation()
                        .getAuctionPlayer(state.getViewedPlayer()) : state.getAuctionPlayer();
    }

    default String formatPlaceholders(String text, AGUIPlayer auctionPlayer) {
        return this.formatPlaceholders(text, auctionPlayer, null);
    }

    /**
     * The page count is computed only when buttons are given and this menu is an AuctionMenu, else
     * it stays 0. The current page is clamped to max - 1: stored page 5 with 3 pages becomes 2 and
     * shows "3"; with max 0 it becomes -1 and [page] shows "0". Both values are written back
     * through updatePages. Bracket tokens are replaced before PlaceholderExpansion runs; a null
     * category or search shows "N/A".
     */
    default String formatPlaceholders(String text, AGUIPlayer auctionPlayer, List<GUIBuilder.ButtonItem> buttons) {
        int max = 0;
        if (buttons != null && this instanceof AuctionMenu) {
            max = GUIBuilder.SlotCounter.countPages(buttons, (AuctionMenu) this);
        }
        int current = -1;
        if (this instanceof AuctionMenu) {
            current = ((AuctionMenu) this).getPageInfo(auctionPlayer.getAuctionPlayer().getPlayer()).getPage();
            if (current > max - 1) {
                current = max - 1;
            }
        }
        AuctionPlugin plugin = AuctionPlugin.getImplementation();
        // The state's sort type wins; otherwise the plugin's default sort name is used.
        String sort = ((ClickState) auctionPlayer).getSortType() == null ? null : ((ClickState) auctionPlayer).getSortType().getName(LangConfig.getConfig());

        if (sort == null) {
            sort = plugin.getAuctionSortType().getName(LangConfig.getConfig());
        }
        ((ClickState) auctionPlayer).updatePages(current, max);
        return plugin.getExpansionRegistry().getExpansion(PlaceholderExpansion.class).setPlaceholders(
                (OfflinePlayer) auctionPlayer.getAuctionPlayer().getPlayer(),
                text.replace("[viewer]", this.getViewer((ClickState) auctionPlayer).getName())
                        .replace("[page]", ItemUtils.formatNumber(current + 1))
                        .replace("[pages]", ItemUtils.formatNumber(max))
                        .replace("[category]", auctionPlayer.getCategory() == null ? "N/A" : auctionPlayer.getCategory().getDisplayName())
                        .replace("[search]", auctionPlayer.getSearch() == null ? "N/A" : auctionPlayer.getSearch())
                        .replace("[sort]", sort)
        );
    }

    /**
     * Walks every slot in order. Button slots are skipped without being counted, occupied slots
     * increment placeHolders, and a free slot i gets "available" while i - placeHolders is below
     * the player's auction limit, else "limit". Example: limit 3, slots 0 and 1 occupied, no
     * buttons: slots 2 to 4 get "available" and slot 5 gets "limit", since 5 - 2 = 3. Because
     * skipped button slots are not added to placeHolders, each one still uses up one of the limit
     * positions.
     */
    default GuiMenuView fillPlaceholders(GuiMenuView inventory, List<Integer> pageItems, APlayer auctionPlayer, List<GUIBuilder.ButtonItem> otherButtons) {
        Player player = auctionPlayer.getPlayer();

        // Both filler items are built and passed through the event once and reused for every slot;
        // a null item or a disabled flag leaves those slots empty.
        ItemStack limit = this.callItemEvent(player, ItemStackUtils.createItem(player, this.getConfig().getConfigurationSection("limit-placeholder"), true));
        ItemStack available = this.callItemEvent(player, ItemStackUtils.createItem(player, this.getConfig().getConfigurationSection("available-placeholder"), true));
        int inventorySize = inventory.getInventory().getSize();
        int placeHolders = 0;
        long auctionLimit = auctionPlayer.getMaximumAuctions();

        for (int i = 0; i < inventorySize; i++) {
            int slot = i;

            boolean isSlot = otherButtons.stream().anyMatch(guiButton -> guiButton.slot == slot);

            if (isSlot) {
                continue;
            }
            // occupied slots are not counted towards the free auction slots
            if (pageItems.contains(i) || inventory.getInventory().getItem(i) != null) {
                placeHolders++;
                continue;
            }
            if (i - placeHolders < auctionLimit) {
                if (available == null || !this.getConfig().getBoolean("available-placeholder.enabled")) continue;
                inventory.setItem(i, available);
            } else {
                if (limit == null || !this.getConfig().getBoolean("limit-placeholder.enabled")) continue;
                inventory.setItem(i, limit);
            }
        }
        return inventory;
    }

    default void openPrevious(Player player) {
        this.openPrevious(player, null);
    }

    /**
     * An AuctionMenu held as the previous menu is closed first. When another menu is previous and
     * either "open-previous" is off or the state is not ready, that menu is reopened instead.
     * Otherwise nothing happens while not ready; when ready, readiness is cleared, the previous
     * menu is reset if it was null or this menu, the inventory is closed, and readiness returns
     * after a 10L delay, so repeated calls inside that window do nothing.
     */
    default void openPrevious(Player player, Consumer<Inventory> inventory) {
        APlayer auctionPlayer = AuctionPlugin.getImplementation().getAuctionPlayer(player.getUniqueId());
        ClickState playerState = (ClickState) auctionPlayer.getGUIPlayer();
        if (playerState.getPreviousMenu() instanceof AuctionMenu) {
            ((AuctionMenu) playerState.getPreviousMenu()).close(player);
        }
        // true when no other menu is currently open for the player
        boolean flag = playerState.getPreviousMenu() == null || playerState.getPreviousMenu() == this;

        if (!flag && (!this.getConfig().getBoolean("open-previous") || playerState.notReady())) {
            playerState.getPreviousMenu().open(player, inventory);
            return;
        }
        if (playerState.notReady()) {
            return;
        }
        playerState.setReady(false);
        if (flag) {
            playerState.setPreviousMenu(null);
        }
        player.closeInventory();
        AuctionPlugin.getImplementation().getPlugin().getPluginScheduler().runTaskLater(task -> playerState.setReady(true), 10L);
    }

    /**
     * The filter key is the category and sort type joined by ":" in their string form, with the
     * plugin default sort when the state has none; a null category concatenates as "null". The
     * builder is then refreshed for that player.
     */
    default GUIBuilder applyCategory(GUIBuilder builder, ClickState playerState, ACategory category) {
        AuctionSortType auctionSort = playerState.getSortType();

        if (auctionSort == null) {
            auctionSort = AuctionPlugin.getImplementation().getAuctionSortType();
        }
        Player player = playerState.getAuctionPlayer().getPlayer();

        builder.setFilter(player, category + ":" + auctionSort);
        builder.refresh(player);
        return builder;
    }

    default void onClick(AGUIPlayer guiPlayer, InventoryClickEvent event, GuiButton button) {
        // Defaults the extra sections to "clickable-items" and "items".
        this.onClick(guiPlayer, event, button, "clickable-items", "items");
    }


    default void onClick(AGUIPlayer guiPlayer, InventoryClickEvent event, GuiButton button, String... extraSections) {
        // A call on the main thread reschedules itself asynchronously and returns; the rescheduled
        // call is off the main thread, so handleClick always runs asynchronously.
        if (Bukkit.isPrimaryThread()) {
            AuctionPlugin.getImplementation().getPlugin().getPluginScheduler()
                    .runTaskAsync(task -> this.onClick(guiPlayer, event, button, extraSections));
            return;
        }
        ClickState playerState = (ClickState) guiPlayer;

        button.handleClick(playerState, event.getSlot(),
                event.getClick(), this.createMessageSender(playerState.getPlayer()), extraSections
        );
    }

    /**
     * The viewer name, category and the player's "n/a.no-category" text are captured when the
     * sender is created, while the page and current menu are read each time a message is sent.
     * %category% uses the category's name and %category_display% its display name; the current
     * menu is cast to AuctionMenu2 for its menu name.
     */
    default Consumer<String> createMessageSender(Player player) {
        ClickState playerState = (ClickState) AuctionPlugin.getImplementation().getAuctionPlayer(player.getUniqueId()).getGUIPlayer();
        String viewer = this.getViewer(playerState).getName();
        String lang = LangConfig.getMessage(LangConfig.getLang(player), "n/a.no-category");
        ACategory category = playerState.getCategory();

        return message -> ItemUtils.executeActionWith(player, message, text -> text
                .replace("%category%", category == null ? lang : category.getName())
                .replace("%category_display%", category == null ? lang : category.getDisplayName())
                .replace("%viewer%", viewer)
                .replace("%page%", ItemUtils.formatNumber(playerState == null ? -1.0 : playerState.getPage()))
                .replace("%current_menu%", playerState == null || playerState.getCurrentMenu() == null ? "" : ((AuctionMenu2) playerState.getCurrentMenu()).getMenuName())
        );

    }

    /**
     * The event is dispatched synchronously through the plugin manager, and whatever item it holds
     * afterwards is returned, so listeners may replace the item.
     */
    default ItemStack callItemEvent(Player player, ItemStack itemStack) {
        PlayerAuctionItemEvent item = new PlayerAuctionItemEvent(player, itemStack);
        Bukkit.getPluginManager().callEvent(item);
        return item.getItemStack();
    }
}
