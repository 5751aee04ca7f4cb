/*
 * Builds the item stacks that show auctions in menus and fills the bracketed tokens in their name
 * and lore from auction data. createIcon takes lore lines from a config path or from the product
 * provider and runs each line through replacePlaceholders, which applies PLACEHOLDER_REPLACER with
 * a fresh PlaceholderContext. It then hands a copy of the auction item to buildItem, which reads
 * icon.lore, icon.item-flags and icon.name from the menu's section, caps the stack at 64, applies
 * the meta and tags the stack with a random id. Message lookups use the context's section and fall
 * back to the pauction section when it is null.
 */
package com.obsavex.playerauctions.gui;

import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.product.ASerializableProduct;
import com.obsavex.playerauctions.api.expansion.AProductProvider;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.core.AuctionPlugin;
import com.obsavex.playerauctions.expansion.PlaceholderExpansion;
import com.obsavex.playerauctions.expansions.VaultExpansion;
import com.obsavex.playerauctions.gui.auction.PlayerAuctionsMenu;
import com.obsavex.playerauctions.menu.AuctionMenu2;
import com.obsavex.playerauctions.utils.LangConfig;
import com.obsavex.playerauctions.utils.ItemStackUtils;
import com.obsavex.playerauctions.utils.ItemUtils;
import com.obsavex.playerauctions.utils.MessageUtils;
import com.obsavex.playerauctions.utils.color.ColorFormatter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.Repairable;

public interface AuctionIcons {

