/*
 * Copies a book's title, author and pages from a config section onto its BookMeta, colourizing
 * every value. Each of the three is set only when the section gives a non-empty value, so a
 * missing key leaves whatever the meta already holds.
 */
package com.obsavex.playerauctions.meta;

import com.obsavex.playerauctions.utils.LangConfig;
import com.obsavex.playerauctions.utils.color.ColorFormatter;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class BookMetaHandler extends ItemMetaHandler<BookMeta> {
    @Override
    public Class<BookMeta> getMetaClass() {
        return BookMeta.class;
    }

    @Override
    public ItemMeta apply(Context context, BookMeta meta, ConfigurationSection section) {
        String title = LangConfig.getMessage(section, "title");
        if (!title.isEmpty()) meta.setTitle(ColorFormatter.colorize(title));
        String author = LangConfig.getMessage(section, "author");
        if (!author.isEmpty()) meta.setAuthor(ColorFormatter.colorize(author));
        List<String> pages = section.getStringList("pages");
        // Every page is colourized on its own, and an empty list keeps the existing pages rather
        // than clearing them.
        if (!pages.isEmpty()) meta.setPages(pages.stream().map(ColorFormatter::colorize).collect(Collectors.toList()));
        return meta;
    }
}
