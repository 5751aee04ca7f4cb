// Stand-in for the Bukkit API: org.bukkit.Material, a modest set of common item types.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

public enum Material implements Keyed {
    AIR, CAVE_AIR, VOID_AIR,
    STONE, GRASS_BLOCK, DIRT, COBBLESTONE, SAND, GRAVEL, OAK_LOG, OAK_PLANKS, GLASS, OBSIDIAN,
    COAL, IRON_INGOT, GOLD_INGOT, DIAMOND, EMERALD, NETHERITE_INGOT, REDSTONE, LAPIS_LAZULI,
    IRON_BLOCK, GOLD_BLOCK, DIAMOND_BLOCK, EMERALD_BLOCK,
    WOODEN_SWORD(1), STONE_SWORD(1), IRON_SWORD(1), GOLDEN_SWORD(1), DIAMOND_SWORD(1), NETHERITE_SWORD(1),
    IRON_PICKAXE(1), DIAMOND_PICKAXE(1), NETHERITE_PICKAXE(1), DIAMOND_AXE(1), DIAMOND_SHOVEL(1),
    DIAMOND_HELMET(1), DIAMOND_CHESTPLATE(1), DIAMOND_LEGGINGS(1), DIAMOND_BOOTS(1),
    BOW(1), CROSSBOW(1), TRIDENT(1), SHIELD(1), ELYTRA(1), FISHING_ROD(1), SHEARS(1), FLINT_AND_STEEL(1),
    ARROW, STICK, STRING, FEATHER, LEATHER, BONE,
    APPLE, GOLDEN_APPLE, ENCHANTED_GOLDEN_APPLE, BREAD, COOKED_BEEF, CARROT, WHEAT,
    PAPER, BOOK, WRITABLE_BOOK(1), WRITTEN_BOOK(16), ENCHANTED_BOOK(1), NAME_TAG, MAP, FILLED_MAP,
    CLOCK, COMPASS, EXPERIENCE_BOTTLE, NETHER_STAR, BLAZE_ROD, SLIME_BALL,
    ENDER_PEARL(16), SNOWBALL(16), EGG(16), BUCKET(16), WATER_BUCKET(1), LAVA_BUCKET(1),
    OAK_SIGN(16), CHEST, TRAPPED_CHEST, ENDER_CHEST, BARREL, HOPPER, FURNACE, CRAFTING_TABLE, ANVIL,
    SHULKER_BOX(1), WHITE_SHULKER_BOX(1), ORANGE_SHULKER_BOX(1), MAGENTA_SHULKER_BOX(1), LIGHT_BLUE_SHULKER_BOX(1),
    YELLOW_SHULKER_BOX(1), LIME_SHULKER_BOX(1), PINK_SHULKER_BOX(1), GRAY_SHULKER_BOX(1), LIGHT_GRAY_SHULKER_BOX(1),
    CYAN_SHULKER_BOX(1), PURPLE_SHULKER_BOX(1), BLUE_SHULKER_BOX(1), BROWN_SHULKER_BOX(1), GREEN_SHULKER_BOX(1),
    RED_SHULKER_BOX(1), BLACK_SHULKER_BOX(1),
    BARRIER, BEDROCK, TNT, TORCH, LADDER, LEVER, STONE_BUTTON, OAK_DOOR,
    PLAYER_HEAD, SKELETON_SKULL, ZOMBIE_HEAD, TOTEM_OF_UNDYING(1), SUNFLOWER, POPPY,
    GLASS_PANE,
    WHITE_STAINED_GLASS_PANE, ORANGE_STAINED_GLASS_PANE, MAGENTA_STAINED_GLASS_PANE,
    LIGHT_BLUE_STAINED_GLASS_PANE, YELLOW_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE,
    PINK_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, LIGHT_GRAY_STAINED_GLASS_PANE,
    CYAN_STAINED_GLASS_PANE, PURPLE_STAINED_GLASS_PANE, BLUE_STAINED_GLASS_PANE,
    BROWN_STAINED_GLASS_PANE, GREEN_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE,
    BLACK_STAINED_GLASS_PANE,
    WHITE_WOOL, RED_WOOL, LIME_WOOL, BLACK_WOOL,
    LEATHER_HELMET(1), LEATHER_CHESTPLATE(1), LEATHER_LEGGINGS(1), LEATHER_BOOTS(1),
    POTION(1), SPLASH_POTION(1), LINGERING_POTION(1), TIPPED_ARROW, FIREWORK_ROCKET,
    WHITE_BANNER(16), RED_BANNER(16), GREEN_BANNER(16), BLUE_BANNER(16), YELLOW_BANNER(16), BLACK_BANNER(16);

    private final int maxStackSize;

    Material() {
        this(64);
    }

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int getMaxStackSize() {
        return isAir() ? 0 : maxStackSize;
    }

    /** minecraft:NAME in lower case. */
    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    public boolean isItem() {
        return this != CAVE_AIR && this != VOID_AIR;
    }

    /** The default state of this block type. */
    public BlockData createBlockData() {
        // Any constant, item or block, gets a BlockData here, where Bukkit asks the server, which
        // rejects materials that are not blocks.
        return () -> this;
    }

    public static Material getMaterial(String name) {
        if (name == null) return null;
        try {
            return valueOf(name);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /** Lenient lookup: any case, an optional "minecraft:" prefix, spaces or dashes for underscores. */
    public static Material matchMaterial(String name) {
        // Null gives null here, where Bukkit throws IllegalArgumentException.
        if (name == null) return null;
        String key = name.trim().toUpperCase(Locale.ROOT);
        // The prefix is matched in any case here, where Bukkit strips only a lower-case
        // "minecraft:".
        if (key.startsWith("MINECRAFT:")) key = key.substring("MINECRAFT:".length());
        // Dashes become underscores here, where Bukkit removes non-word characters, dashes
        // included, so "oak-log" finds OAK_LOG only in this stub.
        key = key.replaceAll("[\\s-]+", "_");
        return getMaterial(key);
    }
}