    /**
     * Turns one line into its finished form by replacing each known [token] in a fixed order, then
     * running the result through the PlaceholderExpansion with the seller's offline player, or
     * null when there is no seller. Rank prefix, suffix and display name are looked up only when
     * the line contains their token. Any exception in those lookups is swallowed and leaves the
     * value null, which later maps to the matching n/a message.
     */
    static BiFunction<PlaceholderContext, String, String> PLACEHOLDER_REPLACER = (context, s) -> {
        String rankPrefix = null;
        String rankSuffix = null;
        String displayName = null;
        try {
            // Without a chat provider the literal "Chat plugin not found!" is used. With one but
            // no seller the value stays null and becomes n/a.no-prefix.
            if (s.contains("[rank_prefix]"))
                rankPrefix = VaultExpansion.hasChat() ?
                        context.auction.getAuctionPlayer() == null ? null
                                : VaultExpansion.chat.getPlayerPrefix((String) null,
                                context.auction.getAuctionPlayer().getName()) : "Chat plugin not found!";
        } catch (Exception ignored) {

        }
        try {
            if (s.contains("[rank_suffix]"))
                rankSuffix = VaultExpansion.hasChat() ?
                        context.auction.getAuctionPlayer() == null ? null
                                : VaultExpansion.chat.getPlayerSuffix((String) null,
                                context.auction.getAuctionPlayer().getName()) : "Chat plugin not found!";
        } catch (Exception ignored) {

        }
        try {
            // A failure here, for example a seller whose player object is unavailable, falls back
            // to n/a.no-displayname with %player% set to the seller name.
            if (s.contains("[displayname]"))
                displayName = context.auction.getAuctionPlayer().getPlayer().getDisplayName();
        } catch (Exception ignored) {

        }
        // Amounts of 0 or 1 select none-price-per-item. An amount of 5 selects price-per-item,
        // whose own [price_item] is later filled with getBuyPrice(1L).
        String pricePerItemStr = LangConfig.getMessage(context.section == null
                ? LangConfig.getPauction().getConfigurationSection("pauction") : context.section,
                "icon." + (context.auction.getItemAmount() <= 1L ? "none-price-per-item" : "price-per-item"));
        String enchantsEntry = LangConfig.getMessage(context.section == null
                ? LangConfig.getPauction().getConfigurationSection("pauction") : context.section,
                "icon.enchants-entry");
        String noEnchantsEntry = LangConfig.getMessage(context.section == null
                ? LangConfig.getPauction().getConfigurationSection("pauction") : context.section,
                "icon.no-enchants-entry");
        AProductProvider productProvider = context.auction.getSerializableProduct().getProductProvider(AuctionPlugin.getImplementation());
        // The true flag gives the display form used for [item_displayname]. The false flag on the
        // next line gives the plain form used for [item].
        String itemName = productProvider.getProductName(context.auction.getSerializableProduct().getAProduct(), LangConfig.getConfig(), LangConfig.getLang(), true);
        String refName = productProvider.getProductName(context.auction.getSerializableProduct().getAProduct(), LangConfig.getConfig(), LangConfig.getLang(), false);
        ItemMeta meta = context.auction.getItem().getItemMeta();
        // getLore() can be null when the item has no lore, and that null later selects the no-lore
        // message.
        List<String> lore = meta == null ? Collections.emptyList() : meta.getLore();
        Map<Enchantment, Integer> enchants = new HashMap<>();
        // Stored enchantments, as on books, and applied enchantments go into one map. An applied
        // entry overwrites a stored entry for the same enchantment.
        if (meta instanceof EnchantmentStorageMeta)
            enchants.putAll(((EnchantmentStorageMeta) meta).getStoredEnchants());
        if (meta != null && meta.hasEnchants()) enchants.putAll(meta.getEnchants());
        // Without a section, this and the next three lookups read under pauction, like the
        // three above.
        String repairCostStr = LangConfig.getMessage(context.section == null
                ? LangConfig.getPauction().getConfigurationSection("pauction") : context.section,
                "icon.repair-cost");
        String noRepairCostStr = LangConfig.getMessage(context.section == null
                ? LangConfig.getPauction().getConfigurationSection("pauction") : context.section,
                "icon.no-repair-cost");
        String loreStr = LangConfig.getStringOrDefault(context.section == null
                ? LangConfig.getPauction().getConfigurationSection("pauction") : context.section,
                "icon.has-lore", "[lore]");
        // Lore lines are joined with newlines into the has-lore template. When that key is absent
        // the template is just "[lore]", so the lore is inserted as is.
        loreStr = lore != null ? loreStr.replace("[lore]", String.join("\n", lore)) : loreStr;
        String noLore = LangConfig.getMessage(context.section == null
                ? LangConfig.getPauction().getConfigurationSection("pauction") : context.section,
                "icon.no-lore");
        AuctionPlugin c = AuctionPlugin.getImplementation();
        // Unlimited auctions, auctions without a seller and sellers without a name all show
        // n/a.no-seller.
        String sellerName = context.auction.isUnlimited() || context.auction.getAuctionPlayer()
                == null || context.auction.getAuctionPlayer().getName() == null ? LangConfig
                .getMessage(LangConfig.getLang(), "n/a.no-seller") : context
                .auction.getAuctionPlayer().getName();
        // The replacements run in sequence on the whole string, so text inserted by an earlier
        // step, such as lore containing [date], is itself replaced by a later step. An expire time
        // of -1 shows n/a.no-expire, and an empty category set shows n/a.no-category.
        s = c.getExpansionRegistry().getExpansion(PlaceholderExpansion.class).setPlaceholders(context.auction.getAuctionPlayer() == null ? null : context.auction.getAuctionPlayer().getOfflinePlayer()
                , s.replace("[price]", context.auction.getCurrency().getCurrencyPrefix(context.auction.getInternalCurrency(), MessageUtils.formatNumber(context.auction.getPrice())))
                        .replace("[price_formatted]", context.auction.getCurrency().getCurrencyPrefix(context.auction.getInternalCurrency(), MessageUtils.formatShortNumber(context.auction.getPrice())))
                        .replace("[price_item]", pricePerItemStr.replace("[price_item]", context.auction.getCurrency().getCurrencyPrefix(context.auction.getInternalCurrency(), MessageUtils.formatNumber(context.auction.getBuyPrice(1L)))))
                        .replace("[currency]", context.auction.getCurrency().getCurrencyName())
                        .replace("[seller]", sellerName)
                        .replace("[seller_uuid]", context.auction.getUUID() == null ? LangConfig.getMessage(LangConfig.getLang(), "n/a.no-seller") : String.valueOf(context.auction.getUUID()))
                        .replace("[expire]", context.auction.getExpireTime() == -1L ? LangConfig.getMessage(LangConfig.getLang(), "n/a.no-expire") : MessageUtils.formatDuration(context.auction.getExpireTime(), false))
                        .replace("[categories]", context.auction.getAuctionCategories().isEmpty() ? LangConfig.getMessage(LangConfig.getLang(), "n/a.no-category") : context.auction.getAuctionCategories().stream().map(ACategory::getDisplayName).collect(Collectors.joining(", ")))
                        .replace("[id]", String.valueOf(context.auction.getID()))
                        .replace("[enchantments]", !enchants.isEmpty() ? enchants.entrySet().stream().map(entry -> {
                            // Each enchantment becomes an enchants-entry with its key in title
                            // case and its level. An entry that throws yields "", and the filter
                            // below drops it, so that enchantment is simply missing from the
                            // comma-joined list.
                            try {
                                return enchantsEntry.replace("[enchant]", MessageUtils
                                        .toTitleCase(entry.getKey().getKey().getKey())).replace("[level]", MessageUtils.formatNumber(entry.getValue().intValue()));
                            } catch (Throwable e) {
                                return "";
                            }
                        }).filter(e -> !e.isEmpty()).collect(Collectors.joining(", ")) : noEnchantsEntry)
                        .replace("[repair_penalty]", meta instanceof Repairable && ((Repairable) meta).hasRepairCost() ? repairCostStr.replace("[repair_penalty]", MessageUtils.formatNumber(((Repairable) meta).getRepairCost())) : noRepairCostStr)
                        .replace("[amount]", MessageUtils.formatNumber(context.auction.getItemAmount()))
                        .replace("[lore]", lore == null ? noLore : loreStr)
                        .replace("[date]", MessageUtils.formatDate(context.auction.getAuctionDate(), true))
                        .replace("[bidder]", context.auction.getBidder() == null ? LangConfig.getMessage(LangConfig.getLang(), "n/a.no-seller") : context.auction.getBidder().getName())
                        .replace("[server]", context.auction.getAuctionServer())
                        .replace("[item]", refName).replace("[item_displayname]", itemName)
                        .replace("[rank_prefix]", rankPrefix == null ? LangConfig.getMessage(LangConfig.getLang(), "n/a.no-prefix") : rankPrefix)
                        .replace("[rank_suffix]", rankSuffix == null ? LangConfig.getMessage(LangConfig.getLang(), "n/a.no-suffix") : rankSuffix)
                        .replace("[displayname]", displayName == null ? LangConfig.getMessage(LangConfig.getLang(), "n/a.no-displayname")
                                .replace("%player%", sellerName) : displayName));
        return s;
    };

