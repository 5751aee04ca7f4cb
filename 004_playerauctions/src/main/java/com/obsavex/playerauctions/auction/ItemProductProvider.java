/*
 * Turns held or supplied Bukkit item stacks into auction products and handles their whole life
 * cycle. setupProduct clamps the requested amount to the stack size and wraps the stack with a
 * supplier and its serialized bytes. isInvalidProduct and isCorrect check what the supplier
 * currently yields against configured filter rules and the stored stack. takeProduct then removes
 * the items from the player, and giveProduct hands them back. Categories, names and lore are read
 * from configuration through LangConfig on each call, so config changes apply without rebuilding
 * products.
 */
package com.obsavex.playerauctions.auction;

import com.obsavex.playerauctions.PlayerAuctions;
import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.product.AProduct;
import com.obsavex.playerauctions.api.auction.product.ASerializableProduct;
import com.obsavex.playerauctions.api.expansion.AProductProvider;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.core.AuctionPlugin;
import com.obsavex.playerauctions.expansions.parser.ItemParserExpansion;
import com.obsavex.playerauctions.utils.ItemStackSerializer;
import com.obsavex.playerauctions.utils.ItemStackUtils;
import com.obsavex.playerauctions.utils.ItemUtils;
import com.obsavex.playerauctions.utils.LangConfig;
import com.obsavex.playerauctions.utils.MessageUtils;
import com.obsavex.playerauctions.utils.NumberParser;
import com.obsavex.playerauctions.utils.color.ColorFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemProductProvider extends AProductProvider<ItemStack> {

    @Override
    public void giveProduct(final AProduct<ItemStack> aProduct, final Player player) {
        // The stored amount, when set, overwrites the stack's own count before delivery; a null
        // amount delivers the stack with whatever count it already has.
        ItemStack invalidProduct = aProduct.get();
        final Long amount = aProduct.getAmount();
        if (amount != null) invalidProduct.setAmount(amount.intValue());
        ItemUtils.giveItems(AuctionPlugin.getImplementation().getAuctionPlayer(player.getUniqueId()), invalidProduct, null);
    }

    @Override
    public boolean isInvalidProduct(final AProduct<ItemStack> aProduct, final Player player) {
        // Reads the supplier rather than the stored stack, so for a product built from a player
        // the check sees the item held right now.
        ItemStack item = aProduct.getFromSupplier();
        MessageUtils.logMinor("Checking invalid item hand: " + item);
        // Null, air and zero-count stacks are rejected first, because every later step calls
        // methods on the item.
        if (checkItem(item)) return true;
        // With a fixed amount the whole inventory is counted, not just the hand, so 16 split
        // across two slots still passes.
        if (aProduct.getAmount() != null && !player.getInventory().containsAtLeast(item, aProduct.getAmount().intValue())) return true;
        // When container contents are disallowed, any item whose container preview has at least
        // one entry is rejected.
        if (LangConfig.getConfig().getBoolean("settings.auction.disallow-item-contents") && ItemUtils.getContainerPreview(true, item, -1L).length > 0) return true;

        // The clone keeps the display-name rewrite below from touching the player's own stack.
        item = item.clone();
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            meta.setDisplayName(meta.getDisplayName());
            item.setItemMeta(meta);
        }
        // An effectively final copy is needed because the rule lambdas capture it.
        final ItemStack itemStack = item;

        MessageUtils.logMinor("Checking invalid item...");
        MessageUtils.logMinor("Currently looking for item (item in hand): " + itemStack);

        final String itemName = ItemStackUtils.getItemNameWithColour(itemStack, true, "&r", " ");
        final String prefix = "settings.auction.auction-blacklist.";
        // The whitelist flag and every rule are handed to ItemFilter, and its isBlocked result is
        // returned as the invalid verdict; each Rule takes the configured list, a predicate that
        // reports a match, and a log message.
        return new AuctionBuilder.ItemFilter(LangConfig.getConfig().getBoolean(prefix + "whitelist")) {
            {
                addRule(new Rule(LangConfig.getConfig().getStringList(prefix + "nbt"), nbt -> nbt.stream().anyMatch(check ->
                        ItemStackUtils.hasPersistentKey(itemStack, check)), "Its an invalid nbt. whitelist: " + whitelist + ", item: " + itemStack));
                // Material entries compare case-insensitively with the enum name, so
                // "diamond_sword" matches DIAMOND_SWORD.
                addRule(new Rule(LangConfig.getConfig().getStringList(prefix + "materials"), materials -> materials.stream().anyMatch(material ->
                        material.equalsIgnoreCase(itemStack.getType().name())), "Its an invalid material. whitelist: " + whitelist + ", item: " + itemStack.getType().name()));
                // A missing items section becomes an empty list rather than null.
                final ConfigurationSection items = LangConfig.getConfig().getConfigurationSection(prefix + "items");
                // Each key's subsection is built into a stack for this player; entries that build
                // to null are dropped, and a match needs isSimilar, which compares type and meta
                // but not count.
                addRule(new Rule(items == null ? Collections.emptyList() : items.getKeys(false), keys -> keys.stream().map(path ->
                        ItemStackUtils.createItem(player, LangConfig.getConfig().getConfigurationSection(prefix + "items." + path), false)).filter(Objects::nonNull)
                        .anyMatch(stack -> {
                            MessageUtils.logMinor("Found in blacklisted items: " + stack);
                            final boolean result = stack.isSimilar(itemStack);
                            MessageUtils.logMinor("is item similar? " + result);
                            return result;
                        }), null));
                // Entries are colorized and then match either exactly or as a regular expression
                // found anywhere in the coloured name.
                addRule(new Rule(LangConfig.getConfig().getStringList(prefix + "names"), names -> names.stream().map(ColorFormatter::colorize).anyMatch(check -> itemName.equals(check)
                        || Pattern.compile(check).matcher(itemName).find()), "Its an invalid name. whitelist: " + whitelist + ", item: " + itemName));
                // The message argument calls meta.hasCustomModelData() eagerly, so a null meta or
                // any other Throwable while building this rule leaves the rule out instead of
                // failing the check.
                try {
                    addRule(new Rule(LangConfig.getConfig().getStringList(prefix + "custom-model-data"), nbt -> nbt.stream().anyMatch(check -> {
                        // A bare number such as "1001" matches any material with that model data,
                        // while "PAPER:1001" also requires PAPER; unparseable numbers become -1.0.
                        if (!check.contains(":")) {
                            return ItemStackUtils.hasCustomModelData(meta, (float) NumberParser.parseDoubleOrDefault(check, -1.0));
                        }
                        final String[] split = check.split(":");
                        return itemStack.getType().name().equalsIgnoreCase(split[0]) && ItemStackUtils.hasCustomModelData(meta, (float) NumberParser.parseDoubleOrDefault(split[1], -1.0));
                    }), "Its an invalid custom model data. whitelist: " + whitelist + ", item: " + (!meta.hasCustomModelData() ? -1 : meta.getCustomModelData())));
                } catch (Throwable ignored) {}
                // Namespace entries compare with the material key's namespace, such as
                // "minecraft"; any Throwable while building leaves the rule out.
                try {
                    addRule(new Rule(LangConfig.getConfig().getStringList(prefix + "namespaces"), nbt -> nbt.stream().anyMatch(check ->
                            itemStack.getType().getKey().getNamespace().equalsIgnoreCase(check)), "Its an invalid namespace. whitelist: " + whitelist + ", item: " + itemStack.getType().getKey().getNamespace()));
                } catch (Throwable ignored) {}
                try {
                    // Entries are either NAME or NAME:LEVEL
                    addRule(new Rule(LangConfig.getConfig().getStringList(prefix + "enchantments"), enchants -> enchants.stream().anyMatch(check -> {
                        final String[] split = check.split(":");
                        // "SHARPNESS" has one part, so the name itself is parsed, yields -1 and
                        // any level matches; "SHARPNESS:5" parses 5 and requires exactly level 5.
                        final int level = NumberParser.parseIntOrDefault(split[split.length == 1 ? 0 : 1], -1);
                        final boolean validLevel = level >= 0;
                        return meta.getEnchants().entrySet().stream().anyMatch(entry -> entry.getKey().getName().equalsIgnoreCase(split[0]) && (!validLevel || entry.getValue() == level));
                    }), "Its an invalid enchantment. whitelist: " + whitelist + ", item: " + meta.getEnchants()));
                } catch (Exception ignored) {}
                // Entries are "INDEX:TEXT", colorized first and split at the first colon;
                // "0:Soulbound" checks the first lore line by ignore-case equality or regex.
                addRule(new Rule(LangConfig.getConfig().getStringList(prefix + "lores"), lores -> lores.stream().map(ColorFormatter::colorize).anyMatch(check -> {
                    // A missing colon, a non-numeric index, absent lore or an out-of-range line
                    // makes that entry count as no match.
                    try {
                        final String[] splitTwo = check.split(":", 2);
                        final int lineNumber = Integer.parseInt(splitTwo[0]);
                        final String lore = meta.getLore().get(lineNumber);
                        return lore.equalsIgnoreCase(splitTwo[1]) || Pattern.compile(splitTwo[1]).matcher(lore).find();
                    } catch (Throwable ignored) {}
                    return false;
                }), null));
            }
        }.isBlocked();
    }

    @Override
    public boolean isDamagedProduct(final AProduct<ItemStack> aProduct, final Player player) {
        // Any durability value of 1 or more counts as damaged; the value comes from the current
        // supplier stack.
        return aProduct.getFromSupplier().getDurability() >= 1;
    }

    @Override
    public boolean isCorrect(final AProduct<ItemStack> aProduct, final Player player) {
        // Despite its name this holds true when the product passes validation.
        boolean isInvalidProduct = !isInvalidProduct(aProduct, player);
        // The live stack, with the stored amount applied, must equal the stored stack exactly, so
        // a held item that changed since setup fails.
        final ItemStack item = aProduct.getFromSupplier().clone();
        if (aProduct.getAmount() != null) {
            item.setAmount(aProduct.getAmount().intValue());
        }
        return aProduct.get().equals(item) && isInvalidProduct;
    }

    @Override
    public boolean isSimilarProduct(final ASerializableProduct<?> product1, final ASerializableProduct<?> product2) {
        // Products from different providers are never similar.
        if (!product1.getProductProvider(this.api).equals(product2.getProductProvider(this.api))) return false;
        // A cast failure for non-item products, or any deserialization error, yields false.
        try {
            return ((ItemStack) product1.getAProduct().get()).isSimilar((ItemStack) product2.getAProduct().get());
        } catch (Throwable throwable) {
            return false;
        }
    }

    private boolean checkItem(final ItemStack item) {
        return item == null || item.getType() == Material.AIR || item.getAmount() < 1;
    }

    @Override
    public boolean takeProduct(final AProduct<ItemStack> aProduct, final Player player) {
        // Without a player nothing can be taken, so the take fails.
        if (player == null) return false;
        ItemStack takeItem = aProduct.getFromSupplier();
        Long amount = aProduct.getAmount();
        // With no fixed amount the whole hand stack is taken, and its count is recorded on the
        // serializable product before the hand is cleared.
        if (amount == null) {
            if (takeItem == null) return false;
            aProduct.getSerializableProduct().setAmount(takeItem.getAmount());
            player.setItemInHand(null);
            player.updateInventory();
            return true;
        }
        ItemStack hand = player.getItemInHand();
        // When the hand does not hold enough similar items, or the amount exceeds one stack,
        // removal falls back to the whole inventory; success means removeItem reported no
        // leftover.
        if (!hand.isSimilar(takeItem) || hand.getAmount() < amount || amount > takeItem.getMaxStackSize()) {
            return player.getInventory().removeItem(aProduct.get()).isEmpty();
        }
        // Otherwise the hand shrinks in place, for example 64 minus 16 leaves 48, and the hand is
        // read again to confirm the new count took effect.
        int i = hand.getAmount() - amount.intValue();
        hand.setAmount(i);
        player.updateInventory();
        return player.getItemInHand().getAmount() == i;
    }

    @Override
    public AProduct<ItemStack> setupProduct(final Long amount, final Player player) {
        try {
            // Cloning keeps the setAmount below from changing the stack in the player's hand.
            ItemStack item = player.getItemInHand().clone();
            // The amount is capped at the max stack size: 100 on a stack of 64 becomes 64, and 10
            // stays 10. A null amount stays null, meaning the whole stack.
            Long newAmount = amount == null || item == null  ? null : (amount <= item.getMaxStackSize() && item.getMaxStackSize() >= amount ? amount : item.getMaxStackSize());
            if (newAmount != null) item.setAmount(newAmount.intValue());
            // The supplier reads the hand live, so later validation sees what the player holds
            // then, while the bytes capture the clamped copy made now.
            return new AProduct<>(newAmount, item, newAmount == null ? item.getAmount() : newAmount.intValue(), item.getMaxStackSize(),
                    player::getItemInHand, this.getSerializableProduct(ItemStackSerializer.toBytes(item)));
        } catch (final Exception e) {
            // Any failure is printed and turns into null, which callers must handle.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public AProduct<ItemStack> setupProduct(final Long amount, final ItemStack item) {
        try {
            // Unlike the player overload, the given stack is not cloned, so its amount is changed
            // in place and the supplier returns that same object.
            Long newAmount = amount == null || item == null  ? null : (amount <= item.getMaxStackSize() && item.getMaxStackSize() >= amount ? amount : item.getMaxStackSize());
            if (newAmount != null) item.setAmount(newAmount.intValue());
            return new AProduct<>(newAmount, item, newAmount == null ? item.getAmount() : newAmount.intValue(), item.getMaxStackSize(),
                    () -> item, this.getSerializableProduct(ItemStackSerializer.toBytes(item)));
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public ASerializableProduct<ItemStack> getSerializableProduct(byte[] bytes) {
        // The provider name identifies the product's provider, and deserialization keeps only the
        // first decoded stack.
        return new ASerializableProduct<>(this.getName(), bytes, b -> ItemStackSerializer.fromBytes(b)[0]);
    }

    @Override
    public ItemStack getIcon(final AProduct<ItemStack> aProduct) {
        ItemStack item = aProduct.get();
        if (item == null) return null;
        Long amount = aProduct.getAmount();
        // The stored amount overwrites the count on the stack returned by get before it is used as
        // the icon.
        if (amount != null) item.setAmount(amount.intValue());

        return item;
    }

    @Override
    public List<ACategory> getCategories(final AProduct<ItemStack> aProduct) {
        return this.getCategories(aProduct.get());
    }

    @Override
    public List<ACategory> getCategories(ItemStack item) {
        final List<ACategory> categories = new ArrayList<>();
        if (item == null) return categories;
        final Material type = item.getType();
        // A missing category-items section yields an empty list.
        final ConfigurationSection categorySection = LangConfig.getCategory().getConfigurationSection("category.category-items");
        if (categorySection == null) return categories;
        final ItemMeta meta = item.getItemMeta();
        for (String categoryKey : categorySection.getKeys(false)) {
            // Entries look like ITEM#model=...#name=...#lore=LINE=TEXT
            itemsLoop: for (String categoryItem : categorySection.getStringList(categoryKey + ".items")) {
                String[] itemSections = categoryItem.split("#");
                // An empty first section matches any material; otherwise the material name or
                // handleCategoryItemIsSimilar must match. For example "DIAMOND#name=Gem" needs a
                // diamond named Gem once colours are stripped.
                if (!(itemSections[0].trim().isEmpty() || type.name().equalsIgnoreCase(itemSections[0])
                        || handleCategoryItemIsSimilar(item, itemSections[0]))) {
                    continue;
                }
                for (int i = 0; i < itemSections.length; i++) {
                    // Index 0 is the item part checked above; only the later sections are
                    // conditions.
                    if (i == 0) continue;
                    try {
                        String[] check = itemSections[i].split("=");
                        switch (check[0].toLowerCase()) {
                            case "model":
                                // The model condition passes only when the custom model data lies
                                // in the range parsed from the value.
                                if (!meta.hasCustomModelData() || !MessageUtils.parseRange(check[1]).contains(meta.getCustomModelData())) {
                                    continue itemsLoop;
                                }
                                break;
                            case "name":
                                if (!meta.hasDisplayName() || !ChatColor.stripColor(meta.getDisplayName()).equalsIgnoreCase(check[1])) {
                                    continue itemsLoop;
                                }
                                break;
                            case "lore":
                                // "lore=2=Text" splits into lore, 2 and Text; the line index is
                                // zero-based and only the third part is compared.
                                final int line = Integer.parseInt(check[1]);
                                if (!meta.hasLore() || !ChatColor.stripColor(meta.getLore().get(line)).equalsIgnoreCase(check[2])) {
                                    continue itemsLoop;
                                }
                                break;
                        }
                    } catch (Throwable throwable) {
                        MessageUtils.logMinor("Failed to parse category item check: " + categoryItem + " for item: " + item + ", skipping..." + throwable.getMessage());
                        continue itemsLoop;
                    }
                }
                // A category is added once per matching entry, so two matching entries under one
                // key add it twice.
                categories.add(this.api.getAuctionCategory(categoryKey));
            }
        }
        return categories;
    }

    @Override
    public String getProductName(final AProduct<ItemStack> product, final FileConfiguration configFile, final FileConfiguration langFile, final boolean showName) {
        return getItemStackName(product.get(), showName);
    }

    public static String getItemStackName(final ItemStack item, final boolean showName) {
        String color = LangConfig.getConfig().getString("settings.displayname-color");
        // The custom display name is used only when both the setting and showName are true; the
        // lang key item-names.<MATERIAL> supplies the fallback name.
        return ItemStackUtils.getItemNameWithColour(item, LangConfig.getConfig().getBoolean("settings.item-displayname") && showName, color, LangConfig.getLang()
                .getString("item-names."  + item.getType().name()));
    }

    @Override
    public List<String> getItemLore(final Auction auction, final APlayer player, final ConfigurationSection section) {
        // An owner viewing a bidding auction in the pauction section reads icon.lore-bidding-own;
        // when that list is empty the version without -own is used.
        String ownLore = "icon.lore" + (section.getName().equals("pauction") && auction.isBidding() ? "-bidding" : "") + (player.getUUID().equals(auction.getUUID()) ? "-own" : "");
        String normalLore = "icon.lore" + (section.getName().equals("pauction") && auction.isBidding() ? "-bidding" : "");
        List<String> ownLoreList = section.getStringList(ownLore);
        return ownLoreList.isEmpty() ? section.getStringList(normalLore) : ownLoreList;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String getName() {
        return "Item Product";
    }

    @Override
    public void onLoad() {

    }

    /**
     * Accepts "BASE64" or "BASE64:AMOUNT"; without an amount it uses the stack's count, or 0 when
     * nothing decodes. A non-numeric amount throws before the try block.
     */
    public static ASerializableProduct<ItemStack> convert(String string) {
        final String[] split = string.split(":");
        final ItemStack item = ItemStackSerializer.decodeFromBase64(split[0])[0];
        final int amount = split.length == 1 ? item == null ? 0 : item.getAmount() : Integer.parseInt(split[1]);
        try {
            final ASerializableProduct<ItemStack> product = new ASerializableProduct<>(AuctionPlugin.getImplementation().
                    getDefaultProductProvider().getName(), ItemStackSerializer.toBytes(item), bytes -> ItemStackSerializer.fromBytes(bytes)[0]);
            product.setAmount(amount);
            if (item != null) product.setMaxAmount(item.getMaxStackSize());
            return product;
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static boolean handleCategoryItemIsSimilar(ItemStack item, String input) {
        ItemStack stack = null;
        // The first enabled parser that returns a stack decides the result through isSimilar;
        // later parsers are not consulted.
        for (ItemParserExpansion itemParser : PlayerAuctions.getInstance().getExpansionRegistry().getExpansions(ItemParserExpansion.class)) {
            if (itemParser == null || !itemParser.isEnabled()) {
                MessageUtils.logMinor("Item Parser " + itemParser + " is not enabled");
                continue;
            }
            stack = itemParser.parseItem(input);
            MessageUtils.logMinor("Item Parser " + itemParser + " is enabled and has overriden stack " + stack);
            if (stack == null) continue;
            break;
        }
        if (stack != null) return stack.isSimilar(item);
        // Without a parsed stack the input must equal the item name, ignoring case; any Throwable
        // from the meta calls counts as no match.
        ItemMeta meta = item.getItemMeta();
        try {
            if (!meta.hasItemName() || !meta.getItemName().equalsIgnoreCase(input)) return false;
        } catch (Throwable ignored) {
            return false;
        }
        return true;
    }

}
