/*
 * Turns configured text into Adventure components for item lore and display names, and reads plain
 * text from chat events. Each lore line that passes the caller's filter is parsed as MiniMessage,
 * falling back to the legacy serializer, has italics turned off unless set, and has dotted keys
 * swapped for translatable components.
 */
package com.obsavex.playerauctions.api.utils;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.inventory.meta.ItemMeta;

public class PaperUtils {

    public static void setLore(List<String> lore, ItemMeta itemMeta, Predicate<String> shouldAdd) {
        // Matches keys of two or more dot-separated segments, such as "block.minecraft.stone";
        // segments may contain color code characters.
        Pattern pattern = Pattern.compile("([a-zA-Z0-9_§&]+(\\.[a-zA-Z0-9_§&]+)+)");
        List<Component> components = lore.stream().filter(shouldAdd).map(text -> {
            Component component;
            try {
                component = MiniMessage.miniMessage().deserialize(text);
            } catch (Throwable ignore) {
                // Used only when MiniMessage parsing throws.
                component = LegacyComponentSerializer.builder().build().deserialize(text);
            }
            // Item text shows italic by default, so italics are forced off unless the text sets
            // them.
            component = component.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                // The color-stripped key becomes a translatable component using that key, with the
                // raw match as its text argument.
                component = component.replaceText(textBuilder -> textBuilder
                // Make sure we strip any color codes for the regex matcher
                        .matchLiteral(ChatColor.stripColor(matcher.group(0)))
                        // Replace the dotted key with a translatable component, using the raw match as its argument
                        .replacement((matchResult, builder) ->
                                Component.translatable(builder.content(), Component.text(matcher.group(0)))));
            }
            return component;
        }).collect(Collectors.toList());
        // An empty result leaves any existing lore in place.
        if (!components.isEmpty()) itemMeta.lore(components);
    }

    public static void setDisplayName(String text, ItemMeta itemMeta) {
        itemMeta.displayName(MiniMessage.miniMessage().deserialize(text).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
    }

    public static String getMessage(AsyncChatEvent event) {
        Component component = event.message();
        // Other component types yield "".
        if (!(component instanceof TextComponent)) return "";
        // Only this component's own content is returned, without text from its children.
        return ((TextComponent) component).content();
    }
}
