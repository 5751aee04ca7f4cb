/*
 * Maps requirement type names from the config to Requirement classes and builds them through
 * reflection. loadRequirements reads each subsection's type, resolves it through fromName and
 * calls the matching class's ConfigurationSection constructor, so every listed class needs such a
 * constructor.
 */
package com.obsavex.playerauctions.requirements;

import com.obsavex.playerauctions.gui.base.Requirement;
import com.obsavex.playerauctions.utils.PluginLogger;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;

public enum RequirementType {

    HAS_PERMISSION(PermissionRequirement.class),
    HAS_MONEY(MoneyRequirement.class),
    STRING_EQUALS(StringEqualsRequirement.class);

    private final Class<? extends Requirement> requirementClass;

    RequirementType(Class<? extends Requirement> requirementClass) {
        this.requirementClass = requirementClass;
    }

    public Class<? extends Requirement> getRequirementClass() {
        return requirementClass;
    }

    public static RequirementType fromName(String name) {
        for (RequirementType requirementType : RequirementType.values()) {
            // Underscores and spaces count as the same and case is ignored, so "has money",
            // "HAS_MONEY" and "Has_Money" all give HAS_MONEY. A name matching no constant gives
            // null.
            if (requirementType.name().replace("_"," ").equalsIgnoreCase(name.replace("_"," "))) {
                return requirementType;
            }
        }
        return null;
    }

    /**
     * Returns null for a null section, else a list that skips unknown types and entries whose
     * constructor fails. A key that is not a subsection is skipped like an unknown type.
     */
    public static List<Requirement> loadRequirements(ConfigurationSection section) {
        if (section == null) return null;
        List<Requirement> requirements = new ArrayList<>();

        for (String key : section.getKeys(false)) {
            ConfigurationSection keySection = section.getConfigurationSection(key);
            PluginLogger.debug(section + " " + key);
            RequirementType type = keySection == null ? null : RequirementType.fromName(keySection.getString("type", ""));
            if (type == null) {
                // For a key that is not a subsection, the logged type is null.
                PluginLogger.logInfo("Invalid requirement type: " + section.getString(key + ".type"));
                continue;
            }
            try {
                requirements.add(type.getRequirementClass().getDeclaredConstructor(ConfigurationSection.class).newInstance(keySection));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return requirements;
    }
}
