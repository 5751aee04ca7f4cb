// Stand-in for the ExcellentEconomy API: su.nightexpress.excellenteconomy.api.ExcellentEconomyAPI, the economy
// service other plug-ins get from the services manager.
package su.nightexpress.excellenteconomy.api;

import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import su.nightexpress.excellenteconomy.api.currency.ExcellentCurrency;

public interface ExcellentEconomyAPI {

    CompletableFuture<Double> getBalanceAsync(UUID playerId, ExcellentCurrency currency);

    CompletableFuture<OperationResult> depositAsync(UUID playerId, ExcellentCurrency currency, double amount);

    /** Not a success (and nothing taken) if the balance is less than the amount. */
    CompletableFuture<OperationResult> withdrawAsync(UUID playerId, ExcellentCurrency currency, double amount);

    /** The currency with that id, or null. */
    ExcellentCurrency getCurrency(String id);

    Collection<ExcellentCurrency> getCurrencies();
}
