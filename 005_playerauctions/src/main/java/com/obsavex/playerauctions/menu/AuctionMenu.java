/*
 * Builds the auction inventories from the per-menu config sections. cacheItems fills the shared
 * MenuBuilder template once with the configured decorative, button and page-navigation items. Each
 * time a page is opened, buildAuctionPage creates a fresh AuctionGuiHolder, copies the template
 * into it through renderPage, cloneItems and setItemForSlots, and then lays out one page of
 * auction icons. createAuctionItem and replaceLore produce those icons. returnToPreviousMenu
 * reopens the list menu the player came from. getSection maps each menu name to its root config
 * section, which all the other methods read.
 */
package com.obsavex.playerauctions.menu;

import com.obsavex.playerauctions.AuctionPlugin;
import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.player.AGUIPlayer;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.auction.AuctionItemStack;
import com.obsavex.playerauctions.menu.gui.inventory.AuctionGuiHolder;
import com.obsavex.playerauctions.menu.gui.inventory.MenuBuilder;
import com.obsavex.playerauctions.hook.CommandBuilder;
import com.obsavex.playerauctions.hook.vault.VaultHook;
import com.obsavex.playerauctions.manager.AuctionManager;
import com.obsavex.playerauctions.manager.CommandToggles;
import com.obsavex.playerauctions.player.AuctionGuiPlayer;
import com.obsavex.playerauctions.utils.ChatUtils;
import com.obsavex.playerauctions.utils.ConfigItemUtil;
import com.obsavex.playerauctions.utils.ConfigManager;
import com.obsavex.playerauctions.utils.LogLevel;
import com.obsavex.playerauctions.utils.color.ColorFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * AuctionMenu base class
 */
public abstract class AuctionMenu extends ConfigMenu<AuctionManager> {

    /**
     * Gives access to the other menus, so returnToPreviousMenu can reopen whichever list the
     * player came from.
     */
    public final CommandToggles menus;
    /**
     * Template inventory shared by every page of this menu. cacheItems fills it, and
     * buildAuctionPage and cloneItems copy from it for each opened page.
     */
    public MenuBuilder inventory;
    protected AuctionGui gui;

    public AuctionMenu(AuctionPlugin plugin, AuctionManager manager, final CommandToggles allMenus) {
        super(plugin, manager);
        this.menus = allMenus;
    }

    /**
     * Reads items from the `key` and `type` subsections of the menu section named `first`, plus
     * the optional enter or search item, and writes them into the template. A failure while
     * reading the two subsections is logged, and the enter/search step still runs.
     */
    public void cacheItems(String first, final String key, final String type) {
        ConfigurationSection section = getSection(first);
        if (section == null) return;
        ChatUtils.log("Caching items for " +  inventory.getName(), LogLevel.MAJOR);
        try {
            if (key != null) {
                ConfigurationSection bidding = section.getConfigurationSection(key);
                // A missing subsection yields an empty key set, so the loop is skipped instead of
                // failing.
                Collection<String> biddingSections = (bidding == null ? Collections.emptyList() : section.getConfigurationSection(key).getKeys(false));
                for (String config : biddingSections) {
                    ItemStack series = ConfigItemUtil.getItem(bidding.getConfigurationSection(config), true);
                    // A null item or a slot of -1 is skipped, so a bad entry places nothing.
                    ConfigItemUtil.getSlots(bidding, config + ".slot").stream().filter(slot -> series != null && slot != -1).forEach(slot -> {
                        ChatUtils.log("Caching item " + series + " - " + config + " for slot " + slot, LogLevel.MAJOR);
                        inventory.setItem(slot, series);
                    });
                }
            }

            if (type != null) {
                ConfigurationSection other = section.getConfigurationSection(type);
                Collection<String> otherSections = (other == null ? Collections.emptyList() : section.getConfigurationSection(type).getKeys(false));
                for (String config : otherSections) {
                    // In the main auction menu, the buttons that lead to the category or
                    // my-auctions menus are left out when that menu is disabled in its own config.
                    if (first.equals("pauction") && ((config.equals("category") && !ConfigManager.getCategoryConfig().getBoolean("category.enabled")) || (config.equals("myauctions") && !ConfigManager.getMyAuctionsConfig().getBoolean("myauctions.enabled")))) {
                        ChatUtils.log("Ignoring item placement for " + config, LogLevel.MAJOR);
                        continue;
                    }

                    ItemStack series = ConfigItemUtil.getItem(other.getConfigurationSection(config), true);
                    ConfigItemUtil.getSlots(other, config + ".slot").stream().filter(slot -> series != null && slot != -1).forEach(slot -> {
                        ChatUtils.log("Caching other item " + series + " - " + config + " for slot " + slot, LogLevel.MAJOR);
                        inventory.setItem(slot, series);
                        if (config.contains("-page")) {
                            // Tags navigation buttons with their direction, taken from the text
                            // before "-page". For example, the key "previous-page" stores
                            // "previous" and "next-page" stores "next". cloneItems and
                            // buildAuctionPage read this tag.
                            inventory.setSlotData(slot, "page_item", config.split("-page")[0]);
                        }
                    });
                }
            }
        } catch (Exception exception) {
            ChatUtils.log(exception.getMessage());
        }
        // The enter item takes precedence. The search item is placed only when enter is disabled.
        if (section.getBoolean("enter.enabled")) {
            ItemStack series = ConfigItemUtil.getItem(section.getConfigurationSection("enter.item"), true);

            ConfigItemUtil.getSlots(section, "enter.item.slot").stream().filter(slot -> series != null && slot != -1).forEach(slot -> {
                ChatUtils.log("Caching enter " + series + " for slot " + slot, LogLevel.MAJOR);
                inventory.setItem(slot, series);
            });
        } else if (section.getBoolean("search.enabled")) {
            ItemStack series = ConfigItemUtil.getItem(section.getConfigurationSection("search.item"), true);

            ConfigItemUtil.getSlots(section, "search.item.slot").stream().filter(slot -> series != null && slot != -1).forEach(slot -> {
                ChatUtils.log("Caching search " + series + " for slot " + slot, LogLevel.MAJOR);
                inventory.setItem(slot, series);
            });
        }
    }

