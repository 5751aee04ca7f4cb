// Stand-in for GemsEconomy's account manager: one account per player UUID, made when first asked for.
package me.xanium.gemseconomy.account;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AccountManager {

    private final Map<UUID, Account> accounts = new ConcurrentHashMap<>();

    public Account getAccount(UUID playerId) {
        return accounts.computeIfAbsent(playerId, id -> new Account());
    }
}
