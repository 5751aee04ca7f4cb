// Stand-in for the Bukkit/Paper API: org.bukkit.inventory.meta.components.CustomModelDataComponent, an item's model data values.
package org.bukkit.inventory.meta.components;

import java.util.List;

public interface CustomModelDataComponent {
    /** A copy of the float values (the first one is the classic custom model data number). */
    List<Float> getFloats();
}
