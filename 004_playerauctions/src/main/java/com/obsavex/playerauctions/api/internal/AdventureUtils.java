/*
 * Converts between plain strings and Adventure components for item names, lore and chat on Paper.
 * Each string is parsed as MiniMessage first and, if that throws, as legacy formatted text. Names
 * and lore then get italics switched off unless the text sets them. getLore serializes the other
 * way, and getMessage reads the raw text of a chat event.
 */
package com.obsavex.playerauctions.api.internal;

import com.obsavex.playerauctions.api.OlziePluginAPI;
import com.obsavex.playerauctions.api.utils.LogLevel;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Collections;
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

public class AdventureUtils {

    public static void setLore(List<String> lore, ItemMeta meta, Predicate<String> isEmpty, OlziePluginAPI api) {
        // Matches dotted tokens made of letters, digits, underscores, § and &, such as
        // "item.minecraft.stone"; these are turned into translatable components below.
        Pattern pattern = Pattern.compile("([a-zA-Z0-9_§&]+(\\.[a-zA-Z0-9_§&]+)+)");


        // Only lines for which the predicate returns true are kept.
        List<Component> newLore = lore.stream().filter(isEmpty).map((line) -> {
            Component hoverMessage;
            try {
                hoverMessage = MiniMessage.miniMessage().deserialize(line);
            } catch (Throwable t) {
                hoverMessage = LegacyComponentSerializer.builder().build().deserialize(line);
            }
            hoverMessage = hoverMessage.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
            Matcher matcher = pattern.matcher(line);
            api.debug("Matching: " + line, LogLevel.MAJOR);

            // Each match has its colour codes stripped and is searched for as literal text in the
            // component. Every hit is replaced by a translatable component keyed by that text,
            // with the unstripped match as its argument. For example, "Made of
            // item.minecraft.stone" becomes a translatable with the key "item.minecraft.stone".
            while(matcher.find()) {
                api.debug("Matched Before: " + matcher.group(0), LogLevel.MAJOR);
                hoverMessage = hoverMessage.replaceText((replacer) -> replacer.matchLiteral(ChatColor.stripColor(matcher.group(0))).replacement((result, replaced) -> {
                    api.debug("Replacing text: " + replaced.content() + " with " + matcher.group(0));
                    return Component.translatable(replaced.content(), Component.text(matcher.group(0)));
                }));
                api.debug("Matched After: " + matcher.group(0), LogLevel.MAJOR);
            }

            return hoverMessage;
        }).collect(Collectors.toList());
        // An empty result leaves the item's existing lore in place rather than clearing it.
        if (!newLore.isEmpty()) {
            meta.lore(newLore);
        }
    }

    public static void setDisplayName(String name, ItemMeta meta) {
        Component component;
        try {
            component = MiniMessage.miniMessage().deserialize(name);
        } catch (Throwable t) {
            component = LegacyComponentSerializer.builder().build().deserialize(name);
        }
        // If the server API lacks displayName, the NoSuchMethodError is caught and the name is set
        // through customName instead.
        try {
            meta.displayName(component.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
        } catch (NoSuchMethodError e) {
            meta.customName(component.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
        }
    }
    public static String getMessage(AsyncChatEvent event) {
        Component component = event.message();
        // Only a top-level text component is read. Any other component type gives an empty string,
        // and text held in child components is left out.
        if (!(component instanceof TextComponent)) return "";
        TextComponent textComponent = ((TextComponent) component);
        return textComponent.content();
    }

    public static List<String> getLore(ItemMeta meta) {
        List<Component> lore = meta.lore();
        // Items without lore give an empty list instead of null.
        if (lore == null) return Collections.emptyList();
        return lore.stream().map((component) -> {
            String str;
            try {
                str = MiniMessage.miniMessage().serialize(component);
            } catch (Throwable t) {
                str = LegacyComponentSerializer.builder().build().serialize(component);
            }
            return str;
        }).collect(Collectors.toList());
    }

}
