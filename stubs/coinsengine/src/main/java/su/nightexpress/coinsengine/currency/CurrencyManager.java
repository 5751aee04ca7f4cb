// Stand-in for CoinsEngine's currency manager: the registered currencies by lower-case id, in registration order;
// `coins` is there from the start.
package su.nightexpress.coinsengine.currency;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import su.nightexpress.coinsengine.api.currency.Currency;

public class CurrencyManager {

    private final Map<String, Currency> currencies = new LinkedHashMap<>();

    public CurrencyManager() {
        createCurrency("coins");
    }

    public synchronized Collection<Currency> getCurrencies() {
        return new ArrayList<>(currencies.values());
    }

    /** The currency with that id (any case), or null. */
    public synchronized Currency getCurrency(String id) {
        return id == null ? null : currencies.get(id.toLowerCase(Locale.ROOT));
    }

    /** The currency with that id, registered first if it is new (the console host line does this). */
    public synchronized Currency createCurrency(String id) {
        return currencies.computeIfAbsent(id.toLowerCase(Locale.ROOT), Currency::new);
    }
}
