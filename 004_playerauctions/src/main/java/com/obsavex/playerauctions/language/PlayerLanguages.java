/*
 * Keeps each player's chosen language in a shared in-memory cache backed by the lang column of the
 * plugin's player table. Values enter the cache in three ways: from a row loaded elsewhere, from
 * setLanguage, which writes the cache before the database, or from a lookup that queries the table
 * only when the cache has no entry.
 */
package com.obsavex.playerauctions.language;

import com.obsavex.playerauctions.BasePlugin;
import com.obsavex.playerauctions.database.Database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player language preference, read from the lang column of the players table; an empty
 * Optional caches "no language set" so a miss is not queried again.
 */
public interface PlayerLanguages {

    /**
     * Interface fields are implicitly public static final, so one map is shared by all callers and
     * threads.
     */
    static Map<UUID, Optional<String>> languageCache = new ConcurrentHashMap<>();

    static void loadLanguage(UUID uuid, ResultSet rs) {
        try {
            String lang = rs.getString("lang");
            languageCache.put(uuid, lang == null ? Optional.empty() : Optional.of(lang));
         } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The cache changes even when the update fails or matches no row, and a null language is
     * written as SQL NULL.
     */
    static void setLanguage(UUID uuid, String lang) {
        languageCache.put(uuid, lang == null ? Optional.empty() : Optional.of(lang));
        try {
            Database database = BasePlugin.getInstance().getPluginManager();
            try (PreparedStatement ps = database.getConnection().prepareStatement("UPDATE " + database.getPlayerTableName() + " SET lang = ? WHERE uuid = ?")) {
                ps.setString(1, lang);
                ps.setString(2, String.valueOf(uuid));
                ps.executeUpdate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String getLanguage(UUID uuid) {
        if (uuid == null)
            return null;
        // A cached empty Optional answers null without a query.
        if (languageCache.containsKey(uuid))
            return languageCache.get(uuid).orElse(null);
        // A missing connection returns null without caching anything, so a later call queries
        // again.
        try {
            Database database = BasePlugin.getInstance().getPluginManager();
            // no database connection available yet
            if (Database.connection.get() == null)
                return null;
            try (PreparedStatement ps = database.getConnection().prepareStatement("SELECT lang FROM " + database.getPlayerTableName() + " WHERE uuid = ?")) {
                ps.setString(1, String.valueOf(uuid));

                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        String lang = rs.getString("lang");
                        languageCache.put(uuid, lang == null ? Optional.empty() : Optional.of(lang));
                    } else {
                        languageCache.put(uuid, Optional.empty());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After a failed query nothing was cached, so this returns null and the next call tries
        // again.
        return languageCache.getOrDefault(uuid, Optional.empty()).orElse(null);
    }
}
