/*
 * Maps the requirement type names used in config to Requirement classes, and builds the
 * requirement list for a config section by reflection.
 */
package com.obsavex.playerauctions.requirement;

import com.obsavex.playerauctions.gui.common.Requirement;
import com.obsavex.playerauctions.utils.Debug;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;

public enum RequirementType {
	HAS_PERMISSION(HasPermissionRequirement.class),
	HAS_MONEY(MoneyRequirement.class),
	STRING_EQUALS(StringEqualsRequirement.class);
	private final Class<? extends Requirement> requirementClass;
	RequirementType(final Class<? extends Requirement> requirementClass) {
		this.requirementClass = requirementClass;
	}

	public Class<? extends Requirement> getType() {
		return requirementClass;
	}

	public static RequirementType fromName(final String name) {
		for (RequirementType value : values()) {
			// Underscores count as spaces and case is ignored, so "has money", "HAS_MONEY" and
			// "Has_Money" all give HAS_MONEY; no match returns null.
			if (!value.name().replace("_", " ").equalsIgnoreCase(name.replace("_", " "))) continue;
			return value;
		}
		return null;
	}

	public static List<Requirement> loadRequirements(ConfigurationSection section) {
		// A null section yields null rather than an empty list.
		if (section == null) return null;
		List<Requirement> requirements = new ArrayList<>();
		for (String key : section.getKeys(false)) {
			ConfigurationSection requirementSection = section.getConfigurationSection(key);
			Debug.log(section + " " + key);
			// Entries that are not subsections, or whose type is missing or unknown, are logged
			// and skipped.
			RequirementType type = requirementSection == null ? null : RequirementType.fromName(requirementSection.getString("type", ""));
			if (type == null) {
				Debug.warn("Invalid requirement type: " + section.getString(key + ".type"));
				continue;
			}
			try {
				// Each class must declare a constructor taking a ConfigurationSection; any failure
				// while constructing is printed and that entry is left out.
				requirements.add(type.getType().getDeclaredConstructor(ConfigurationSection.class).newInstance(requirementSection));
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return requirements;
	}
}
