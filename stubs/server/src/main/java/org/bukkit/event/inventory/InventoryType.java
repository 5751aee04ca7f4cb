// Stand-in for the Bukkit API: org.bukkit.event.inventory.InventoryType, kinds of inventory with their default size and title.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST(27, "Chest"), DISPENSER(9, "Dispenser"), DROPPER(9, "Dropper"), HOPPER(5, "Item Hopper"),
    WORKBENCH(10, "Crafting"), CRAFTING(5, "Crafting"), ANVIL(3, "Repairing"), ENDER_CHEST(27, "Ender Chest"),
    BARREL(27, "Barrel"), SHULKER_BOX(27, "Shulker Box"), PLAYER(36, "Player");

    private final int size;
    private final String title;

    InventoryType(int size, String title) {
        this.size = size;
        this.title = title;
    }

    public int getDefaultSize() {
        return size;
    }

    public String getDefaultTitle() {
        return title;
    }

    /** Where a clicked slot lies; OUTSIDE is a click outside the window. */
    public enum SlotType {
        RESULT, CRAFTING, ARMOR, CONTAINER, QUICKBAR, OUTSIDE, FUEL
    }
}
