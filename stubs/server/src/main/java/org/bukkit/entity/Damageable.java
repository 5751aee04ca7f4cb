// Stand-in for the Bukkit API: org.bukkit.entity.Damageable, an entity with health that damage lowers.
package org.bukkit.entity;

public interface Damageable extends Entity {
    /** Lowers the health by the amount, not below 0. */
    void damage(double amount);

    double getHealth();

    void setHealth(double health);
}
