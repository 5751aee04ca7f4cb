/*
 * Adapts Bukkit item stacks to the auction product contract: it builds products from a held item
 * or a given stack, checks them against configurable blacklist rules, takes them from and gives
 * them to players, and works out their categories, names and lore. Stacks are stored as bytes:
 * each stack becomes a map with its meta serialized separately under "meta", written through
 * BukkitObjectOutputStream, and read back by the reader lambda handed to ASerializableProduct. The
 * static convert and stringToItems read the same map format from a Base64 string. Settings are
 * read from PluginConfig on each call, so config changes take effect without rebuilding any state.
 */
package com.obsavex.playerauctions.auction;

import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.product.AProduct;
import com.obsavex.playerauctions.api.auction.product.ASerializableProduct;
import com.obsavex.playerauctions.api.expansion.AProductProvider;
import com.obsavex.playerauctions.utils.IntParser;
import com.obsavex.playerauctions.utils.ItemUtils;
import com.obsavex.playerauctions.utils.Log;
import com.obsavex.playerauctions.utils.PluginConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import net.md_5.bungee.api.chat.TranslatableComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public class ItemProductProvider extends AProductProvider<ItemStack> {

    @Override
    public void giveProduct(AProduct<ItemStack> product, Player player) {
        // The stack's count is set from the product amount before delivery, so the player receives
        // the listed amount rather than whatever count the stored stack carried.
        final ItemStack itemStack = product.get();
        itemStack.setAmount(product.getAmount().intValue());
        Log.addToInventory(player, itemStack); //give the item to the player
    }

    /**
     * Returns true when the item may not be listed. The checks run in order: empty or missing
     * item, not enough copies in the inventory, nested contents when those are disallowed, then
     * the configured blacklist rules.
     */
    @Override
    public boolean isInvalidProduct(AProduct<ItemStack> product, Player player) {
        final ItemStack item = product.getFromSupplier();
        Log.debug("Checking invalid item hand: " + item);
        // With an amount set, the inventory must hold at least that many similar items. For
        // example, an amount of 10 with only 6 in the inventory makes the product invalid. With a
        // null amount, only the empty-item test applies.
        if (checkItem(item) || (product.getAmount() != null && !player.getInventory().containsAtLeast(item, product.getAmount().intValue()))) {
            return true;
        }

        if (PluginConfig.getConfig().getBoolean("settings.auction.disallow-item-contents")) {
            final ItemStack[] nests = Log.getNestedItems(true, item);
            if (nests.length > 0) return true;
        }

        // The rules run against a clone, so the display name step below never touches the live
        // stack in the player's hand.
        final ItemStack itemCopy = item.clone();
        ItemMeta meta = itemCopy.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            meta.setDisplayName(meta.getDisplayName());
            itemCopy.setItemMeta(meta);
        }

        Log.debug("Checking invalid item...");
        Log.debug("Currently looking for item (item in hand): " + itemCopy);

        final String key = "settings.auction.auction-blacklist.";
        // An anonymous Blacklist subclass registers one Rule per config list in its instance
        // initializer, then isBlacklisted gives the verdict under the whitelist flag. Each rule
        // pairs a list with a predicate that reports whether the item matches any entry in it.
        return new AuctionFactory.Blacklist(PluginConfig.getConfig().getBoolean(key + "whitelist")) {{
            addRule(new Rule(PluginConfig.getConfig().getStringList(key + "nbt"),
                    nbts -> nbts.stream().anyMatch(nbt -> ItemUtils.nbtMatches(itemCopy, nbt) || ItemUtils.nbtValueMatches(itemCopy, nbt)),
                    "Its an invalid nbt. whitelist: " + whitelist + ", item: " + itemCopy));
            addRule(new Rule(PluginConfig.getConfig().getStringList(key + "materials"),
                    mats -> mats.contains(itemCopy.getType().name()),
                    "Its an invalid material. whitelist: " + whitelist + ", item: " + itemCopy.getType().name()));

            // A missing items section gives an empty key list, so the rule has nothing to match.
            // Each key names a subsection that is turned into an item and compared with isSimilar,
            // which ignores stack size.
            final ConfigurationSection section = PluginConfig.getConfig().getConfigurationSection(key + "items");
            addRule(new Rule(section == null ? Collections.emptyList() : section.getKeys(false),
                    list -> list.stream().map(name -> ItemUtils.getItemFromSection(PluginConfig.getConfig().getConfigurationSection(key + "items." + name), false))
                            .filter(Objects::nonNull).anyMatch(blacklistedItem -> {
                                Log.debug("Found in blacklisted items: " + blacklistedItem);
                                final boolean isSimilar = blacklistedItem.isSimilar(itemCopy);
                                Log.debug("is item similar? " + isSimilar);
                                return isSimilar;
                            }), null));

            // An entry matches if it equals the colour-stripped name exactly; failing that, it is
            // used as a regex searched in the coloured name. For example, "Sword" matches a name
            // of "Great Sword" through find.
            addRule(new Rule(PluginConfig.getConfig().getStringList(key + "names"), names -> names.stream()
                    .anyMatch(blacklisted -> {
                        if (!meta.hasDisplayName()) return false;
                        if (ChatColor.stripColor(meta.getDisplayName()).equals(blacklisted)) return true;
                        final Pattern pattern = Pattern.compile(blacklisted);
                        return pattern.matcher(meta.getDisplayName()).find();
                    }), "Its an invalid name. whitelist: " + whitelist + ", item: " + meta.getDisplayName()));
            // Throwable is caught, so any error while building the custom model data rule, such as
            // a missing method, drops that rule and leaves the others in place.
            try {
                addRule(new Rule(PluginConfig.getConfig().getStringList(key + "custom-model-data"), data -> data.stream()
                        .anyMatch(blacklisted -> meta.hasCustomModelData() && String.valueOf(meta.getCustomModelData()).equals(blacklisted)),
                        "Its an invalid custom model data. whitelist: " + whitelist + ", item: " + (!meta.hasCustomModelData() ? -1 : meta.getCustomModelData())));
            } catch (Throwable ignored) {}
            // The entry is compared, ignoring case, only with the namespace of the material's key,
            // not with the full key.
            try {
                addRule(new Rule(PluginConfig.getConfig().getStringList(key + "namespaces"), space -> space.stream()
                        .anyMatch(blacklisted -> itemCopy.getType().getKey().getNamespace().equalsIgnoreCase(blacklisted)),
                        "Its an invalid namespace. whitelist: " + whitelist + ", item: " + itemCopy.getType().getKey().getNamespace()));
            } catch (Throwable ignored) {}

            // Entries are "NAME" or "NAME:LEVEL". "DAMAGE_ALL:5" matches only level 5. With
            // "DAMAGE_ALL", split has length 1, so the name itself is parsed as the level, giving
            // -1, and any level matches.
            try {
                addRule(new Rule(PluginConfig.getConfig().getStringList(key + "enchantments"), enchants -> enchants.stream()
                        .anyMatch(entry -> {
                            final String[] split = entry.split(":");
                            final int level = IntParser.parseIntOr(split[split.length == 1 ? 0 : 1], -1);
                            final boolean shouldCheckLevel = level >= 0;
                            return meta.getEnchants().entrySet().stream()
                                    .anyMatch(mapEntry -> mapEntry.getKey().getName().equalsIgnoreCase(split[0]) && (!shouldCheckLevel || mapEntry.getValue() == level));
                        }), "Its an invalid enchantment. whitelist: " + whitelist + ", item: " + meta.getEnchants()));
            } catch (Exception ignored) {}

            addRule(new Rule(PluginConfig.getConfig().getStringList(key + "lores"), lores -> lores.stream()
                    .anyMatch(blacklisted -> {
                        try {
                            final String[] split = blacklisted.split(":", 2);
                            final int n = Integer.parseInt(split[0]);
                            final String loreLine = meta.getLore().get(n);
                            if (ChatColor.stripColor(loreLine).equalsIgnoreCase(split[1])) return true;
                            final Pattern pattern = Pattern.compile(split[1]);
                            return pattern.matcher(loreLine).find();
                        } catch (Throwable error) {
                            return false;
                        }
                    }), null));
        }}.isBlacklisted();
    }

    /**
     * Any stored durability value of 1 or more counts as damaged. A value of 0 counts as
     * undamaged.
     */
    @Override
    public boolean isDamagedProduct(AProduct<ItemStack> product, Player player) {
        return product.getFromSupplier().getDurability() >= 1;
    }

    /**
     * Passes only if the item is still valid and the stored stack equals the supplier's current
     * stack once that stack is given the product amount.
     */
    @Override
    public boolean isCorrect(AProduct<ItemStack> product, Player player) {
        final boolean invalidProduct = !isInvalidProduct(product, player);

        // The clone is resized, not the live item. For example, with 64 held and a product amount
        // of 16, the clone is set to 16 before the equals check.
        ItemStack item = product.getFromSupplier().clone();
        if (product.getAmount() != null) item.setAmount(product.getAmount().intValue());
        return product.get().equals(item) && invalidProduct;
    }

    /**
     * Products from different providers are never similar. Otherwise isSimilar compares the stacks
     * without their sizes, and a failed cast or read yields false.
     */
    @Override
    public boolean isSimilarProduct(ASerializableProduct<?> product, ASerializableProduct<?> otherProduct) {
        if (!product.getProductProvider(api).equals(otherProduct.getProductProvider(api))) return false;
        try {
            return ((ItemStack) product.getProduct().get()).isSimilar((ItemStack) otherProduct.getProduct().get());
        } catch (Throwable error) {
            return false;
        }
    }

    private boolean checkItem(ItemStack item) {
        return item == null || item.getType() == Material.AIR || item.getAmount() < 1;
    }

    @Override
    public void takeProduct(AProduct<ItemStack> product, Player player) {
        if (player == null) return;
        // A null amount means the whole held stack is sold. Its real count is written into the
        // serializable product before the hand is cleared, so the listing keeps the true amount.
        if (product.getAmount() == null) {
            product.getSerializableProduct().setAmount(product.getFromSupplier().getAmount());
            player.setItemInHand(null);
            player.updateInventory();
            return;
        }
        // removeItem takes similar items up to the size of product.get(), which setupProduct
        // already set to the product amount.
        player.getInventory().removeItem(product.get());
    }

    /**
     * Clones the held item, caps the requested amount at the stack's maximum size, and serializes
     * the result. The supplier reads the player's hand again on each call, so later checks see
     * whatever is held at that moment. Any exception is printed and null is returned.
     */
    @Override
    public AProduct<ItemStack> setupProduct(Long amount, Player player) {
        try {
            ItemStack origItem = player.getItemInHand().clone();
            Long gAmount;
            if (amount != null && origItem != null) {
                // Both halves of the test say the same thing: the amount is kept if it fits the
                // max stack size, otherwise the max is used. For example, 100 with a max of 64
                // gives 64.
                gAmount = amount <= origItem.getMaxStackSize() && origItem.getMaxStackSize() >= amount ? amount : origItem.getMaxStackSize();
            } else {
                gAmount = null;
            }
            if (gAmount != null) origItem.setAmount(gAmount.intValue());


            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(outputStream);
            dataOutput.writeObject(serializeItemStack(new ItemStack[] { origItem }));
            dataOutput.flush();
            dataOutput.close();
            // The third argument is the effective count: the capped amount, or the whole stack's
            // count when no amount was given.
            return new AProduct<>(gAmount, origItem, gAmount == null ? origItem.getAmount() : gAmount.intValue(), origItem.getMaxStackSize(), player::getItemInHand,getSerializableProduct(outputStream.toByteArray()));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Works like the player variant, except that the given stack is resized in place rather than a
     * clone, and the supplier always returns that same stack.
     */
    @Override
    public AProduct<ItemStack> setupProduct(Long amount, ItemStack origItem) {
        try {
            Long gAmount;
            if (amount != null && origItem != null) {
                gAmount = amount <= origItem.getMaxStackSize() && origItem.getMaxStackSize() >= amount ? amount : origItem.getMaxStackSize();
            } else {
                gAmount = null;
            }
            if (gAmount != null) origItem.setAmount(gAmount.intValue());

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(outputStream);
            dataOutput.writeObject(serializeItemStack(new ItemStack[] { origItem }));
            dataOutput.flush();
            dataOutput.close();
            return new AProduct<>(gAmount, origItem, gAmount == null ? origItem.getAmount() : gAmount.intValue(), origItem.getMaxStackSize(), () -> origItem,getSerializableProduct(outputStream.toByteArray()));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    @Override
    public ASerializableProduct<ItemStack> getSerializableProduct(byte[] data) {
        // The reader rebuilds the first stack from the bytes. An IllegalArgumentException returns
        // null silently, while other failures are printed before null is returned.
        return new ASerializableProduct<>(getName(), data, inputData -> {
            try {

                ByteArrayInputStream inputStream = new ByteArrayInputStream(inputData);
                BukkitObjectInputStream dataInput = new BukkitObjectInputStream(inputStream);
                return deserializeItemStack((Map<String, Object>[]) dataInput.readObject())[0];
            } catch (IllegalArgumentException ignored) {
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return null;
        });
    }

    @Override
    public ItemStack getIcon(AProduct<ItemStack> product) {
        ItemStack icon = product.get();
        if (icon == null) return null;
        // The icon is the product stack with its count set to the product amount.
        icon.setAmount(product.getAmount().intValue());
        return icon;
    }

    @Override
    public List<ACategory> getCategories(AProduct<ItemStack> product) {
        return getCategories(product.get());
    }

    /**
     * Each key under category.category-items is a category name whose items list holds entries to
     * match. A category is added once for each matching entry, so one item can list the same
     * category more than once.
     */
    @Override
    public List<ACategory> getCategories(ItemStack item) {
        List<ACategory> category = new ArrayList<>();
        if (item == null) return category;
        Material mat = item.getType();
        ConfigurationSection section = PluginConfig.getMainConfig().getConfigurationSection("category.category-items");
        if (section == null) return category;
        ItemMeta meta = item.getItemMeta();
        for (String s : section.getKeys(false)) {
            List<String> items = section.getStringList(s + ".items");
            inner:
            for (String string : items) {
                // Category entries are "MATERIAL#key:value#...". Every suffix must match, or the
                // entry is skipped through continue inner. A suffix that throws, such as a bad
                // lore index, counts as not matched.
                String[] split = string.split("#");
                // For example, "DIAMOND_SWORD#name:Excalibur" needs the material DIAMOND_SWORD and
                // a stripped display name of Excalibur, ignoring case. Suffix keys other than
                // model, name and lore are ignored.
                if (!mat.name().equalsIgnoreCase(split[0])) continue;
                for (int i = 0; i < split.length; i++) {
                    if (i == 0) continue;
                    try {
                        String[] fixes = split[i].split(":");
                        switch (fixes[0].toLowerCase()) {
                            case "model":
                                if (!meta.hasCustomModelData() || !String.valueOf(meta.getCustomModelData()).equals(fixes[1]))
                                    continue inner;
                                break;
                            case "name":
                                if (!meta.hasDisplayName() || !ChatColor.stripColor(meta.getDisplayName()).equalsIgnoreCase(fixes[1]))
                                    continue inner;
                                break;
                            case "lore":
                                final int n = Integer.parseInt(fixes[1]);
                                if (!meta.hasLore() || !ChatColor.stripColor(meta.getLore().get(n)).equalsIgnoreCase(fixes[2]))
                                    continue inner;
                        }
                    } catch (Throwable ignored) {
                        continue inner;
                    }
                }
                category.add(api.getAuctionCategory(s));
            }
        }
        return category;
    }

    /**
     * The display name is returned only when the item has one, the config enables item display
     * names and realName is set. Otherwise a name is built from the material, and a language entry
     * can override it.
     */
    @Override
    public String getProductName(AProduct<ItemStack> product, FileConfiguration config, FileConfiguration lang, boolean realName) {
        ItemMeta meta;
        ItemStack item = product.get();
        if ((meta = item.getItemMeta()) != null &&
                meta.hasDisplayName() && config.getBoolean("settings.item-displayname") && realName) {
            return meta.getDisplayName();
        }
        // The material name is lower-cased with spaces, then each word is capitalised.
        // DIAMOND_SWORD becomes "diamond sword". Index 0 is capitalised, then index becomes 8
        // after the space, then indexOf returns -1, index is 0, and the loop stops, giving
        // "Diamond Sword".
        StringBuilder name = new StringBuilder(item.getType().name().replace("_", " ").toLowerCase());
        int index = 0;
        do {
            name.replace(index, index + 1, name.substring(index, index + 1).toUpperCase());
        } while ((index = name.indexOf(" ", index) + 1) > 0 && index < name.length());
        String cName = name.toString();
        try {
            // Where the server offers translation keys, the plain text of a TranslatableComponent
            // replaces the built name. Any error keeps the built name.
            cName = new TranslatableComponent(Bukkit.getUnsafe().getTranslationKey(item), new Object[0]).toPlainText();
        } catch (Throwable ignored) {}
        // A lang entry under item-names.<MATERIAL> takes priority. The computed name is only the
        // default.
        return lang.getString("item-names." + item.getType().name(), cName);
    }

    @Override
    public List<String> getItemLore(Auction auction, ConfigurationSection config) {
        String section = "lore";
        // The pauction section uses icon.lore-bidding for bidding auctions. Every other case reads
        // icon.lore.
        return config.getStringList("icon." + section + (config.getName().equals("pauction") && auction.isBidding() ? "-bidding" : ""));
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void onLoad() {
    }

    @Override
    public String getName() {
        return "Item Product";
    }
    /**
     * Parses "base64" or "base64:amount". Standard Base64 has no colons, so the first part is the
     * whole encoded stack. Without an amount, the stack's own count is used, or 0 when decoding
     * gave null.
     */
    public static ASerializableProduct<ItemStack> convert(String string) {
        final String[] split = string.split(":");
        final ItemStack origItem = stringToItems(split[0])[0];
        int amount = split.length == 1 ? origItem == null ? 0 : origItem.getAmount() : Integer.parseInt(split[1]);

        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(outputStream);
            dataOutput.writeObject(serializeItemStack(new ItemStack[] { origItem }));
            dataOutput.flush();
            dataOutput.close();
            // The product is named with the AuctionFactory instance's name rather than this
            // provider's getName.
            ASerializableProduct<ItemStack> product = new ASerializableProduct<>(AuctionFactory.getInstance().getName(), outputStream.toByteArray(), data -> {
                try {
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
                    BukkitObjectInputStream dataInput = new BukkitObjectInputStream(inputStream);
                    ItemStack[] item = deserializeItemStack((Map<String, Object>[]) dataInput.readObject());
                    return item[0];
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                return null;
            });
            product.setAmount(amount);
            product.setMaxAmount(origItem.getMaxStackSize());
            return product;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }


    /**
     * On any failure, the message is logged and a one-element array holding null is returned, so
     * callers that read index 0 get null instead of an exception.
     */
    public static ItemStack[] stringToItems(String string) {
        try {

            ByteArrayInputStream inputStream = new ByteArrayInputStream(Base64.getDecoder().decode(string));
            BukkitObjectInputStream dataInput = new BukkitObjectInputStream(inputStream);
            return deserializeItemStack((Map<String, Object>[]) dataInput.readObject());
        } catch (Exception exception) {
            Log.debug(exception.getMessage());
        }
        return new ItemStack[] { null };
    }

    /**
     * A null stack becomes an empty map, which deserializeItemStack turns back into null. Meta is
     * stored as its own serialized map under "meta", so it can be rebuilt apart from the stack.
     */
    private static Map<String, Object>[] serializeItemStack(ItemStack[] items) {
        Map<String, Object>[] maps = new Map[items.length];
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) {
                maps[i] = new HashMap<>();
                continue;
            }
            maps[i] = item.serialize();
            if (item.hasItemMeta()) {
                maps[i].put("meta", item.getItemMeta().serialize());
            }
        }
        for (Map<String, Object> map : maps)
            map.forEach((k, v) -> Log.debug(k + " " + v));
        return maps;
    }

    /**
     * Reverses serializeItemStack: an empty map becomes null, a map without meta is read directly,
     * and otherwise the meta is split off and rebuilt on its own.
     */
    @SuppressWarnings("unchecked")
    private static ItemStack[] deserializeItemStack(Map<String, Object>[] maps) throws NullPointerException {
        ItemStack[] arrayItems = new ItemStack[maps.length];
        for (int i = 0; i < arrayItems.length; i++) {
            Map<String, Object> map = maps[i];
            if (map.size() == 0) {
                arrayItems[i] = null;
                continue;
            }
            if (!map.containsKey("meta")) {
                arrayItems[i] = ItemStack.deserialize(map);
                continue;
            }
            // remove takes "meta" out of maps[i] itself, so the next deserialize call sees a stack
            // without meta. The local variable now holds only the meta copy.
            map = new HashMap<>((Map<String, Object>)map.remove("meta"));
            // The "==" key carries the type alias that
            // ConfigurationSerialization.deserializeObject uses to choose the class to build.
            map.put("==", "ItemMeta");
            ItemStack itemStack = ItemStack.deserialize(maps[i]);
            itemStack.setItemMeta((ItemMeta) ConfigurationSerialization.deserializeObject(map));
            arrayItems[i] = itemStack;
        }
        return arrayItems;
    }
}
