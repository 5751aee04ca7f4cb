/*
 * Passes when a configured input string equals a configured output string after both are filled in
 * for the player. check wraps the player in a MessageBuilder and calls evaluate. evaluate formats
 * each string with the builder and then, if a PlaceholderHook component is registered, resolves
 * placeholders. A missing or empty string passes; otherwise the comparison is cached per player
 * under "input:output".
 */
package com.obsavex.playerauctions.requirements;

import com.obsavex.playerauctions.gui.base.Requirement;
import com.obsavex.playerauctions.message.MessageBuilder;
import com.obsavex.playerauctions.integration.hooks.PlaceholderHook;
import com.obsavex.playerauctions.expansion.ComponentRegistry;
import com.obsavex.playerauctions.utils.PluginLogger;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class StringEqualsRequirement extends Requirement {

    public StringEqualsRequirement(ConfigurationSection section) {
        super(section);
    }

    @Override
    public boolean check(Player player) {
        return this.evaluate(player, new MessageBuilder((OfflinePlayer) player));
    }

    @Override
    public boolean evaluate(Player player, Object object) {
        if (this.section == null || player == null) return true;
        MessageBuilder builder = null;
        // Any other object leaves builder null, so the raw config strings are compared
        // unformatted.
        if (object instanceof MessageBuilder) {
            builder = (MessageBuilder) object;
        }
        String input = this.section.getString("input");
        PlaceholderHook placeholderHook = ComponentRegistry.getInstance().getComponent(PlaceholderHook.class);

        if (builder != null && input != null) {
            input = placeholderHook == null ? builder.format(input) : placeholderHook.replacePlaceholders((OfflinePlayer) player, builder.format(input));
        }

        if (input == null || input.isEmpty()) return true;

        String output = this.section.getString("output");
        if (builder != null && output != null) {
            output = placeholderHook == null ? builder.format(output) : placeholderHook.replacePlaceholders((OfflinePlayer) player, builder.format(output));
        }

        if (output == null || output.isEmpty()) return true;

        // The key uses the formatted values, so input and output that both resolve to "abc" are
        // cached under "abc:abc". If the resolved values later change, a new key is used.
        Boolean result = this.getCachedResult(player, input + ":" + output);
        if (result != null) return result;

        PluginLogger.debug("Checking input: " + input);
        // The comparison is exact and case-sensitive.
        boolean equals = input.equals(output);
        PluginLogger.debug("String equals: " + equals);
        PluginLogger.debug("Inverted: " + this.inverted);
        PluginLogger.debug("Result: " + (equals != this.inverted));

        return this.handleResult(input + ":" + output, equals, player);
    }
}
