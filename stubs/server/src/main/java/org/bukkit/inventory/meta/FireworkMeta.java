// Stand-in for the Bukkit API: org.bukkit.inventory.meta.FireworkMeta, a rocket's flight power and burst effects.
package org.bukkit.inventory.meta;

import org.bukkit.FireworkEffect;

public interface FireworkMeta extends ItemMeta {
    void addEffect(FireworkEffect effect);

    /** 0 to 127. */
    void setPower(int power);

    @Override
    FireworkMeta clone();
}
