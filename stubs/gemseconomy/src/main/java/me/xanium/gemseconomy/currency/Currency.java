// Stand-in for GemsEconomy's me.xanium.gemseconomy.currency.Currency: one currency, known by its name.
package me.xanium.gemseconomy.currency;

public final class Currency {

    private final String name;

    public Currency(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
