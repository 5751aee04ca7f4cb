// Stand-in for the Bukkit API: org.bukkit.inventory.meta.Repairable, the anvil repair cost an item carries.
package org.bukkit.inventory.meta;

public interface Repairable extends ItemMeta {
    boolean hasRepairCost();

    int getRepairCost();

    void setRepairCost(int cost);

    @Override
    Repairable clone();
}
