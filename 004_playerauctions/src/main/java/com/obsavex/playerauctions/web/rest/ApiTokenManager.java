package com.obsavex.playerauctions.web.rest;

import com.obsavex.playerauctions.BasePlugin;
import com.obsavex.playerauctions.database.Database;

import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.mindrot.jbcrypt.BCrypt;

/**
 * The players' REST API tokens. A token is shown once, when it is made; only its BCrypt hash is
 * kept, in the api_secret column of the players table.
 */
public final class ApiTokenManager {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Tokens already matched against a hash, with their owner, so each is checked with BCrypt once.
     */
    private static final Map<String, UUID> owners = new ConcurrentHashMap<>();

    /**
     * Counts changes to the stored tokens, so a lookup begun before a change is not cached.
     */
    private static final AtomicLong revisions = new AtomicLong();

    private ApiTokenManager() {
    }

    /**
     * The stored hash of the player's token, or null when they have none.
     */
    public static String findToken(String uuid) {
        Database database = BasePlugin.getInstance().getPluginManager();
        try (PreparedStatement statement = database.getConnection().prepareStatement("SELECT api_secret FROM " + database.getPlayerTableName() + " WHERE uuid = ?")) {
            statement.setString(1, uuid);
            ResultSet resultSet = statement.executeQuery();
            return resultSet.next() ? resultSet.getString("api_secret") : null;
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Makes a new token for the player, replacing any earlier one, and returns it.
     */
    public static String getToken(UUID uuid) {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        setSecret(uuid, BCrypt.hashpw(token, BCrypt.gensalt()));
        return token;
    }

    public static void deleteToken(UUID uuid) {
        setSecret(uuid, null);
    }

    /**
     * The names of the players who have a token.
     */
    public static List<String> getAllTokens() {
        List<String> names = new ArrayList<>();
        Database database = BasePlugin.getInstance().getPluginManager();
        try (PreparedStatement statement = database.getConnection().prepareStatement("SELECT name FROM " + database.getPlayerTableName() + " WHERE api_secret IS NOT NULL")) {
            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next()) names.add(resultSet.getString("name"));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return names;
    }

    /**
     * The player the token belongs to, or null for an unknown token.
     */
    public static UUID findOwner(String token) {
        if (token == null || token.isEmpty()) return null;
        UUID owner = owners.get(token);
        if (owner != null) return owner;
        long revision = revisions.get();
        Database database = BasePlugin.getInstance().getPluginManager();
        try (PreparedStatement statement = database.getConnection().prepareStatement("SELECT uuid, api_secret FROM " + database.getPlayerTableName() + " WHERE api_secret IS NOT NULL")) {
            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next()) {
                if (!BCrypt.checkpw(token, resultSet.getString("api_secret"))) continue;
                owner = UUID.fromString(resultSet.getString("uuid"));
                synchronized (owners) {
                    if (revisions.get() == revision) owners.put(token, owner);
                }
                return owner;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    private static void setSecret(UUID uuid, String secret) {
        // The player's earlier token stops working at once.
        owners.values().removeIf(uuid::equals);
        Database database = BasePlugin.getInstance().getPluginManager();
        try (PreparedStatement statement = database.getConnection().prepareStatement("UPDATE " + database.getPlayerTableName() + " SET api_secret = ? WHERE uuid = ?")) {
            statement.setString(1, secret);
            statement.setString(2, uuid.toString());
            statement.executeUpdate();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        synchronized (owners) {
            revisions.incrementAndGet();
            owners.values().removeIf(uuid::equals);
        }
    }
}
