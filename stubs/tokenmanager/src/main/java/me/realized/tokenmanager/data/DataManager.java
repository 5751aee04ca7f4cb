// Stand-in for TokenManager's data manager: looks a key's token balance up (in memory, so at once and without
// errors).
package me.realized.tokenmanager.data;

import java.util.OptionalLong;
import java.util.function.Consumer;
import java.util.function.Function;

public class DataManager {

    private final Function<String, OptionalLong> balances;

    public DataManager(Function<String, OptionalLong> balances) {
        this.balances = balances;
    }

    /** Hands the key's balance (empty if it has no record) to onLoad, or an error message to onError. */
    public void get(String key, Consumer<OptionalLong> onLoad, Consumer<String> onError) {
        OptionalLong balance;
        try {
            balance = balances.apply(key);
        } catch (RuntimeException ex) {
            onError.accept(ex.toString());
            return;
        }
        onLoad.accept(balance);
    }
}
