/*
 * Turns an auction into the item icon a menu shows. placeholderReplacer fills bracketed tokens in
 * one config string with the auction's price, seller, expiry, categories and similar values. It
 * then passes the text through AuctionPlaceholders and colour formatting, and
 * replaceLorePlaceholders and replacePlaceholders apply it to lists and single strings.
 * createAuctionItem picks the lore source and the delete and preview hints, then hands everything
 * to buildItem, which writes lore, name, flags and a random tag onto a copy of the auction's item.
 */
package com.obsavex.playerauctions.gui;

import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.product.ASerializableProduct;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.commands2.AuctionPlaceholders;
import com.obsavex.playerauctions.commands.hooks.EconomyHook;
import com.obsavex.playerauctions.core.AuctionManager;
import com.obsavex.playerauctions.gui.auction.PlayerAuctionsMenu;
import com.obsavex.playerauctions.utils.AuctionUtils;
import com.obsavex.playerauctions.utils.ConfigUtils;
import com.obsavex.playerauctions.utils.ConfigUtils2;
import com.obsavex.playerauctions.utils.text.ColorFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public interface AuctionItems {

    /**
     * Prefix, suffix and display name are looked up only when their token appears in the string.
     * Any exception in a lookup, for example a null seller, leaves the value null, and that null
     * later becomes the matching n/a message.
     */
    BiFunction<PlaceholderContext, String, String> placeholderReplacer = (context, str) -> {
        String prefix = null;
        String suffix = null;
        String name = null;
        try {
            if (str.contains("[prefix]")) {
                prefix = EconomyHook.hasChat() ? EconomyHook.chat.getPlayerPrefix((String) null, context.auction.getAuctionPlayer().getName()) : "Chat plugin not found!";
            }
        } catch (Exception ignored) { }
        try {
            if (str.contains("[suffix]")) {
                suffix = EconomyHook.hasChat() ? EconomyHook.chat.getPlayerSuffix((String) null, context.auction.getAuctionPlayer().getName()) : "Chat plugin not found!";
            }
        } catch (Exception ignored) { }
        try {
            // Make sure to use getDisplayName
            if (str.contains("[displayname]")) {
                name = context.auction.getAuctionPlayer().getPlayer().getDisplayName();
            }
        } catch (Exception ignored) { }

        // Auctions of 0 or 1 items use the none-price-per-item message, so they show no per-unit
        // price. Otherwise the message's [price_item] is filled with getBuyPrice(1), the price of
        // one unit, with the currency prefix.
        String pricePerItem = ConfigUtils.getMessage(context.section,"icon." + (context.auction.getItemAmount() <= 1L ? "none-price-per-item" :"price-per-item"));
        pricePerItem = pricePerItem.replace("[price_item]", context.auction.getCurrency().getCurrencyPrefix(AuctionUtils.formatPrice(context.auction.getBuyPrice(1L))));

        String productName = context.auction.getSerializableProduct().getProductProvider(AuctionManager.getInstance2()).getProductName(context.auction.getSerializableProduct().getProduct(), ConfigUtils.getProductConfig(), ConfigUtils.getMessagesConfig(), true);
        // All replacements run on one chain, so later calls also scan text inserted earlier: a
        // [seller] inside the per-item price message or a [prefix] inside the product name is
        // filled too. [price] never touches [price_item] because its closing bracket comes
        // straight after the word. The seller's offline player, or null when there is no seller,
        // is the player handed to AuctionPlaceholders.
        return ColorFormatter.colorize(
                new AuctionPlaceholders().parsePlaceholders(context.auction.getAuctionPlayer() == null ? null : context.auction.getAuctionPlayer().getOfflinePlayer(), str
                        .replace("[price]", context.auction.getCurrency().getCurrencyPrefix(AuctionUtils.formatPrice(context.auction.getPrice())))
                        .replace("[price_item]", pricePerItem)
                        .replace("[seller]", context.auction.getAuctionPlayer() == null || context.auction.getAuctionPlayer().getName() == null ? ConfigUtils.getMessage(ConfigUtils.getMessagesConfig(), "n/a.no-seller") : context.auction.getAuctionPlayer().getName())
                        .replace("[expire]", context.auction.getExpireTime() == -1L ? ConfigUtils.getMessage(ConfigUtils.getMessagesConfig(), "n/a.no-expire") : AuctionUtils.formatTime(context.auction.getExpireTime(), false))
                        .replace("[categories]", context.auction.getAuctionCategories().isEmpty() ? ConfigUtils.getMessage(ConfigUtils.getMessagesConfig(), "n/a.no-category") : context.auction.getAuctionCategories().stream().map(ACategory::getName).collect(Collectors.joining(", ")))
                        .replace("[id]", String.valueOf(context.auction.getID()))
                        .replace("[amount]", AuctionUtils.formatAmount(context.auction.getItemAmount()))
                        .replace("[date]", AuctionUtils.formatDate(context.auction.getAuctionDate(), true))
                        .replace("[bidder]", context.auction.getBidder() == null ? ConfigUtils.getMessage(ConfigUtils.getMessagesConfig(), "n/a.no-seller") : context.auction.getBidder().getName())
                        .replace("[server]", context.auction.getAuctionServer())
                        .replace("[item]", productName)
                        .replace("[prefix]", prefix == null ? ConfigUtils.getMessage(ConfigUtils.getMessagesConfig(), "n/a.no-prefix") : prefix)
                        .replace("[suffix]", suffix == null ? ConfigUtils.getMessage(ConfigUtils.getMessagesConfig(), "n/a.no-suffix") : suffix)
                        .replace("[displayname]", name == null ? ConfigUtils.getMessage(ConfigUtils.getMessagesConfig(), "n/a.no-displayname") : name)
                ));
    };


    /**
     * Builds a fresh context for each line and returns a new list in the same order; an empty lore
     * gives an empty list.
     */
    static List<String> replaceLorePlaceholders(List<String> lore, Auction auction, ConfigurationSection section) {
        return lore.stream()
                .map(line -> placeholderReplacer.apply(new PlaceholderContext(section, auction), line))
                .collect(Collectors.toList());
    }

    /**
     * Routes a single name through the list path, so it gets exactly the same substitutions as a
     * lore line.
     */
    static String replacePlaceholders(String name, Auction auction, ConfigurationSection section) {
        List<String> names = replaceLorePlaceholders(Collections.singletonList(name), auction, section);
        return names.get(0);
    }

    /**
     * A null lore path makes the lore come from the product provider rather than from the menu
     * config.
     */
    static ItemStack createAuctionItem(APlayer aPlayer, Auction auction, MenuRenderer configuredMenu) {
        return createAuctionItem(aPlayer, auction, configuredMenu, null);
    }

    @SuppressWarnings("deprecation")
    static ItemStack createAuctionItem(APlayer aPlayer, Auction auction, MenuRenderer configuredMenu, String lorePath) {
        // These tokens pair by position with extraLore below: [delauction] with the cancel hint
        // and [preview] with the preview hint.
        List<String> placeholders = Arrays.asList("[delauction]", "[preview]");
        // When a lore path is given, that string list from the menu config replaces the product
        // provider's lore entirely.
        List<String> replacements = lorePath == null ? null : configuredMenu.getConfig().getStringList(lorePath);
        Player player = aPlayer.getPlayer();
        // The del-auction message appears only in a PlayerAuctionsMenu for an online viewer
        // holding pa.admin.cancel; every other case gets del-not-auction. The preview key becomes
        // pauction.preview.preview when preview items exist and pauction.preview.no-preview when
        // there are none.
        List<String> extraLore = Arrays.asList(
                configuredMenu instanceof PlayerAuctionsMenu && player != null && player.hasPermission("pa.admin.cancel") ?
                        ConfigUtils.getMessage(ConfigUtils.getIconConfig(), "pauction.icon.del-auction") :
                        ConfigUtils.getMessage(ConfigUtils.getIconConfig(), "pauction.icon.del-not-auction"),
                ConfigUtils.getMessage(ConfigUtils.getIconConfig(), "pauction.preview." + (auction.getPreviewItems(true).length > 0 ? "" : "no-") + "preview")
        );

        ASerializableProduct serializable = auction.getSerializableProduct();

        return buildItem(
                configuredMenu.getConfig(),
                () -> new ItemStack(auction.getItem()),
                null,
                lore -> configuredMenu.replacePlaceholders(replaceLorePlaceholders(replacements == null ? serializable.getProductProvider(AuctionManager.getInstance2()).getItemLore(auction, configuredMenu.getConfig()) : replacements, auction, configuredMenu.getConfig()), placeholders, extraLore),
                val -> placeholderReplacer.apply(new PlaceholderContext(configuredMenu.getConfig(), auction), val)

        );
    }

    /**
     * Returns null when the supplier gives no item or the item has no meta. Generated lore is
     * appended after any lore the item already carries. The name is set only when the processed
     * icon.name is non-empty, so an empty name keeps the item's own name.
     */
    @SuppressWarnings("deprecation")
    static ItemStack buildItem(ConfigurationSection section, Supplier<ItemStack> itemSupplier, Consumer<ItemStack> nbtManipulator, Function<List<String>, List<String>> loreFunction, Function<String, String> nameFunction) {
        List<String> rawLore = section.getStringList("icon.lore");
        List<String> rawFlags = section.getStringList("icon.item-flags");
        ItemStack item = itemSupplier.get();
        if (item == null || item.getItemMeta() == null) return null;
        // Caps the stack at 64, so an auction of 100 items shows a 64 stack while [amount] still
        // reports 100.
        if (item.getAmount() > 64) {
            item.setAmount(64);
        }
        ItemMeta itemMeta = item.getItemMeta();
        List<String> lore = itemMeta.getLore();
        if (lore == null) lore = new ArrayList<>();
        lore.addAll(AuctionUtils.colorize(loreFunction.apply(rawLore)));
        itemMeta.setLore(lore);
        String name = nameFunction.apply(ConfigUtils.getMessage(section, "icon.name"));
        if (!name.isEmpty()) {
            itemMeta.setDisplayName(name);
        }
        // Invalid flag names, or servers without ItemFlag, are silently ignored
        for (String rawFlag : rawFlags) {
            try {
                itemMeta.addItemFlags(ItemFlag.valueOf(rawFlag));
            } catch (Throwable ignored) {}
        }

        ConfigUtils2.applyItemMeta(itemMeta);
        item.setItemMeta(itemMeta);
        // Each built icon gets a new random UUID string, so two icons for the same auction carry
        // different tags. The NBT step below works on the item that tagItem returns.
        ItemStack newItem = ConfigUtils2.tagItem(item, null, UUID.randomUUID().toString());
        if (nbtManipulator != null) {
            nbtManipulator.accept(newItem);
        }
        return newItem;
    }
}
