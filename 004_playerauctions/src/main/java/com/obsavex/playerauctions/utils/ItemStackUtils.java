/*
 * Helpers for building and checking ItemStacks from plugin configuration. createItem resolves a
 * material through item-parser expansions or a Material lookup, then passes the meta through each
 * ItemMetaHandler in list order, sharing one Context. Slot lookups read one value or a range list
 * at a path, fall back to the plural key, and drop every slot when the parent section's
 * view-requirements fail. Other methods set lore and display names through Adventure with a legacy
 * fallback, strip persistent data or NBT tags, compare custom model data, and choose a name to
 * show. Most methods read LangConfig settings on every call, so config changes take effect without
 * a restart.
 */
package com.obsavex.playerauctions.utils;

import com.google.common.collect.ImmutableMultimap;
import com.obsavex.playerauctions.BasePlugin;
import com.obsavex.playerauctions.api.expansion.ExpansionRegistry;
import com.obsavex.playerauctions.api.internal.AdventureUtils;
import com.obsavex.playerauctions.api.utils.LogLevel;
import com.obsavex.playerauctions.expansion.PlaceholderExpansion;
import com.obsavex.playerauctions.expansions.parser.ItemParserExpansion;
import com.obsavex.playerauctions.meta.BannerMetaHandler;
import com.obsavex.playerauctions.meta.BookMetaHandler;
import com.obsavex.playerauctions.meta.FireworkMetaHandler;
import com.obsavex.playerauctions.meta.GeneralMetaHandler;
import com.obsavex.playerauctions.meta.ItemMetaHandler;
import com.obsavex.playerauctions.meta.LeatherArmorMetaHandler;
import com.obsavex.playerauctions.meta.PotionMetaHandler;
import com.obsavex.playerauctions.meta.SkullMetaHandler;
import com.obsavex.playerauctions.meta.nbt.NbtHandler;
import com.obsavex.playerauctions.menu.core.Requirement;
import com.obsavex.playerauctions.requirements.RequirementType;
import com.obsavex.playerauctions.utils.color.ColorFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class ItemStackUtils {

    /**
     * Built once at class load from the plugin instance; hasNbtTag and stripNbt both go through
     * it.
     */
    public static final NbtHandler<?> nbtChecker = NbtHandler.create(BasePlugin.getInstance());
    /**
     * createItem runs these in this order, and each handler is skipped when the current meta is
     * not an instance of its meta class; Arrays.asList makes the list fixed-size.
     */
    public static final List<ItemMetaHandler> itemMetaHandlers = Arrays.asList(
            new SkullMetaHandler(), new LeatherArmorMetaHandler(), new PotionMetaHandler(), new BannerMetaHandler(),
            new FireworkMetaHandler(), new BookMetaHandler(),
            // Last: it sets the meta the others changed on the item, then tags the item.
            new GeneralMetaHandler()
    );

    public static boolean hasNbtTag(ItemStack itemStack) {
        return nbtChecker.hasTag(itemStack);
    }

    /**
     * Removes every inventory stack that nbtChecker reports as tagged, then may resync the client.
     */
    public static void removeNbtItems(Player player) {
        // When async cleaning is switched off and the call is off the main thread, the method
        // reschedules itself on the main thread and returns. Before LangConfig is ready it always
        // runs on the calling thread.
        if (LangConfig.isReady() &&
           !LangConfig.getConfig().getBoolean("settings.clean-inventory-asynchronously", true) && !Bukkit.isPrimaryThread()) {
            BasePlugin.getInstance().getPluginScheduler().runTask(() -> removeNbtItems(player));
            return;
        }
        boolean update = false;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item == null) continue;
            if (hasNbtTag(item)) {
                player.getInventory().remove(item);
                MessageUtils.logMinor("Removing item because it has an NBT tag " + item);
                update = true;
            }
        }
        // No resync happens when inventory updates are disabled or
        // "settings.dangerous-ignore-update-inventory" is set, nor when nothing was removed.
        if (!LangConfig.shouldUpdateInventory() || LangConfig.getConfig().getBoolean("settings.dangerous-ignore-update-inventory"))
            return;
        if (!update)
            return;
        // updateInventory is scheduled as a task rather than called inline.
        BasePlugin.getInstance().getPluginScheduler().runTask(player::updateInventory);
    }

    /**
     * Get the slots that match the path specified for the config
     * @param config The configuration section that the path is located
     * @param path The path that the slots are located
     * @return A list of slots from this path
     */
    public static List<Integer> getSlots(ConfigurationSection config, final String path) {
        // With a null player, meetsRequirements returns true, so view-requirements never hide
        // slots here.
        return getSlotsForPlayer(config, path, null);
    }

    /**
     * Get the slots that match the path specified for the config
     * @param config The configuration section that the path is located
     * @param path The path that the slots are located
     * @return A list of slots from this path
     */
    public static List<Integer> getSlotsForPlayer(ConfigurationSection config,
                                                  final String path, Player player) {
        if (config == null || path == null) return Collections.emptyList();
        // Example: for path "items.sell.slot" it reads that key, then "items.sell.slots" if the
        // first gave no slots, then checks the view-requirements of section "items.sell".
        List<Integer> integers = getSlotValues(config, path);
        if (integers.isEmpty()) // if not found, try the plural key
            integers = getSlotValues(config, path + "s");
        // A path with no dot has no parent section, so no requirements are checked.
        if (path.contains(".") && !canViewSection(player,
                config.getConfigurationSection(path.substring(0, path.lastIndexOf(".")))))
            integers.clear();
        return integers;
    }

    /**
     * Adds lore to an itemstack meta.
     * @param lore list of lore to be applied
     * @param itemMeta anything that extends ItemMeta by Bukkit (it will be a CraftMetaItem by CraftBukkit if applied with {@code setItemMeta}
     * @param usePaper if the plugin should use adventure or not
     */
    public static void setLore(List<String> lore, ItemMeta itemMeta, boolean usePaper) {
        // Lore lines are colorized first when legacy colours are allowed. The predicate drops
        // lines that are empty once colour codes are stripped, but only when
        // "settings.empty-line-removed" is on and usePaper is true.
        if (lore == null || itemMeta == null) return;
        if (LangConfig.getConfig().getBoolean("settings.allow-legacy-colours", true))
            lore = lore.stream().map(ColorFormatter::colorize).collect(Collectors.toList());

        final boolean emptyLineRemoved = LangConfig.getConfig().getBoolean("settings.empty-line-removed", true);
        final Predicate<String> predicate = string ->  !(emptyLineRemoved && ChatColor.stripColor(string).isEmpty() &&
                usePaper);
        try {
            // Throwing here sends the non-Paper case into the legacy branch; the same branch also
            // runs when the Adventure call fails.
            if (!usePaper) throw new Exception();
            AdventureUtils.setLore(lore, itemMeta, predicate, BasePlugin.getInstance());
            MessageUtils.logDebug("Setting lore with Paper", LogLevel.MAJOR);
        } catch (Throwable e) {
            // In the fallback the empty-line filter applies only when usePaper was requested. An
            // empty result leaves the meta's existing lore unchanged.
            lore = !usePaper ? lore : lore.stream().filter(predicate).collect(Collectors.toList());
            if (!lore.isEmpty()) itemMeta.setLore(lore);
        }
    }

    /**
     * This method works the same as setLore but it also handles the additional lore (clones current meta lore, adds to the list and then sets the lore)
     * This will return a cloned item stack and add the lore
     * @param lore list of lore to be applied
     * @param itemStack the item stack whose copy gets the lore
     * @param usePaper if the plugin should use adventure or not
     */
    public static ItemStack addLore(List<String> lore, ItemStack itemStack,
                                    boolean usePaper) {
        // Works on a clone, so the caller's stack is not changed. New lines go after any existing
        // lore, and a clone is returned even when it has no meta.
        if (lore == null || itemStack == null) return itemStack;
        ItemStack newItemStack = itemStack.clone();
        ItemMeta itemMeta = newItemStack.getItemMeta();
        if (itemMeta == null) return newItemStack;
        List<String> metaLore = itemMeta.getLore();
        if (metaLore == null) {
            metaLore = new ArrayList<>();
        }
        metaLore.addAll(lore);
        setLore(metaLore, itemMeta, usePaper);
        newItemStack.setItemMeta(itemMeta);
        return newItemStack;
    }

    public static void setDisplayName(String name, ItemMeta itemMeta) {
        // Null or empty names are ignored. Otherwise Adventure is tried first and the legacy
        // setter is used if it throws.
        if (name == null || name.isEmpty() || itemMeta == null) return;
        if (LangConfig.getConfig().getBoolean("settings.allow-legacy-colours", true))
            name = ColorFormatter.colorize(name);
        try {
            AdventureUtils.setDisplayName(name, itemMeta);
            MessageUtils.logDebug("Setting displayname with Paper", LogLevel.MAJOR);
        } catch (Throwable e) {
            itemMeta.setDisplayName(name);
        }

    }

    /**
     * An unknown flag name makes valueOf throw, which is logged and skipped, so the remaining
     * flags are still added. For HIDE_ATTRIBUTES an empty modifier set is stored first; the inner
     * catch covers versions without that method.
     */
    public static void addItemFlags(List<String> flags, ItemMeta meta) {
        for (String flag : flags) {
            try {
                ItemFlag itemFlag = ItemFlag.valueOf(flag);
                if (itemFlag == ItemFlag.HIDE_ATTRIBUTES) {
                    try {
                        meta.setAttributeModifiers(ImmutableMultimap.of());
                    } catch (Throwable ignored) {}
                }
                meta.addItemFlags(itemFlag);
            } catch (Throwable e) {
                MessageUtils.logInfo("Invalid item flag: " + flag);
            }
        }
    }

    /**
     * Retrieve the slots under the specified path. It can be a list or one value
     * @param config The configuration section that the path is located
     * @param path The path that the slots are located
     * @return The integers parsed from the path
     */
    public static List<Integer> getSlotValues(ConfigurationSection config, String path) {
        // Slots are read only when the sibling "material" key is absent or holds a real material.
        // Example: "items.sell.slot" checks "items.sell.material", and "slot" checks "material"; a
        // blank value or AIR yields no slots.
        if (config == null || path == null) return Collections.emptyList();
        final int lastIndex = path.lastIndexOf(".");
        final String materialPath = (lastIndex == -1 ? "" : path.substring(0, lastIndex+1)) + "material";
        String material = config.getString(materialPath);
        if (material != null && (material.trim().isEmpty() || material.equalsIgnoreCase("AIR")))
            return Collections.emptyList();
        // getStringList gives an empty list for a single value, so the plain string is tried; a
        // missing key gives a null entry, which the filter drops before parseRange expands each
        // entry.
        List<String> ranges = config.getStringList(path);
        if (ranges.isEmpty())
            ranges = Collections.singletonList(config.getString(path));
        return ranges.stream().filter(Objects::nonNull)
                .flatMap(s -> MessageUtils.parseRange(s).stream()).collect(Collectors.toList());
    }

    public static boolean canViewSection(Player player, ConfigurationSection section) {
        // A missing section counts as viewable.
        if (section == null) return true;
        final List<Requirement> list = RequirementType
                .loadRequirements(section.getConfigurationSection("view-requirements"));
        return meetsRequirements(player, list);
    }

    /**
     * True for a null list or a null player; otherwise stops at the first unsatisfied requirement
     * and returns false.
     */
    public static boolean meetsRequirements(Player player,
                                            List<Requirement> requirementList) {
        if (requirementList == null || player == null) return true;
        boolean error = false;
        for (Requirement requirement : requirementList) {
            if (requirement.isSatisfied(player)) continue;
            error = true;
            break;
        }
        return !error;
    }

    public static void clearPersistentData(ItemMeta itemMeta) {
        // Removes every persistent key; the catch covers a null meta or servers without persistent
        // data containers.
        try {
            final PersistentDataContainer container = itemMeta.getPersistentDataContainer();
            container.getKeys().forEach(container::remove);
        } catch (Throwable ignored) {}
    }

    public static ItemStack stripPbv(ItemStack itemStack) { return stripPbvIf(itemStack, false); }

    /**
     * Strips when condition is true or "settings.remove-item-pbv" is set, returning a cleaned
     * clone; otherwise it returns the same instance, and null comes back as null.
     */
    public static ItemStack stripPbvIf(ItemStack itemStack, boolean condition) {
        if (itemStack != null && (condition || LangConfig.getConfig().getBoolean("settings.remove-item-pbv"))) {
            ItemStack newStack = itemStack.clone();
            ItemMeta itemMeta = newStack.getItemMeta();
            clearPersistentData(itemMeta);
            newStack.setItemMeta(itemMeta);
            itemStack = newStack;
        }
        return itemStack;
    }

    public static String getItemName(ItemStack item, boolean translate, String displayName) {
        return getItemNameWithColour(item, translate, null, displayName);
    }

    /**
     * A display name wins over an item name because it is checked second; with null meta both
     * checks throw and are ignored. With translate on, placeholders are filled with no player. A
     * format colour of "&r" yields the stripped name, any other prefixes the colorized code to the
     * stripped name, and with none the name is stripped only when legacy colours are disallowed.
     */
    public static String getItemNameWithColour(ItemStack item, boolean translate, String formatColour,
                                               String displayName) {
        if (item == null) return null;
        ItemMeta meta = item.getItemMeta();
        String itemName = null;
        try {
            if (meta.hasItemName())
                itemName = meta.getItemName();
        } catch (Throwable ignored) {}
        try {
            if (meta.hasDisplayName())
                itemName = meta.getDisplayName();
        } catch (Throwable ignored) {}
        if (meta != null && itemName != null && translate) {
            final PlaceholderExpansion expansion = BasePlugin.getInstance().getExpansionRegistry()
                    .getExpansion(PlaceholderExpansion.class);
            String newName = expansion == null ? itemName : expansion.setPlaceholders(null, itemName);
            if (formatColour != null && !formatColour.isEmpty()) {
                String strippedName = ColorFormatter.strip(newName);
                if (formatColour.equals("&r")) {
                    newName = strippedName;
                } else {
                    newName = ColorFormatter.colorize(formatColour) + strippedName;
                }
            } else {
                if (!LangConfig.getConfig().getBoolean("settings.allow-legacy-colours", true))
                    newName = ColorFormatter.strip(newName);
            }
            return newName;
        }
        // Without a translated name, the caller's displayName is used, then the title-cased
        // material name, replaced by the meta's item name when one is non-empty; the catch covers
        // null meta or servers lacking getItemName.
        if (displayName != null && !displayName.isEmpty()) {
            return displayName;
        } else {
            String materialName = MessageUtils.toTitleCase(item.getType().name());
            try {
                String translationKey = meta.getItemName();
                if (!translationKey.isEmpty())
                    materialName = translationKey;
            } catch (Throwable ignored) {}
            return materialName;
        }
    }

    /**
     * The key is built from the whole tag and the value is the text after the second colon; the
     * split limit keeps later colons. Example: "a:b:c:d" stores "c:d". A tag with fewer than two
     * colons makes the index throw.
     */
    public static void setPersistentString(ItemMeta meta, String nbtTag) {
        meta.getPersistentDataContainer()
                .set(MessageUtils.pluginKey(nbtTag), PersistentDataType.STRING, nbtTag.split(":", 3)[2]);
    }

    /**
     * Any exception, such as a stack without meta, gives false.
     */
    public static boolean hasPersistentKey(ItemStack itemStack, String persistentString) {
        try {
            PersistentDataContainer container = itemStack.getItemMeta().getPersistentDataContainer();
            NamespacedKey key = MessageUtils.pluginKey(persistentString);
            return container.getKeys().stream().anyMatch(otherKey -> otherKey.equals(key));
        } catch (Exception e) {
            if (LangConfig.debug != null)
                e.printStackTrace();
            return false;
        }
    }

    /**
     * The legacy integer model data is widened to float for the comparison. The component float
     * list is checked next, and the catch covers servers without that component.
     */
    public static boolean hasCustomModelData(ItemMeta meta, float modelData) {
        if (meta == null) return false;
        if (meta.hasCustomModelData() && meta.getCustomModelData() == modelData)
            return true;
        try {
            List<Float> floatList = meta.getCustomModelDataComponent().getFloats();
            return floatList.contains(modelData);
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Each stack is compared on a clone with its persistent data stripped, so persistent data on
     * inventory stacks doesn't affect isSimilar. Returns the first original stack whose amount is
     * at least needed, or null.
     */
    public static ItemStack findSimilarStack(Inventory inventory, int needed, ItemStack item) {
        return Arrays.stream(inventory.getContents()).filter(is -> {
            return is != null &&
                    stripPbvIf(is.clone(), true).isSimilar(item) &&
                    is.getAmount() >= needed;
        }).findFirst().orElse(null);
    }

    public static ItemStack stripNbt(ItemStack itemStack) {
        // Tags are removed from a clone, leaving the caller's stack untouched.
        if (itemStack == null) return null;
        return nbtChecker
                .removeTags(itemStack.clone(), null, null);
    }

    @Deprecated
    public static ItemStack createItem(ConfigurationSection section, boolean ignoreAmount) {
        return createItem(null, section, ignoreAmount);
    }


    @Deprecated
    public static ItemStack createItem(ConfigurationSection section, Function<String, String> nameReplacements,
                                       Function<List<String>, List<String>> loreReplacements, boolean ignoreAmount) {
        return createItem(null, section, nameReplacements, loreReplacements, ignoreAmount);
    }


    /**
     * Create the item for the item configuration section specified
     * @param section The configuration section to create the item from
     * @return the ItemStack fully formatted
     */
    public static ItemStack createItem(Player player, ConfigurationSection section, boolean ignoreAmount) {
        return createItem(player, section, null, null, ignoreAmount);
    }

    /**
     * Returns null for a null section, an unknown or AIR material, or an amount of zero or less.
     * nameReplacements is applied to the material string before any lookup.
     */
    public static ItemStack createItem(Player player, ConfigurationSection section, Function<String, String> nameReplacements,
                                       Function<List<String>, List<String>> loreReplacements, boolean ignoreAmount) {
        if (section == null) return null;
        String materialName = LangConfig.getMessage(section, "material");

        if (nameReplacements != null)
            materialName = nameReplacements.apply(materialName);

        ItemStack itemStackOverride = null;
        final ExpansionRegistry expansionRegistry = BasePlugin.getInstance().getExpansionRegistry();
        // Parsers are tried in registry order and the first non-null stack wins; disabled or null
        // entries are logged and skipped.
        for (ItemParserExpansion itemParser : expansionRegistry.getExpansions(ItemParserExpansion.class)) {
            if (itemParser == null || !itemParser.isEnabled()) {
                MessageUtils.logMinor("Item Parser " + itemParser + " is not enabled");
                continue;
            }
            itemStackOverride = itemParser.parseItem(materialName);
            MessageUtils.logMinor("Item Parser " + itemParser + " is enabled and has overriden stack " + itemStackOverride);
            if (itemStackOverride != null) break;
        }
        final PlaceholderExpansion expansion = expansionRegistry.getExpansion(PlaceholderExpansion.class);

        if (itemStackOverride == null) {
            // Placeholders are filled before upper-casing, so a configured "diamond" resolves to
            // DIAMOND.
            Material material = Material
                    .getMaterial((expansion == null ? materialName : expansion.setPlaceholders(player, materialName)).toUpperCase());
            MessageUtils.logDebug("Proceeding item creation with material " + material, LogLevel.MAJOR);
            if (material == null || material == Material.AIR) {
                return null;
            }

            if (LangConfig.debug == LogLevel.MAJOR) {
                MessageUtils.logMinor(section.getName() + ":");
                section.getKeys(true).forEach(string ->
                        MessageUtils.logDebug("    " + string + ": " + section.get(string), LogLevel.MAJOR));
            }
            int amount = 1;
            // An amount that doesn't parse after placeholders leaves the default of 1.
            try {
                amount = Integer.parseInt(expansion == null ? section.getString("amount", "1")
                        : expansion.setPlaceholders(player, section.getString("amount", "1")));
            } catch (Throwable ignored) {}
            itemStackOverride = new ItemStack(material, amount, (short) section.getInt("data"));
            if (itemStackOverride.getAmount() <= 0) return null;
        }

        ItemMeta itemMeta = itemStackOverride.getItemMeta();
        // s applies nameReplacements and then placeholders; without an expansion it is
        // nameReplacements itself. Both functions reach the Context only when their replacement
        // was given, so f never calls a null loreReplacements.
        final Function<String, String> s = expansion == null ? nameReplacements : string -> {
            return expansion.setPlaceholders(player, nameReplacements.apply(string));
        };
        final Function<List<String>, List<String>> f = list -> {
            return loreReplacements.apply(list).stream().map(string -> {
                return expansion == null ? string : expansion.setPlaceholders(player, string);
            }).collect(Collectors.toList());
        };
        ItemMetaHandler.Context args =
        new ItemMetaHandler.Context(player, itemStackOverride, nameReplacements == null ? null : s, loreReplacements == null ? null : f, ignoreAmount);
        // Each handler gets the meta cast to its own class, and its return value becomes the meta
        // seen by the next handler.
        for (ItemMetaHandler handler : itemMetaHandlers) {
            try {
                if (!handler.getMetaClass().isInstance(itemMeta)) continue;
                itemMeta = handler.apply(args, (ItemMeta) handler.getMetaClass().cast(itemMeta), section);
            } catch (NoClassDefFoundError ignored) { // meta class not present on this server version
            } catch (Throwable e) {
                // Other errors are printed and the remaining handlers still run.
                e.printStackTrace();
            }
        }
        return itemStackOverride;
    }

    /**
     * Tries the newer PLAYER_HEAD name, then the older SKULL_ITEM; returns null if neither exists.
     */
    public static Material getHeadMaterial() {
        Material material = Material.getMaterial("PLAYER_HEAD");
        if (material == null)
            material = Material.getMaterial("SKULL_ITEM");
        return material;
    }

}
