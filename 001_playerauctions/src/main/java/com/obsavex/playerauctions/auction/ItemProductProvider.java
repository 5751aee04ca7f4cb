/*
 * Turns held or supplied items into auction products, checks them against the auction settings,
 * and moves them into and out of player inventories. Each product is stored as bytes: a
 * one-element item array is turned into plain maps by serializeItemStack, with the item meta kept
 * as its own map, and written with a Bukkit object stream. The deserializer lambda in each
 * ASerializableProduct reverses this through deserializeItemStack. Blacklist rules are built from
 * the settings file at every check, categories come from the category config, and display names
 * come from the settings and language files.
 */
package com.obsavex.playerauctions.auction;

import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.product.AProduct;
import com.obsavex.playerauctions.api.auction.product.ASerializableProduct;
import com.obsavex.playerauctions.api.expansion.AProductProvider;
import com.obsavex.playerauctions.utils.AuctionUtils;
import com.obsavex.playerauctions.utils.ConfigUtils;
import com.obsavex.playerauctions.utils.ItemUtils;
import com.obsavex.playerauctions.utils.NumberParser;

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

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public class ItemProductProvider extends AProductProvider<ItemStack> {

    @Override
    public void giveProduct(AProduct<ItemStack> aProduct, Player player) {
        // The stack size is set from the product amount before the item is handed over, so the
        // amount must be non-null here.
        ItemStack item = aProduct.get();
        item.setAmount(aProduct.getAmount().intValue());
        AuctionUtils.giveItem(player, item);
    }

    @Override
    public boolean isInvalidProduct(AProduct<ItemStack> aProduct, Player player) {
        // For products set up from a player, the supplier is player::getItemInHand, so this reads
        // what the player holds now, not what was held when the product was created.
        final ItemStack chosenItem = aProduct.getFromSupplier();
        AuctionUtils.log("Checking invalid item hand: " + chosenItem);
        // A null item, air, or a stack with fewer than one item counts as invalid before any
        // config rule is read.
        if (this.checkItem(chosenItem))
            return true;
        // With a fixed amount, the whole inventory is searched, not just the hand, so two similar
        // stacks of 5 together satisfy an amount of 10.
        if (aProduct.getAmount() != null) {
            if (!player.getInventory().containsAtLeast(chosenItem, aProduct.getAmount().intValue()))
                return true;
        }
        // The rules below read a clone and its meta, so nothing in them changes the stack the
        // player really holds.
        final ItemStack itemClone = chosenItem.clone();
        final ItemMeta meta = itemClone.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            meta.setDisplayName(meta.getDisplayName());
            itemClone.setItemMeta(meta);
        }
        AuctionUtils.log("Checking invalid item...");
        AuctionUtils.log("Currently looking for item (item in hand): " + itemClone);
        // Each rule reads one list under this prefix: nbt, materials, items, names,
        // custom-model-data, namespaces, enchantments and lores, plus the whitelist flag.
        String path = "settings.auction.auction-blacklist.";
        // Rules are added in an instance initializer of an anonymous subclass, so they can see
        // itemClone, meta and path. Each rule is given the config entries, a predicate that is
        // true when the item matches any entry, and a message built at construction time.
        return new AuctionCreator.Blacklist(ConfigUtils.getSettings()
                .getBoolean(path + "whitelist")) {{
            // An nbt entry matches if either ItemUtils helper accepts it for the clone.
            this.addRule(new Rule(ConfigUtils.getSettings().getStringList(path + "nbt"), list -> list.stream()
                    .anyMatch(s -> ItemUtils.matchesNbt(itemClone, s)
                            || ItemUtils.matchesNbtValue(itemClone, s)),
                    "Its an invalid nbt. whitelist: " + this.whitelist + ", item: " + itemClone));

            // Material entries must equal the enum name exactly, case included, for example
            // DIAMOND_SWORD.
            this.addRule(new Rule(ConfigUtils.getSettings().getStringList(path + "materials"), list ->
                    list.contains(itemClone.getType().name()), "Its an invalid material. whitelist: " + this.whitelist +
                    ", item: " + itemClone.getType().name()));

            // A missing items section gives an empty key list. Otherwise, each key is loaded as a
            // full item and compared with isSimilar, which ignores stack size. Entries that fail
            // to load are dropped.
            final ConfigurationSection configurationSection = ConfigUtils.getSettings()
                    .getConfigurationSection(path + "items");
            this.addRule(new Rule(configurationSection == null ? Collections.emptyList() :
                    configurationSection.getKeys(false), stringList -> stringList.stream()
                    .map(s -> ItemUtils.loadItem(ConfigUtils.getSettings()
                            .getConfigurationSection(path + "items." + s), false))
                    .filter(Objects::nonNull).anyMatch(item -> {
                        AuctionUtils.log("Found in blacklisted items: " + item);
                        boolean bool = item.isSimilar(itemClone);
                        AuctionUtils.log("is item similar? " + bool);
                        return bool;
                    }), null));

            // A name entry matches if it equals the colour-stripped display name exactly, or if it
            // is found as a regular expression anywhere in the raw name, colour codes included.
            this.addRule(new Rule(ConfigUtils.getSettings().getStringList(path + "names"),
                    strings -> strings.stream()
                            .anyMatch(s -> meta.hasDisplayName() && (ChatColor.stripColor(meta.getDisplayName()).equals(s)
                                    || Pattern.compile(s).matcher(meta.getDisplayName()).find())),
                    "Its an invalid name. whitelist: " + this.whitelist + ", item: " + meta.getDisplayName()));

            // If building this rule throws anything at all, the rule is simply not added and the
            // remaining rules still apply. The same holds for the namespace rule below.
            try {
                this.addRule(new Rule(ConfigUtils.getSettings().getStringList(path + "custom-model-data"),
                        strings -> strings.stream().anyMatch(s -> meta.hasCustomModelData()
                                && String.valueOf(meta.getCustomModelData()).equals(s)),
                        "Its an invalid custom model data. whitelist: " + this.whitelist + ", item: "
                                + (meta.hasCustomModelData() ? meta.getCustomModelData() : -1)));
            } catch (Throwable ignored) { }

            try {
                // The namespace comes from the material key and is compared ignoring case, for
                // example minecraft.
                this.addRule(new Rule(ConfigUtils.getSettings().getStringList(path + "namespaces"),
                        strings -> strings.stream().anyMatch(string -> itemClone.getType().getKey()
                                .getNamespace().equalsIgnoreCase(string)),
                        "Its an invalid namespace. whitelist: " + this.whitelist + ", item: "
                                + itemClone.getType().getKey().getNamespace()));
            } catch (Throwable ignored) { }

            try {
                // Entries are "name" or "name:level". For "sharpness:5" the split gives
                // [sharpness, 5], so level is 5 and only Sharpness V matches. For "sharpness" the
                // lone part does not parse as a number, so level is -1 and any level matches.
                this.addRule(new Rule(ConfigUtils.getSettings().getStringList(path + "enchantments"),
                        strings -> strings.stream().anyMatch(s -> {
                            String[] split = s.split(":");
                            int level = NumberParser.parseOrDefault(split[split.length == 1 ? 0 : 1], -1);
                            boolean hasLevel = level >= 0;
                            return meta.getEnchants().entrySet().stream().anyMatch(en -> {
                                Enchantment enchantment = en.getKey();
                                return enchantment.getKey().getKey().equalsIgnoreCase(split[0])
                                        && (!hasLevel || en.getValue() == level);
                            });
                        }), "Its an invalid enchantment. whitelist: " + this.whitelist + ", item: " + meta.getEnchants()));
            } catch (Exception ignored) { }

            this.addRule(new Rule(ConfigUtils.getSettings().getStringList(path + "lores"),
                    strings -> strings.stream().anyMatch(string -> {
                        try {
                            String[] split = string.split(":", 2);
                            int line = Integer.parseInt(split[0]);
                            final String loreLine = meta.getLore().get(line);
                            return ChatColor.stripColor(loreLine).equalsIgnoreCase(split[1])
                                    || Pattern.compile(split[1]).matcher(loreLine).find();
                        } catch (Throwable ignored) {}
                        return false;
                    }), null));
        }}.isValid();
    }

    @Override
    public boolean isDamagedProduct(AProduct<ItemStack> aProduct, Player player) {
        // Any durability value of 1 or more counts as damaged, so only a fully undamaged item
        // passes.
        return aProduct.getFromSupplier().getDurability() >= 1;
    }

    @Override
    public boolean isCorrect(AProduct<ItemStack> aProduct, Player player) {
        // The stored product must equal the current supplier item after the stored amount is
        // applied to it. Since equals compares amount and meta, changing the held item after setup
        // makes this false.
        boolean bool = !this.isInvalidProduct(aProduct, player);
        ItemStack item = aProduct.getFromSupplier().clone();
        if (aProduct.getAmount() != null)
            item.setAmount(aProduct.getAmount().intValue());
        return aProduct.get().equals(item) && bool;
    }

    @Override
    public boolean isSimilarProduct(ASerializableProduct<?> aSerializableProduct,
                                    ASerializableProduct<?> aSerializableProduct1) {
        // Products from different providers are never similar. If reading or casting either
        // product fails, the result is false rather than an error.
        if (!aSerializableProduct.getProductProvider(this.api).equals(aSerializableProduct1.getProductProvider(this.api)))
            return false;
        try {
            return ((ItemStack) aSerializableProduct.getProduct().get()).isSimilar((ItemStack) aSerializableProduct1.getProduct().get());
        } catch (Throwable ignored) {}
        return false;
    }

    private boolean checkItem(ItemStack item) {
        // Used by isInvalidProduct to reject empty hands before any config lookup.
        return item == null || item.getType() == Material.AIR || item.getAmount() < 1;
    }

    @Override
    public void takeProduct(AProduct<ItemStack> aProduct, Player player) {
        // Without a player there is nothing to take from, so the call does nothing.
        if (player == null) return;
        // With no fixed amount the whole hand is sold. The actual stack size is recorded in the
        // serializable product first, then the hand is cleared.
        if (aProduct.getAmount() == null) {
            aProduct.getSerializableProduct().setAmount(aProduct.getFromSupplier().getAmount());
            player.setItemInHand(null);
            player.updateInventory();
        } else {
            // With a fixed amount, matching items up to the product stack's size are removed from
            // anywhere in the inventory.
            player.getInventory().removeItem(aProduct.get());
        }
    }

    @Override
    public AProduct<ItemStack> setupProduct(Long amount, Player player) {
        try {
            ItemStack item = player.getItemInHand().clone();
            // The requested amount is capped at the max stack size. With a stack size of 64, a
            // request of 100 becomes 64 and a request of 10 stays 10. A null amount stays null,
            // meaning the whole hand.
            Long max = amount != null && item != null ? amount <= item.getMaxStackSize() && item.getMaxStackSize() >= amount ? amount : item.getMaxStackSize() : null;
            if (max != null)
                item.setAmount(max.intValue());
            // The stream is flushed and closed before toByteArray, so the bytes hold the complete
            // object.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(outputStream);
            dataOutput.writeObject(serializeItemStack(new ItemStack[] { item }));
            dataOutput.flush();
            dataOutput.close();
            // The product keeps player::getItemInHand as its supplier, so later checks see the
            // live hand. The amount argument falls back to the held stack size when no amount was
            // given.
            return new AProduct<>(max, item,
                    max == null ? item.getAmount() : max.intValue(), item.getMaxStackSize(), player::getItemInHand,
                            this.getSerializableProduct(outputStream.toByteArray()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public AProduct<ItemStack> setupProduct(Long amount, ItemStack product) {
        try {
            // The given stack is used without cloning, so setAmount changes the caller's item, and
            // the supplier always returns this same object.
            ItemStack item = product;
            Long max = amount != null && item != null ? amount <= item.getMaxStackSize() && item.getMaxStackSize() >= amount ? amount : item.getMaxStackSize() : null;
            if (max != null)
                item.setAmount(max.intValue());
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(outputStream);
            dataOutput.writeObject(serializeItemStack(new ItemStack[] { item }));
            dataOutput.flush();
            dataOutput.close();
            return new AProduct<>(max, item,
                    max == null ? item.getAmount() : max.intValue(), item.getMaxStackSize(), () -> item,
                    this.getSerializableProduct(outputStream.toByteArray()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public ASerializableProduct<ItemStack> getSerializableProduct(byte[] serialize) {
        // The bytes are decoded again on each call of the lambda. An IllegalArgumentException
        // gives null silently, while any other failure is printed and also gives null.
        return new ASerializableProduct<ItemStack>(this.getName(), serialize, bytes -> {
            try {
                ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
                BukkitObjectInputStream dataInput = new BukkitObjectInputStream(inputStream);
                Map<String, Object>[] stuff = (Map<String, Object>[]) dataInput.readObject();
                return deserializeItemStack(stuff)[0];
            } catch (IllegalArgumentException ignored) {
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        });
    }

    @Override
    public ItemStack getIcon(AProduct<ItemStack> product) {
        // The item returned by get() has its amount set to the product amount before being shown
        // as the icon.
        ItemStack item = product.get();
        if (item == null) return null;
        item.setAmount(product.getAmount().intValue());
        return item;
    }

    @Override
    public List<ACategory> getCategories(AProduct<ItemStack> product) {
        return getCategories(product.get());
    }

    @Override
    public List<ACategory> getCategories(ItemStack item) {
        // An empty list is returned when there is no item or no category-items section.
        List<ACategory> categories = new ArrayList<>();
        if (item == null) return categories;
        Material material = item.getType();
        ConfigurationSection configurationSection;
        if ((configurationSection = ConfigUtils.getCategoryConfig()
                .getConfigurationSection("category.category-items")) == null)
            return categories;
        ItemMeta itemMeta = item.getItemMeta();
        for (String category : configurationSection.getKeys(false)) {
            for (String s : configurationSection.getStringList(category + ".items")) {
                // Entries look like "DIAMOND_SWORD#name:Excalibur#model:7#lore:0:Text". The part
                // before the first # is the material, compared ignoring case. For a lore check,
                // check[1] is the line index and check[2] is the text, so the text is compared
                // only up to any further colon.
                String[] values = s.split("#");
                if (!material.name().equalsIgnoreCase(values[0]))
                    continue;
                boolean bool = true;
                // Every extra condition must hold; a condition that throws, such as a bad lore
                // index, rejects the item. Unknown keys are ignored.
                for (int i = 0; i < values.length; i++) {
                    if (i == 0) continue;
                    try {
                        String[] check = values[i].split(":");
                        switch (check[0].toLowerCase()) {
                            case "model":
                                if (!itemMeta.hasCustomModelData() || !String.valueOf(itemMeta.getCustomModelData())
                                        .equals(check[1]))
                                    bool = false;
                                break;
                            case "name":
                                if (!itemMeta.hasDisplayName() || !ChatColor.stripColor(itemMeta.getDisplayName())
                                        .equalsIgnoreCase(check[1]))
                                    bool = false;
                                break;
                            case "lore":
                                int line = Integer.parseInt(check[1]);
                                if (!itemMeta.hasLore() || !ChatColor.stripColor(itemMeta.getLore().get(line))
                                        .equalsIgnoreCase(check[2]))
                                    bool = false;
                                break;
                        }
                    } catch (Throwable ignored) {
                        bool = false;
                    }
                }
                if (!bool) continue;
                // One category is added per matching entry, so a category with two matching
                // entries appears twice.
                categories.add(this.api.getAuctionCategory(category));
            }
        }
        return categories;
    }

    @Override
    public String getProductName(AProduct<ItemStack> product, FileConfiguration settingsFile,
                                 FileConfiguration languageFile, boolean shorten) {
        ItemStack productItem = product.get();
        final ItemMeta meta;
        // The raw display name is used only when the item has one, the item-displayname setting is
        // on and a short name was asked for.
        if ((meta = productItem.getItemMeta()) != null && meta.hasDisplayName()
                && settingsFile.getBoolean("settings.item-displayname") && shorten) {
            return meta.getDisplayName();
        }
        // For DIAMOND_SWORD the builder starts as "diamond sword". The loop capitalises index 0,
        // finds the space at 7 and moves to 8 to capitalise 's'. The next indexOf gives -1, so i
        // becomes 0 and the loop ends with "Diamond Sword".
        StringBuilder builder = new StringBuilder(productItem.getType().name().replace("_", " ").toLowerCase());
        for (int i = 0; ; ) {
            builder.replace(i, i + 1, builder.substring(i, i + 1).toUpperCase());
            if ((i = builder.indexOf(" ", i) + 1) <= 0 || i >= builder.length())
                break;
        }
        // A language entry under item-names plus the enum name overrides the generated name.
        return languageFile.getString("item-names." + productItem.getType().name(), builder.toString());
    }

    @Override
    public List<String> getItemLore(Auction auction, ConfigurationSection config) {
        // Only the pauction section switches to icon.lore-bidding, and only for bidding auctions.
        // All other sections use icon.lore.
        return config.getStringList("icon.lore" + (config.getName().equals("pauction")
                && auction.isBidding() ? "-bidding" : ""));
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
    public void load() {}

    public static ASerializableProduct<ItemStack> convert(String itemConverter) {
        // The input is "base64" or "base64:amount". Without an amount, the decoded stack size is
        // used, or 0 if decoding gave no item.
        String[] foundItem = itemConverter.split(":");
        ItemStack item = stringToItems(foundItem[0])[0];
        int amount = foundItem.length == 1 ? item == null ? 0 : item.getAmount()
                : Integer.parseInt(foundItem[1]);
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(outputStream);
            dataOutput.writeObject(serializeItemStack(new ItemStack[] { item }));
            dataOutput.flush();
            dataOutput.close();
            // The provider name comes from AuctionCreator.getItemProvider(), so this static method
            // needs no instance. Unlike getSerializableProduct, every decoding failure here is
            // printed.
            ASerializableProduct<ItemStack> product = new ASerializableProduct<>(AuctionCreator.getItemProvider()
                    .getName(), outputStream.toByteArray(), bytes -> {
                try {
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
                    BukkitObjectInputStream dataInput = new BukkitObjectInputStream(inputStream);
                    Map<String, Object>[] stuff = (Map<String, Object>[]) dataInput.readObject();
                    return deserializeItemStack(stuff)[0];
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            });
            product.setAmount(amount);
            product.setMaxAmount(item.getMaxStackSize());
            return product;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static ItemStack[] stringToItems(String string) {
        try {
            // On any failure only the message is logged, and an array holding one null is
            // returned, so callers reading index 0 get null instead of an exception.
            ByteArrayInputStream inputStream = new ByteArrayInputStream(
                    Base64.getDecoder().decode(string));
            BukkitObjectInputStream dataInput = new BukkitObjectInputStream(inputStream);
            Map[] stuff = (Map[]) dataInput.readObject();
            ItemStack[] items = deserializeItemStack(stuff);
            return items;
        } catch (Exception ex) {
            AuctionUtils.log(ex.getMessage());
        }
        return new ItemStack[] { null };
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object>[] serializeItemStack(ItemStack[] contents) {
        // A null slot is stored as an empty map, which deserializeItemStack turns back into null,
        // so empty slots survive a round trip.
        Map<String, Object>[] stuff = new Map[contents.length];
        for (int i = 0; i < stuff.length; i++) {
            ItemStack item = contents[i];
            if (item == null) {
                stuff[i]= new HashMap<>();
            } else {
                stuff[i] = item.serialize();
                // Store the ItemMeta as its own plain serialized map instead of the meta object.
                if (item.hasItemMeta())
                    stuff[i].put("meta", item.getItemMeta().serialize());
            }
        }
        // Every stored key and value is written to the log on each serialization.
        for (Map<String, Object> map : stuff)
            map.forEach((s, o) -> AuctionUtils.log(s + " " + o));
        return stuff;
    }

    @SuppressWarnings("unchecked")
    private static ItemStack[] deserializeItemStack(Map<String, Object>[] types)
            throws NullPointerException {
        ItemStack[] contents = new ItemStack[types.length];

        for (int i = 0; i < contents.length; i++) {
            Map<String, Object> serializedItem = types[i];
            // An empty map stands for a null slot from serializeItemStack.
            if (serializedItem.size() == 0) {
                contents[i] = null;
            } else if (!serializedItem.containsKey("meta")) {
                contents[i] = ItemStack.deserialize(serializedItem);
            } else {
                // The meta map is removed from the input map, so deserializing the same array
                // twice finds no meta the second time. It is copied into a HashMap so the type key
                // can be added.
                Map<String, Object> meta = new HashMap<>((Map<String, Object>) serializedItem.remove("meta"));
                // The type key tells ConfigurationSerialization to build the meta from the class
                // registered under the ItemMeta alias.
                meta.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY, "ItemMeta");
                // The meta map is removed first, the item is deserialized without it,
                //   then the meta is deserialized separately and applied.
                ItemStack item = ItemStack.deserialize(serializedItem);
                item.setItemMeta((ItemMeta) ConfigurationSerialization.deserializeObject(meta));
                contents[i] = item;
            }
        }
        return contents;
    }
}