    /**
     * Copies the template onto a new page with no extra lore replacements.
     */
    public void renderPage(AuctionGuiHolder auctionGui, AGUIPlayer guiPlayer) {
        this.cloneItems(auctionGui, (AuctionGuiPlayer) guiPlayer, null);
    }

    public void cloneItems(AuctionGuiHolder holder, AuctionGuiPlayer player, Function<List<String>, List<String>> loreModifier) {
        // Converted to 1-based so it can be compared with the "pages" value, which
        // buildAuctionPage stores before calling renderPage.
        int currentPage = player.getPage() + 1;
        // When this option is set, navigation buttons that cannot be used on the current page are
        // swapped for another item.
        boolean neededItems = (boolean) inventory.getOption("needed_page_items", false);

        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack clone = inventory.getItem(slot);
            if (clone == null) {
                ChatUtils.log("Item is null for slot " + slot, LogLevel.MAJOR);
                continue;
            }

            Object type = inventory.getSlotMeta(slot, "page_item");
            // Only applies on the first page, for the "previous" button, and on the last page, for
            // the "next" button. For example, with pages = 3, viewing page 3 swaps the "next" item
            // for the one returned by getItem(slot, 1).
            boolean replace = neededItems && (
                    (currentPage == 1 && "previous".equals(type)) ||
                            (currentPage == ((int) holder.getValue("pages", -1)) && "next".equals(type)));
            if (replace) {
                clone = inventory.getItem(slot, 1);
            }
            ChatUtils.log("Cloning item " + clone + " for slot " + slot, LogLevel.MAJOR);

            // Each slot gets its own clone, so the placeholder edits below never change the
            // template item.
            this.setItemForSlots(holder, Collections.singletonList(slot),
                    clone == null ? null : clone.clone(), player, loreModifier);
        }
    }

    /**
     * Fills in the placeholders of one item's skull owner, lore and display name for this viewer,
     * then places that item in every given slot.
     */
    public void setItemForSlots(AuctionGuiHolder holder, List<Integer> slots, ItemStack clone, AuctionGuiPlayer player, Function<List<String>, List<String>> extraReplacements) {
        if (clone == null || clone.getItemMeta() == null) {
            ChatUtils.log("ItemMeta or Item is null!", LogLevel.MAJOR);
            return;
        }
        ItemMeta meta = clone.getItemMeta();
        if (meta instanceof SkullMeta && player != null) {
            SkullMeta skullMeta = (SkullMeta) meta;
            // A skull whose owner is the literal "[owner]" shows the viewing player's head.
            if (skullMeta.getOwner() != null && skullMeta.getOwner().equalsIgnoreCase("[owner]")) {
                skullMeta.setOwner(player.getAuctionPlayer().getName());
            }
            ChatUtils.log("Successfully set the owner for the item " + clone, LogLevel.MAJOR);
        }
        List<String> lore = meta.getLore();
        if (lore != null) {
           // %sort% becomes the player's chosen sort name, or the manager's default order when
           // none is chosen. The placeholder hook and colour formatting then run on each line.
           lore = lore.stream().map(line -> new CommandBuilder().applyPlaceholders((OfflinePlayer) player.getAuctionPlayer().getPlayer(),
                   line.replace("%sort%", player.getSortType() == null ? manager.getOrderType().getName() : player.getSortType().getName()))).
                   map(ColorFormatter::colorize).collect(Collectors.toList());
            if (extraReplacements != null) {
                lore = extraReplacements.apply(lore);
            }
           if (ConfigManager.getSettingsConfig().getBoolean("settings.empty-line-removed")) {
                // Lines that are empty once colour codes are stripped are dropped.
                lore.removeIf(line -> ChatColor.stripColor(line).isEmpty());
            }
            meta.setLore(ChatUtils.colorizeLines(lore));
            ChatUtils.log("Setting replacer lore " + clone, LogLevel.MAJOR);
        }
        if (meta.hasDisplayName() && player != null) {
            String name = new CommandBuilder().applyPlaceholders((OfflinePlayer) player.getAuctionPlayer().getPlayer(), meta.getDisplayName());

            if (extraReplacements != null) {
                List<String> newName = extraReplacements.apply(new ArrayList<>(Collections.singletonList(name)));
                // The name is passed through the same lore function as a one-line list. If the
                // function returns an empty list, the placeholder-applied name is kept.
                name = newName.isEmpty() ? name : ColorFormatter.colorize(newName.get(0));
            }
            meta.setDisplayName(name);
            ChatUtils.log("Setting replacer name " + clone, LogLevel.MAJOR);
        }
        clone.setItemMeta(meta);
        // The same ItemStack instance goes into every listed slot. Slots of -1 are skipped.
        slots.stream().filter(slot -> slot != -1).forEach(slot -> {
            ChatUtils.log("Setting item " + clone + " for slot: " + slot, LogLevel.MAJOR);
            holder.setItem(slot, clone);
        });
    }
    
    /**
     * Builds one page of an auction list. It sorts the list, counts the free slots, works out the
     * page count, creates the holder with a placeholder-filled title, copies the template, and
     * then places the icons for the player's current page. Returns null if the section is missing
     * or the page is out of range.
     */
    public AuctionGuiHolder buildAuctionPage(List<Auction> auctions, AuctionGuiPlayer guiPlayer, String page, final String config, final String name) {
        // The recent menu keeps its given order. Every other menu sorts the caller's list in place
        // by the player's sort type.
        if (!page.equals("recent")) {
            auctions.sort((auction1, auction2) -> ChatUtils.compareAuctions(auction1, auction2, guiPlayer.getSortType()));
        }

        ConfigurationSection section = this.getSection(page);
        if (section == null) return null;

        List<String> blacklisted = section.getStringList("blacklisted-slots");
        ItemStack[] contents = inventory.getItems();

        int menuSize = inventory.getSize();
        // A slot counts as occupied if the template holds a non-air item there or its index is
        // listed in blacklisted-slots. For example, a 54-slot menu with 20 such slots has 34 free
        // slots.
        int freeSlots = (int) (menuSize - IntStream.range(0, contents.length)
                .filter(i -> (contents[i] != null && contents[i].getType() != Material.AIR) || blacklisted.contains(String.valueOf(i)))
                .count());

        // For example, 70 auctions over 34 free slots gives ceil(2.06) = 3 pages. An empty list
        // still produces one page.
        int totalPages = (int) Math.ceil((float) auctions.size() / freeSlots);
        if (totalPages == 0) {
            totalPages = 1;
        }
        // If the saved page is past the end, for example after auctions were removed, it is
        // clamped to the last page and null is returned so no page is built this time.
        if (guiPlayer.getPage() + 1 > totalPages) {
            guiPlayer.setPage(totalPages - 1, false);
            return null;
        }

        AuctionGuiHolder holder = this.manager.getMenuManager().createMenu(inventory.getSize(), new CommandBuilder().applyPlaceholders(guiPlayer.getAuctionPlayer().getOfflinePlayer(), name
                .replace("[page]", ChatUtils.formatNumber(guiPlayer.getPage() + 1))
                .replace("[pages]", ChatUtils.formatNumber(totalPages))
                .replace("[category]", guiPlayer.getCategory() == null ? "N/A" : guiPlayer.getCategory().getName())
                .replace("[search]", guiPlayer.getSearch() == null ? "N/A" : guiPlayer.getSearch())
                .replace("[type]", guiPlayer.getRecentActionType() == null ? "N/A" : guiPlayer.getRecentActionType().getName(ConfigManager.getRecentConfig()))
                .replace("[sort]", guiPlayer.getSortType() == null ? "N/A" : guiPlayer.getSortType().getName())
        ));

        holder.setMenuId(inventory.getId());
        // Must be set before renderPage, because cloneItems reads "pages" to decide whether the
        // "next" button is swapped.
        holder.setValue("pages", totalPages);
        this.renderPage(holder, guiPlayer);

        List<AuctionItemStack> auctionSlots = new ArrayList<>();
        // Auctions are sliced by page index. For example, page index 1 with 34 free slots shows
        // auctions 34 to 67.
        int start = guiPlayer.getPage() * freeSlots;
        int end = start + freeSlots;

        List<String> keys = Arrays.asList("[delauction]", "[preview]");
        // A lore list named by `config` overrides the icon lore. Otherwise "icon.lore" is used, or
        // "icon.lore-bidding" for bidding auctions in the main menu.
        List<String> validLore = (config == null ? null : section.getStringList(config));
        APlayer aPlayer = guiPlayer.getAuctionPlayer();
        for (int i = start; i < end; i++) {
            if (i >= auctions.size()) break;
            Auction auction = auctions.get(i);
            // [delauction] becomes the cancel hint only in the main menu and only for holders of
            // pa.admin.cancel. [preview] becomes the preview or no-preview message, depending on
            // whether the auction has preview items.
            ItemStack stack = this.createAuctionItem(auction, this.replaceLore(validLore == null ? section.getStringList("icon.lore" + (page.equals("pauction") && auction.isBidding() ? "-bidding" : "")) : validLore,
                    keys, Arrays.asList((page.equals("pauction") && aPlayer.getPlayer().hasPermission("pa.admin.cancel") ?
                    ConfigManager.getMessage(ConfigManager.getPauctionConfig(), "pauction.icon.del-auction") : ConfigManager.getMessage(ConfigManager.getPauctionConfig(), "pauction.icon.del-not-auction")),
                    ConfigManager.getMessage(ConfigManager.getPauctionConfig(), "pauction.preview." + (auction.getPreviewItems(true).length > 0 ? "" : "no-") + "preview"))),
                    section.getStringList("icon.item-flags"));
            if (stack == null) continue;
            // Page navigation slots push the auction one slot further
            Function<Integer, Integer> function = slot -> (inventory.getSlotMeta(slot, "page_item") == null) ? slot : (slot + 1);
            // Slots holding a page item map to the next slot. Blacklisted indexes are excluded by
            // the predicate.
            int slot = holder.findFreeSlot(function, index -> blacklisted.contains(String.valueOf(index)));
            // No slot is left, so the remaining auctions are not shown on this page.
            if (slot == -1) break;

            ChatUtils.log("Adding " + auction.getID() + " auction to page menu " + holder.getName() + " with slot " + slot, LogLevel.MAJOR);
            holder.setItem(slot, stack);
            auctionSlots.add(new AuctionItemStack(auction, slot));
        }
        // Records which auction sits in which slot of this page on the GUI player.
        guiPlayer.setAuctionSlots(auctionSlots);
        return holder;
    }

    @Override
    protected ConfigurationSection getSection(String name) {
        // Any name not listed returns null, and callers such as cacheItems and buildAuctionPage
        // then stop early.
        switch (name) {
            case "pauction": return ConfigManager.getPauctionConfig().getConfigurationSection("pauction");
            case "myauctions": return ConfigManager.getMyAuctionsConfig().getConfigurationSection("myauctions");
            case "category": return ConfigManager.getCategoryConfig().getConfigurationSection("category");
            case "expiredauctions": return ConfigManager.getExpiredAuctionsConfig().getConfigurationSection("expiredauctions");
            case "confirm": return ConfigManager.getConfirmConfig().getConfigurationSection("confirm");
            case "bidding": return ConfigManager.getBiddingConfig().getConfigurationSection("bidding");
            case "recent": return ConfigManager.getRecentConfig().getConfigurationSection("recent");
            case "startauction": return ConfigManager.getStartAuctionConfig().getConfigurationSection("startauction");
        }
        return null;
    }

    /**
     * Substitutes each key with the value at the same index, splits the colourised lines on "\n",
     * and drops empty lines when settings.empty-line-removed is on. keys and values must be the
     * same length.
     */
    public List<String> replaceLore(List<String> lore, List<String> keys, List<String> values) {
        // Works on a copy, so the config list passed in is never changed.
        List<String> newLore = new ArrayList<>(lore);
        boolean removeEmpty = ConfigManager.getSettingsConfig().getBoolean("settings.empty-line-removed");
        if (removeEmpty) {
            newLore.removeIf(string -> ChatColor.stripColor(string).isEmpty());
        }
        Stream<String> stream = newLore.stream();

        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            String value = values.get(i);
            // Replacements are chained lazily and only run when the stream is collected below.
            stream = stream.map(line -> !line.contains(key) ? line : line.replace(key, ColorFormatter.colorize(value)));

            if (value.isEmpty() && removeEmpty) {
                // When a value is empty and empty-line removal is on, the first line containing
                // that key is removed from the backing list before the stream is collected.
                newLore.remove(newLore.stream().filter(line -> line.contains(key)).findFirst().orElse(null));
            }
        }

        List<String> newerlore = stream.collect(Collectors.toList());
        List<String> finalized = new ArrayList<>();
        // A value containing "\n" becomes several lore lines. For example, "A\nB" gives the two
        // lines "A" and "B".
        newerlore.forEach(string -> finalized.addAll(Arrays.asList(ColorFormatter.colorize(string).split("\n"))));
        if (removeEmpty) {
            finalized.removeIf(string -> ChatColor.stripColor(string).isEmpty());
        }
        return finalized;
    }
    
    protected APlayer resolveAuctionPlayer(AuctionGuiPlayer guiPlayer) {
        // When a target id is set, the menus show that player's data instead of the viewer's.
        return guiPlayer.getTargetId() != null ? this.manager.getAuctionPlayer(guiPlayer.getTargetId()) : guiPlayer.getAuctionPlayer();
    }

    protected void returnToPreviousMenu(Player player) {
        // Waits one tick, then does nothing if another auction GUI has already been opened.
        // Otherwise the previous menu is reopened asynchronously at the saved page.
        // Previous-inventory names other than the four handled leave the player with no menu.
        Bukkit.getScheduler().runTaskLater(this.plugin, () -> {
            if (player.getOpenInventory().getTopInventory().getHolder() instanceof AuctionGuiHolder) return;

            Bukkit.getScheduler().runTaskAsynchronously(this.plugin, () -> {
                AuctionGuiPlayer guiPlayer = (AuctionGuiPlayer) this.manager.getAuctionPlayer(player.getUniqueId()).getGUIPlayer();
                APlayer resolved = this.resolveAuctionPlayer(guiPlayer);

                switch (guiPlayer.getPreviousInventory()) {
                    case "pauction":
                        this.menus.getAuctionsMenu().open(resolved, guiPlayer.getCategory(), guiPlayer.getPage(), false);
                        break;
                    case "myauctions":
                        this.menus.getMyAuctionsMenu().open(resolved, player, guiPlayer.getPage(), false);
                        break;
                    case "expiredauctions":
                        this.menus.getExpiredAuctionsMenu().open(resolved, player, guiPlayer.getPage(), false);
                        break;
                    case "recent":
                        this.menus.getRecentMenu().open(resolved, player, guiPlayer.getRecentActionType(), guiPlayer.getPage(), false);
                        break;
                }
            });
        }, 1L);
    }

    /**
     * Builds the icon for one auction. Each configured lore line has its placeholders filled and
     * is appended after the item's own lore, then item flags and the auction-ID identifier are
     * applied. Returns null when the auction has no item.
     */
    protected ItemStack createAuctionItem(Auction auction, List<String> lore, List<String> itemFlags) {
        if (auction.getItem() == null) return null;

        ItemStack stack = new ItemStack(auction.getItem());
        // The listed item's existing lore is kept, and the configured lines are added after it.
        List<String> newLore = (stack.getItemMeta() == null || stack.getItemMeta().getLore() == null ? new ArrayList<>() : stack.getItemMeta().getLore());

        for (String key : lore) {
            String prefix = null;
            String suffix = null;
            String displayName = null;
            try {
                if (key.contains("[prefix]")) {
                    // Any error while looking up the prefix leaves it null, so [prefix] falls back
                    // to the no-prefix message below. The same applies to the suffix and display
                    // name.
                    prefix = (VaultHook.isChatAvailable() ?
                    VaultHook.chat.getPlayerPrefix((String) null, auction.getAuctionPlayer().getName()) :
                            "Chat plugin not found!");
                }
            } catch (Exception ignored) {}

            try {
                if (key.contains("[suffix]")) {
                    suffix = (VaultHook.isChatAvailable() ?
                    VaultHook.chat.getPlayerSuffix((String) null, auction.getAuctionPlayer().getName()) :
                            "Chat plugin not found!");
                }
            } catch (Exception ignored) {}

            try {
                if (key.contains("[displayname]")) {
                    displayName = auction.getAuctionPlayer().getPlayer().getDisplayName();
                }
            } catch (Exception ignored) {}

            // [price], [price_item] and [seller] are replaced before the placeholder hook runs.
            // The rest are replaced afterwards on its result. [bidder] falls back to the no-seller
            // message when there is no bidder.
            newLore.add(ColorFormatter.colorize(new CommandBuilder()
                    .applyPlaceholders(auction.getAuctionPlayer() == null ? null : auction.getAuctionPlayer().getOfflinePlayer(), key.replace("[price]", auction.getCurrency().getCurrencyPrefix(ChatUtils.formatNumber(auction.getPrice())))
                    .replace("[price_item]", auction.getCurrency().getCurrencyPrefix(ChatUtils.formatNumber(auction.getBuyPrice(1))))
                    .replace("[seller]", auction.getAuctionPlayer() == null ?
                  ConfigManager.getMessage(ConfigManager.getLanguageConfig(), "n/a.no-seller") : auction.getAuctionPlayer().getName()))
                    .replace("[expire]", auction.getExpireTime() == -1 ?
                    ConfigManager.getMessage(ConfigManager.getLanguageConfig(), "n/a.no-expire") :
                            ChatUtils.formatTime(auction.getExpireTime(), false))
                    .replace("[categories]", auction.getAuctionCategories().isEmpty() ? ConfigManager.getMessage(ConfigManager.getLanguageConfig(), "n/a.no-category") :
                            auction.getAuctionCategories().stream().map(ACategory::getName).collect(Collectors.joining(", ")))
                    .replace("[id]", String.valueOf(auction.getID()))
                    .replace("[amount]", ChatUtils.formatNumber(auction.getItemAmount()))
                    .replace("[date]", ChatUtils.formatDate(auction.getCreatedTime(), true))
                    .replace("[bidder]", auction.getBidder() == null ? ConfigManager.getMessage(ConfigManager.getLanguageConfig(), "n/a.no-seller") : auction.getBidder().getName())
                    .replace("[prefix]", prefix == null ? ConfigManager.getMessage(ConfigManager.getLanguageConfig(), "n/a.no-prefix") : prefix)
                    .replace("[suffix]", suffix == null ? ConfigManager.getMessage(ConfigManager.getLanguageConfig(), "n/a.no-suffix") : suffix)
                    .replace("[displayname]", displayName == null ? ConfigManager.getMessage(ConfigManager.getLanguageConfig(), "n/a.no-displayname") : displayName)));
        }

        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            try {
                // Names go through ItemFlag.valueOf. An unknown name throws, and the exception is
                // swallowed, so that flag and any listed after it are not added.
                itemFlags.forEach(flag -> meta.addItemFlags(ItemFlag.valueOf(flag)));
            } catch (Throwable ignored) {
            }
            meta.setLore(ChatUtils.colorizeLines(newLore));
            ConfigItemUtil.applyMetaDefaults(meta);
            stack.setItemMeta(meta);
        }
        // Tags the icon with the auction ID and returns a copy of it.
        return ConfigItemUtil.setIdentifier(stack, null, String.valueOf(auction.getID())).clone();
    }

}
