// Stand-in for the Bukkit API: org.bukkit.inventory.meta.BookMeta, a book's title, author and pages.
package org.bukkit.inventory.meta;

import java.util.List;

public interface BookMeta extends ItemMeta {
    /** False if the title is too long (over 32 characters); null removes it. */
    boolean setTitle(String title);

    void setAuthor(String author);

    void setPages(List<String> pages);

    @Override
    BookMeta clone();
}
