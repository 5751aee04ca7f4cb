/*
 * Builds item names and lore from strings with the Adventure component library, and reads plain
 * text from Paper chat events. Both item methods parse a string as MiniMessage, fall back to the
 * legacy serializer if that throws, then set italics off unless the text already sets them.
 * setLore also swaps dotted tokens for translatable components, and writes nothing when every line
 * is filtered out.
 */
package com.obsavex.playerauctions.api.internal;

import com.obsavex.playerauctions.api.OlziePluginAPI;
import com.obsavex.playerauctions.api.utils.LogLevel;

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

    public static void setLore(List<String> list, ItemMeta meta, Predicate<String> predicate, OlziePluginAPI api) {
        // A token is a run of letters, digits, underscores, § or & that contains at least one dot.
        // For example, "item.minecraft.diamond" and "1.5" match, but "sword" does not.
        Pattern pattern = Pattern.compile("([a-zA-Z0-9_§&]+(\\.[a-zA-Z0-9_§&]+)+)");
        List<Component> components = list.stream().filter(predicate).map(string -> {
            Component component;
            try {
                component = MiniMessage.miniMessage().deserialize(string);
            } catch (Throwable throwable) {
                component = LegacyComponentSerializer.builder().build().deserialize(string);
            }
            component = component.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);

            // dotted keys are turned into translatable components
            Matcher matcher = pattern.matcher(string);
            api.debug("Matching: " + string, LogLevel.MAJOR);
            while (matcher.find()) {
                api.debug("Matched Before: " + matcher.group(0), LogLevel.MAJOR);
                // The component is searched for the token with its colour codes stripped. Each hit
                // becomes a translatable component whose key is the hit's text and whose argument
                // is the raw token.
                component = component.replaceText(config -> config.matchLiteral(ChatColor.stripColor(matcher.group(0)))
                        .replacement((matchResult, builder) -> {
                            api.debug("Replacing text: " + builder.content() + " with " + matcher.group(0));
                            return Component.translatable(builder.content(), Component.text(matcher.group(0)));
                        }));
                api.debug("Matched After: " + matcher.group(0), LogLevel.MAJOR);
            }
            return component;
        }).collect(Collectors.toList());
        // An empty list, for example when the predicate rejects every line, leaves the item's
        // existing lore unchanged.
        if (!components.isEmpty())
            meta.lore(components);
    }

    public static void setDisplayName(String string, ItemMeta meta) {
        Component component;
        try {
            component = MiniMessage.miniMessage().deserialize(string);
        } catch (Throwable throwable) {
            component = LegacyComponentSerializer.builder().build().deserialize(string);
        }
        // If displayName does not exist at runtime, the same component is written through
        // customName instead.
        try {
            meta.displayName(component.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
        } catch (NoSuchMethodError ignored) {
            meta.customName(component.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
        }
    }

    public static String getMessage(AsyncChatEvent event) {
        Component component = event.message();
        // Only the root text is returned, so child components are dropped. A message whose root is
        // not a TextComponent gives an empty string.
        if (!(component instanceof TextComponent))
            return "";
        TextComponent textComponent = (TextComponent) component;
        return textComponent.content();
    }
    
}