    /**
     * Builds a new context for every line and keeps the line order. The section also decides where
     * the per-item, enchant, repair and lore templates are read.
     */
    static List<String> replacePlaceholders(List<String> lore, CommandSender sender, Auction auction, ConfigurationSection section) {
        return lore.stream().map(l -> PLACEHOLDER_REPLACER.apply(new PlaceholderContext(section, auction, sender), l))
                .collect(Collectors.toList());
    }

    /**
     * Wraps one string as a one-element list and returns its single result.
     */
    static String replacePlaceholder(String lore, CommandSender sender, Auction auction, ConfigurationSection section) {
        return replacePlaceholders(Collections.singletonList(lore), sender, auction, section).get(0);
    }

    /**
     * Passes no lore path, so the lore comes from the product provider's getItemLore.
     */
    static ItemStack createIcon(APlayer player, Auction auction, AuctionMenu2 menu) {
        return createIcon(player, auction, menu, null);
    }

    static ItemStack createIcon(APlayer player, Auction auction, AuctionMenu2 menu, String lorePath) {
        List<String> extraPlaceholderList = Arrays.asList("[delauction]", "[preview]");
        List<String> description = lorePath == null ? null : menu.getConfig().getStringList(lorePath);
        Player nPlayer = player.getPlayer();
        // The first entry is del-auction when the menu is a PlayerAuctionsMenu and the online
        // viewer has pa.admin.cancel or owns the auction; otherwise it is del-not-auction. The
        // second entry reads pauction.preview.preview when preview items exist and
        // pauction.preview.no-preview when none do. Both are paired by position with [delauction]
        // and [preview].
        List<String> action = Arrays.asList(
                menu instanceof PlayerAuctionsMenu && nPlayer != null && (nPlayer.hasPermission("pa.admin.cancel") || auction.getAuctionPlayer() != null
                        && auction.getAuctionPlayer().getUUID().equals(nPlayer.getUniqueId())) ? LangConfig.getMessage(LangConfig.getPauction(), "pauction.icon.del-auction") : LangConfig.getMessage(LangConfig.getPauction(), "pauction.icon.del-not-auction"),
                LangConfig.getMessage(LangConfig.getPauction(), "pauction.preview." + (auction.getPreviewItems(true).length > 0 ? "" : "no-") + "preview")
        );
        ASerializableProduct product = auction.getSerializableProduct();
        // The copy constructor keeps the icon's changes off the auction's own stack. The lore
        // lines come from the lore path or the provider and are filled before the menu adds its
        // own placeholders.
        return buildItem(menu.getConfig(), () -> new ItemStack(auction.getItem())
                , null, (l) -> menu.replaceListPlaceholders(nPlayer, replacePlaceholders(description == null ? product.getProductProvider(AuctionPlugin.getImplementation()).getItemLore(auction, player, menu.getConfig()) : description, player.getPlayer(), auction, menu.getConfig()), extraPlaceholderList, action),
                s -> PLACEHOLDER_REPLACER.apply(new PlaceholderContext(menu.getConfig(), auction, player.getPlayer()), s));
    }

