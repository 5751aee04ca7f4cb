// Stand-in for the server's book meta (BookMeta): a title, an author and pages.
package com.obsavex.stubs.consolehost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.serialization.DelegateDeserialization;
import org.bukkit.inventory.meta.BookMeta;

/**
 * Holds a title, an author and pages, and counts as empty only when all three are unset; each is
 * written only when set.
 */
@DelegateDeserialization(HostItemMeta.class)
final class HostBookMeta extends HostItemMeta implements BookMeta {
    static final String TYPE = "BOOK";

    private String title;
    private String author;
    private List<String> pages = new ArrayList<>();

    HostBookMeta() {
    }

    HostBookMeta(Map<String, Object> args) {
        if (args.get("title") != null) title = args.get("title").toString();
        if (args.get("author") != null) author = args.get("author").toString();
        if (args.get("pages") instanceof List<?> list) {
            for (Object page : list) pages.add(String.valueOf(page));
        }
    }

    @Override
    String metaType() {
        return TYPE;
    }

    @Override
    boolean isEmpty() {
        return super.isEmpty() && title == null && author == null && pages.isEmpty();
    }

    @Override
    public boolean setTitle(String title) {
        if (title != null && title.length() > 32) return false;
        this.title = title;
        return true;
    }

    @Override
    public void setAuthor(String author) {
        this.author = author;
    }

    @Override
    public void setPages(List<String> pages) {
        // Copies the page list as it is given. Unlike the server's book meta, which caps page
        // count and length, this stub keeps every page whole.
        this.pages = pages == null ? new ArrayList<>() : new ArrayList<>(pages);
    }

    @Override
    public HostBookMeta clone() {
        HostBookMeta copy = (HostBookMeta) super.clone();
        copy.pages = new ArrayList<>(pages);
        return copy;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> result = super.serialize();
        if (title != null) result.put("title", title);
        if (author != null) result.put("author", author);
        if (!pages.isEmpty()) result.put("pages", new ArrayList<>(pages));
        return result;
    }
}
