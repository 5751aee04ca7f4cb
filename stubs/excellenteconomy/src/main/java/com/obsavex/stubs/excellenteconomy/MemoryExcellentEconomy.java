// Stand-in for ExcellentEconomy's economy service: currencies by lower-case id (`gold` from the start) and balances
// by player UUID and currency (starting at 0), kept in memory. The futures complete at once, on the calling thread.
package com.obsavex.stubs.excellenteconomy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import su.nightexpress.excellenteconomy.api.ExcellentEconomyAPI;
import su.nightexpress.excellenteconomy.api.OperationResult;
import su.nightexpress.excellenteconomy.api.currency.ExcellentCurrency;

final class MemoryExcellentEconomy implements ExcellentEconomyAPI {

    private final Map<String, ExcellentCurrency> currencies = new LinkedHashMap<>();
    /** By "currency id:player UUID". */
    private final Map<String, Double> balances = new ConcurrentHashMap<>();

    MemoryExcellentEconomy() {
        createCurrency("gold");
    }

    @Override
    public CompletableFuture<Double> getBalanceAsync(UUID playerId, ExcellentCurrency currency) {
        return CompletableFuture.completedFuture(getBalance(playerId, currency));
    }

    @Override
    public synchronized CompletableFuture<OperationResult> depositAsync(UUID playerId, ExcellentCurrency currency, double amount) {
        double balance = getBalance(playerId, currency) + amount;
        setBalance(playerId, currency, balance);
        return CompletableFuture.completedFuture(new OperationResult(true, balance));
    }

    @Override
    public synchronized CompletableFuture<OperationResult> withdrawAsync(UUID playerId, ExcellentCurrency currency, double amount) {
        double balance = getBalance(playerId, currency);
        if (balance < amount) return CompletableFuture.completedFuture(new OperationResult(false, balance));
        setBalance(playerId, currency, balance - amount);
        return CompletableFuture.completedFuture(new OperationResult(true, balance - amount));
    }

    @Override
    public synchronized ExcellentCurrency getCurrency(String id) {
        return id == null ? null : currencies.get(id.toLowerCase(Locale.ROOT));
    }

    @Override
    public synchronized Collection<ExcellentCurrency> getCurrencies() {
        return new ArrayList<>(currencies.values());
    }

    synchronized ExcellentCurrency createCurrency(String id) {
        return currencies.computeIfAbsent(id.toLowerCase(Locale.ROOT), ExcellentCurrency::new);
    }

    double getBalance(UUID playerId, ExcellentCurrency currency) {
        return balances.getOrDefault(key(playerId, currency), 0.0);
    }

    void setBalance(UUID playerId, ExcellentCurrency currency, double balance) {
        balances.put(key(playerId, currency), balance);
    }

    private static String key(UUID playerId, ExcellentCurrency currency) {
        return currency.getId() + ":" + playerId;
    }
}
