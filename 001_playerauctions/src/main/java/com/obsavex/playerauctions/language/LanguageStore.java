package com.obsavex.playerauctions.language;

import com.obsavex.playerauctions.DatabaseManager;
import com.obsavex.playerauctions.managers.DatabaseTable;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player language preference shared by all implementers; an empty Optional caches "no language
 * set" so a miss is not queried again.
 */
public interface LanguageStore {

    static Map<UUID, Optional<String>> languageCache = new ConcurrentHashMap<>();

    /**
     * Caches the lang column of a row already positioned by the caller; read errors are printed
     * and leave the cache unchanged.
     */
    default void loadLanguage(UUID uuid, ResultSet rs) {
        try {
            String lang = rs.getString("lang");
            languageCache.put(uuid, lang == null ? Optional.empty() : Optional.of(lang));
         } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The cache is updated before the database write, so a failed update still leaves the new
     * value in memory for this session.
     */
    default void setLanguage(UUID uuid, String lang) {
        languageCache.put(uuid, lang == null ? Optional.empty() : Optional.of(lang));
        try {
            DatabaseTable table = DatabaseManager.getInstance().getDatabase();
            PreparedStatement ps = table.getConnection().prepareStatement("UPDATE " + table.getTableName() + " SET lang = ? WHERE uuid = ?");
            ps.setString(1, lang);
            ps.setString(2, String.valueOf(uuid));
            ps.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a null uuid, for no stored language, and when no connection exists yet; in
     * that last case nothing is cached, so a later call retries the query.
     */
    static String getLanguage(UUID uuid) {
        if (uuid == null)
            return null;
        if (languageCache.containsKey(uuid))
            return languageCache.get(uuid).orElse(null);
        try {
            DatabaseTable table = DatabaseManager.getInstance().getDatabase();
            // no database connection available yet
            if (DatabaseTable.activeConnection.get() == null)
                return null;
            PreparedStatement ps = table.getConnection().prepareStatement("SELECT lang FROM " + table.getTableName() + " WHERE uuid = ?");
            ps.setString(1, String.valueOf(uuid));

            ResultSet rs = ps.executeQuery();
            // A missing row is cached as empty, the same as a null lang column.
            if (rs.next()) {
                String lang = rs.getString("lang");
                languageCache.put(uuid, lang == null ? Optional.empty() : Optional.of(lang));
            } else {
                languageCache.put(uuid, Optional.empty());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the query threw, nothing was cached and this falls back to null.
        return languageCache.getOrDefault(uuid, Optional.empty()).orElse(null);
    }
}
