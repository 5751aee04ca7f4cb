// Stand-in for GemsEconomy's currency manager: the currencies by name; `gems` is there from the start and is the
// default.
package me.xanium.gemseconomy.currency;

import java.util.List;

public class CurrencyManager {

    private final List<Currency> currencies = List.of(new Currency("gems"));

    /** The currency of that name (any case), or null. */
    public Currency getCurrency(String name) {
        if (name == null) return null;
        for (Currency currency : currencies) {
            if (currency.getName().equalsIgnoreCase(name)) return currency;
        }
        return null;
    }

    public Currency getDefaultCurrency() {
        return currencies.get(0);
    }
}