    /**
     * Precondition: section must hold the icon.* keys. The lore function receives icon.lore, the
     * name function receives the icon.name message, and runnable, if given, sees the final tagged
     * stack.
     */
    static ItemStack buildItem(ConfigurationSection section, Supplier<ItemStack> material, Consumer<ItemStack> runnable, Function<List<String>, List<String>> lore, Function<String, String> name) {
        List<String> itemLore = section.getStringList("icon.lore");
        List<String> itemFlags = section.getStringList("icon.item-flags");
        ItemStack itemStack = material.get();
        // A null stack or one without meta, such as air, gives null, so callers must handle a
        // missing icon.
        if (itemStack == null || itemStack.getItemMeta() == null) return null;
        // Larger amounts are clamped, so an auction of 128 items shows a stack of 64.
        if (itemStack.getAmount() > 64) itemStack.setAmount(64);

        ItemMeta meta = itemStack.getItemMeta();
        // Colours are applied after the lore function, so colour codes produced by placeholder
        // values are translated too.
        ItemStackUtils.setLore(lore.apply(itemLore).stream().map(ColorFormatter::colorize).collect(Collectors.toList()), meta, true);

        String itemName = name.apply(LangConfig.getMessage(section, "icon.name"));
        // An empty name keeps the item's existing display name.
        if (!itemName.isEmpty())
            ItemStackUtils.setDisplayName(itemName, meta);

        ItemStackUtils.addItemFlags(itemFlags, meta);

        // The meta has to be set before tagging, because the tagging call below returns the stack
        // that is used from then on.
        itemStack.setItemMeta(meta);

        // Tag each icon with a random id.
        itemStack = ItemStackUtils.nbtChecker.setString(itemStack, null, UUID.randomUUID().toString());

        if (runnable != null) runnable.accept(itemStack);

        return itemStack;
    }

}
