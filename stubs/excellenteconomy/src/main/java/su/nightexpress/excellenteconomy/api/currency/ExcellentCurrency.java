// Stand-in for the ExcellentEconomy API: su.nightexpress.excellenteconomy.api.currency.ExcellentCurrency, one
// currency, known by its id.
package su.nightexpress.excellenteconomy.api.currency;

public final class ExcellentCurrency {

    private final String id;

    public ExcellentCurrency(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
