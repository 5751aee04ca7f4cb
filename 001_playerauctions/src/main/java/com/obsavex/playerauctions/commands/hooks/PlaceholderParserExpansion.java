/*
 * Adapts a PlaceholderParser to PlaceholderAPI: identifier, author and version are read from the
 * parser's fields, and each request goes to the parser's handler, whose text is passed through
 * ColorFormatter.colorize before it is returned.
 */
package com.obsavex.playerauctions.commands.hooks;

import com.obsavex.playerauctions.utils.text.ColorFormatter;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

class PlaceholderParserExpansion extends PlaceholderExpansion {

    final PlaceholderParser parser;

    PlaceholderParserExpansion(PlaceholderParser parser) {
        this.parser = parser;
    }

    @NotNull
    @Override
    public String getIdentifier() {
        return this.parser.identifier;
    }

    @NotNull
    @Override
    public String getAuthor() {
        return this.parser.author;
    }

    @NotNull
    @Override
    public String getVersion() {
        return this.parser.version;
    }

    @Override
    public boolean persist() {
        // Returning true tells PlaceholderAPI to keep this expansion registered when
        // PlaceholderAPI reloads.
        return true;
    }

    @Override
    public String onPlaceholderRequest(Player player, @NotNull String identifier) {
        String string = this.parser.placeholderHandler.apply(player, identifier);
        return ColorFormatter.colorize(string);
    }
}
