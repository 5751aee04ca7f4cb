/*
 * A requirement that passes when the configured "input" and "output" strings are exactly equal
 * after placeholder substitution. Substitution applies the plugin's own Placeholders first. When a
 * PlaceholderExpansion is registered, the result is then colorized and passed to that expansion
 * for the player. A missing section, a null player, or an empty input or output counts as
 * satisfied. Results are cached per player under the resolved "input:output" pair.
 */
package com.obsavex.playerauctions.requirements;

import com.obsavex.playerauctions.PlayerAuctions;
import com.obsavex.playerauctions.placeholder.Placeholders;
import com.obsavex.playerauctions.menu.core.Requirement;
import com.obsavex.playerauctions.expansion.PlaceholderExpansion;
import com.obsavex.playerauctions.utils.MessageUtils;
import com.obsavex.playerauctions.utils.color.ColorFormatter;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class StringEqualsRequirement extends Requirement {

    public StringEqualsRequirement(ConfigurationSection section) {
        super(section);
    }

    @Override
    public boolean isSatisfied(Player player) {
        // The cast selects the Placeholders constructor that takes an OfflinePlayer.
        return isSatisfiedFor(player, new Placeholders((OfflinePlayer) player));
    }

    @Override
    public boolean isSatisfiedFor(Player player, Object placeholders) {
        if (this.section == null || player == null) return true;

        // If placeholders is anything other than a Placeholders, no substitution happens and
        // the raw configured strings are compared.
        Placeholders placeholderContext = null;
        if (placeholders instanceof Placeholders) {
            placeholderContext = (Placeholders) placeholders;
        }

        String input = this.section.getString("input");
        PlaceholderExpansion expansion = PlayerAuctions.getAPI().getExpansionRegistry().getExpansion(PlaceholderExpansion.class);

        // Input is resolved before the empty check, so a placeholder that resolves to an empty
        // string makes the requirement pass.
        if (placeholderContext != null && input != null) {
            input = expansion == null ? placeholderContext.replacePlaceholders(input) : expansion.setPlaceholders(player, ColorFormatter.colorize(
                    placeholderContext.replacePlaceholders(input)
            ));
        }

        if (input == null || input.isEmpty()) return true;

        String output = this.section.getString("output");

        if (placeholderContext != null && output != null) {
            output = expansion == null ? placeholderContext.replacePlaceholders(output) : expansion.setPlaceholders(player, ColorFormatter.colorize(
                    placeholderContext.replacePlaceholders(output)
            ));
        }

        if (output == null || output.isEmpty()) return true;

        // The key uses resolved values. For example, input "%x%" resolving to "gold" with output
        // "gold" gives key "gold:gold", so a player whose value changes gets a separate cache
        // entry.
        Boolean cachedResult = getCachedResult(player, input + ":" + output);
        if (cachedResult != null) return cachedResult;

        MessageUtils.logMinor("Checking input: " + input);
        // The comparison is case-sensitive, and colour codes added by colorize take part in it.
        boolean stringEquals = input.equals(output);

        MessageUtils.logMinor("String equals: " + stringEquals);
        MessageUtils.logMinor("Inverted: " + inverted);
        MessageUtils.logMinor("Result: " + (stringEquals != inverted));

        // The raw equality result, not the inverted value, is passed to cacheResult, and its
        // return value is the answer.
        return super.cacheResult(input + ":" + output, stringEquals, player);
    }
}
