// Stand-in for the CoinsEngine API: su.nightexpress.coinsengine.api.CoinsEngineAPI, static access to the users and
// currencies (one user manager and one currency manager, kept in memory).
package su.nightexpress.coinsengine.api;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import su.nightexpress.coinsengine.api.currency.Currency;
import su.nightexpress.coinsengine.currency.CurrencyManager;
import su.nightexpress.coinsengine.data.UserManager;
import su.nightexpress.coinsengine.data.impl.CoinsUser;

public final class CoinsEngineAPI {

    private static final UserManager USER_MANAGER = new UserManager();
    private static final CurrencyManager CURRENCY_MANAGER = new CurrencyManager();

    private CoinsEngineAPI() {
    }

    /** The saved user, or null if the player has none yet. */
    public static CoinsUser getUserData(UUID playerId) {
        return USER_MANAGER.getUserData(playerId);
    }

    /** The saved user, or a new one (saved once saveAsync is called for it). */
    public static CompletableFuture<CoinsUser> getUserDataAsync(UUID playerId) {
        return USER_MANAGER.getUserDataAsync(playerId);
    }

    public static UserManager getUserManager() {
        return USER_MANAGER;
    }

    /** The currency with that id (any case), or null. */
    public static Currency getCurrency(String id) {
        return CURRENCY_MANAGER.getCurrency(id);
    }

    public static CurrencyManager getCurrencyManager() {
        return CURRENCY_MANAGER;
    }
}
