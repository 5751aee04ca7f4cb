// Stand-in for the CoinsEngine API: su.nightexpress.coinsengine.api.currency.Currency, one currency, known by its id.
package su.nightexpress.coinsengine.api.currency;

public final class Currency {

    private final String id;

    public Currency(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
