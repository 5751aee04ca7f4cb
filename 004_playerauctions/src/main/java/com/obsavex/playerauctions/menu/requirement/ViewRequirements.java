package com.obsavex.playerauctions.menu.requirement;

import com.obsavex.playerauctions.menu.core.Requirement;
import com.obsavex.playerauctions.requirements.RequirementType;

import java.util.Collections;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * The view requirements of one config item: all must be satisfied for a player to see it.
 */
public class ViewRequirements {

    private final List<Requirement> requirements;

    public ViewRequirements(List<Requirement> requirements) {
        this.requirements = requirements == null ? Collections.emptyList() : requirements;
    }

    /**
     * Reads the requirements below a "view-requirements" section; a null section gives none.
     */
    public static ViewRequirements fromSection(ConfigurationSection section) {
        return new ViewRequirements(RequirementType.loadRequirements(section));
    }

    public List<Requirement> getRequirements() {
        return this.requirements;
    }

    public boolean isSatisfied(Player player) {
        for (Requirement requirement : this.requirements) {
            if (!requirement.isSatisfied(player)) return false;
        }
        return true;
    }
}
