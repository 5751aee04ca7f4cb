/*
 * Maps configured requirement type names to Requirement subclasses and builds instances from
 * configuration. loadRequirements reads each child section's "type", resolves it with fromName,
 * and calls the subclass constructor that takes a ConfigurationSection by reflection. Bad or
 * failing entries are logged and skipped, so the list can be shorter than the number of keys.
 */
package com.obsavex.playerauctions.requirements;

import com.obsavex.playerauctions.menu.core.Requirement;
import com.obsavex.playerauctions.utils.MessageUtils;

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
        for (RequirementType type : values()) {
            // Underscores become spaces on both sides and case is ignored, so "has money",
            // "HAS_MONEY" and "Has_Money" all resolve to HAS_MONEY. A name that matches nothing
            // gives null.
            if (type.name().replace("_", " ").equalsIgnoreCase(name.replace("_", " "))) {
                return type;
            }
        }
        return null;
    }

    public static List<Requirement> loadRequirements(ConfigurationSection section) {
        // A null section gives null, not an empty list, so callers must handle both.
        if (section == null) return null;

        List<Requirement> requirementList = new ArrayList<>();
        // Only direct child keys are read, and the requirement order follows getKeys.
        for (String str : section.getKeys(false)) {

            ConfigurationSection requirementSection = section.getConfigurationSection(str);
            MessageUtils.logMinor(section + " " + str);
            // An entry that is a plain value instead of a section, or that has no "type", is
            // logged and skipped.
            if (requirementSection == null || requirementSection.getString("type") == null) {
                MessageUtils.logInfo("Invalid requirement: " + str);
                continue;
            }

            RequirementType requirementType = RequirementType.fromName(requirementSection.getString("type"));
            if (requirementType == null) {
                MessageUtils.logInfo("Invalid requirement type: " + requirementSection.getString("type"));
                continue;
            }

            try {
                // Each listed class needs a constructor taking exactly one ConfigurationSection;
                // construction failures are printed and the entry is left out.
                requirementList.add(requirementType.getRequirementClass()
                        .getDeclaredConstructor(ConfigurationSection.class).newInstance(requirementSection));
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }
        return requirementList;
    }
}
