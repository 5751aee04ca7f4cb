// Stand-in for the Bukkit API: org.bukkit.attribute.Attribute, a few of the attributes an item's modifiers can change.
package org.bukkit.attribute;

public enum Attribute {
    GENERIC_MAX_HEALTH, GENERIC_ATTACK_DAMAGE, GENERIC_ATTACK_SPEED, GENERIC_ARMOR, GENERIC_MOVEMENT_SPEED
}
