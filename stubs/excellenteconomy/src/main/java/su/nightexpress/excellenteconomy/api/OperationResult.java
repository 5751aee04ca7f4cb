// Stand-in for the ExcellentEconomy API: the outcome of a deposit or withdrawal, with the balance after it.
package su.nightexpress.excellenteconomy.api;

public record OperationResult(boolean success, double balance) {
}
