// Stand-in for CoinsEngine's user manager: the saved users by player UUID, kept in memory. The "async" calls
// complete at once, on the calling thread.
package su.nightexpress.coinsengine.data;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import su.nightexpress.coinsengine.data.impl.CoinsUser;

public class UserManager {

    private final Map<UUID, CoinsUser> users = new ConcurrentHashMap<>();

    /** The saved user, or null. */
    public CoinsUser getUserData(UUID playerId) {
        return users.get(playerId);
    }

    /** The saved user, or a new one with no balances that is kept once saved. */
    public CompletableFuture<CoinsUser> getUserDataAsync(UUID playerId) {
        CoinsUser user = users.get(playerId);
        return CompletableFuture.completedFuture(user != null ? user : new CoinsUser(playerId));
    }

    /** Keeps the user (and so its balances). */
    public CompletableFuture<Void> saveAsync(CoinsUser user) {
        users.put(user.getId(), user);
        return CompletableFuture.completedFuture(null);
    }
}
