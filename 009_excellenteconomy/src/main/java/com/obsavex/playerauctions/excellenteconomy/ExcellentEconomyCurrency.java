/*
 * Connects the auction currency layer to the ExcellentEconomy service found through the Bukkit
 * services manager, with limits, names and prefixes read from the "currencies.excellenteconomy"
 * config section. onLoad must run before balance, deposit or withdraw calls, because it resolves
 * the API and creates the bank list they use. Balances add each bank provider's balance to the
 * economy balance. Withdrawals try the bank providers before the economy account.
 */
package com.obsavex.playerauctions.excellenteconomy;

import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.player.APlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.RegisteredServiceProvider;

import su.nightexpress.excellenteconomy.api.ExcellentEconomyAPI;
import su.nightexpress.excellenteconomy.api.currency.ExcellentCurrency;

public class ExcellentEconomyCurrency extends ACurrency {

    private ExcellentEconomyAPI excellentEconomyAPI;
    private List<BankProvider> banks;

    @Override
    public boolean isEnabled() {
        // Any Throwable from the service lookup leaves this false, so the currency reports itself
        // disabled instead of failing.
        boolean hasProvider = false;
        try {
            hasProvider = Bukkit.getServer().getServicesManager().getRegistration(ExcellentEconomyAPI.class) != null;
        } catch (Throwable ignored) {}
        return this.expansionConfig.getBoolean("currencies.excellenteconomy.enabled") && hasProvider;
    }

    @Override
    public String getName() {
        return "ExcellentEconomy Currency";
    }

    @Override
    public void onLoad() {
        RegisteredServiceProvider<ExcellentEconomyAPI> provider = Bukkit.getServer().getServicesManager().getRegistration(ExcellentEconomyAPI.class);
        // Without a registration the API field stays unset.
        if (provider != null) this.excellentEconomyAPI = provider.getProvider();
        this.banks = new ArrayList<>();
        this.banks.removeIf(bankProvider -> !bankProvider.isEnabled());
    }

    @Override
    public String getCurrencyName() {
        return this.expansionConfig.getString("currencies.excellenteconomy.name");
    }

    @Override
    public String getCurrencyPrefix(String internalCurrency) {
        // A null or empty id gives an empty prefix, while an id with no configured entry gives "No
        // prefix found!".
        if (internalCurrency == null || internalCurrency.isEmpty()) return "";
        return this.expansionConfig.getString("currencies.excellenteconomy.prefixes." + internalCurrency, "No prefix found!");
    }

    @Override
    public List<String> getInternalCurrencies() {
        // The keys under "prefixes" double as the list of internal currency ids, read shallowly so
        // nested keys are not included.
        ConfigurationSection section = this.expansionConfig.getConfigurationSection("currencies.excellenteconomy.prefixes");
        // A missing section yields a new empty list rather than null.
        if (section == null) return new ArrayList<>();
        return new ArrayList<>(section.getKeys(false));
    }

    @Override
    public double getMinPricePurchaseAmount() {
        return this.expansionConfig.getDouble("currencies.excellenteconomy.min-price-purchase");
    }

    @Override
    public boolean supportsCustomizableConfirmAmount() {
        return this.expansionConfig.getBoolean("currencies.excellenteconomy.supports-customizable-confirm-amount");
    }

    @Override
    public double getMinPriceSellAmount() {
        return this.expansionConfig.getDouble("currencies.excellenteconomy.min-price-auction");
    }

    @Override
    public double getMaxPriceSellAmount() {
        return this.expansionConfig.getDouble("currencies.excellenteconomy.max-price-auction");
    }

    @Override
    public double getMinPriceBidAmount() {
        return this.expansionConfig.getDouble("currencies.excellenteconomy.min-bid-amount");
    }

    @Override
    public boolean hasDecimalSupport() {
        return true;
    }

    @Override
    public void getBalance(APlayer aPlayer, String currency, Consumer<Double> balanceConsumer) {
        // The lookup falls back to another currency instead of failing, so the warning branch
        // below is reached only when the lookup returns null.
        ExcellentCurrency currencyObj = this.getCurrency(currency);
        if (currencyObj == null) {
            this.plugin.getLogger().warning("Currency '" + currency + "' not found!");
            balanceConsumer.accept(0D);
            return;
        }

        this.excellentEconomyAPI.getBalanceAsync(aPlayer.getUUID(), currencyObj).thenAccept(balance -> {
            // The consumer runs when the async future completes and gets the economy balance plus
            // every bank's balance, for example 100 plus banks of 20 and 5 gives 125.
            if (balanceConsumer != null) balanceConsumer.accept(balance + this.banks.stream().mapToDouble(bank -> bank.getBalance(aPlayer)).sum());
        });
    }

    @Override
    public void deposit(APlayer aPlayer, double amount, String currency, Consumer<Boolean> response) {
        // The wrapper hands the result to the caller in a scheduler async task, not on the thread
        // that completed the economy future, and drops it when no callback was given.
        Consumer<Boolean> asyncResponse = success -> {
            if (response == null) return;
            this.plugin.getPluginScheduler().runTaskAsync(task -> response.accept(success));
        };

        ExcellentCurrency currencyObj = this.getCurrency(currency);
        if (currencyObj == null) {
            this.plugin.getLogger().warning("Currency '" + currency + "' not found!");
            asyncResponse.accept(false);
            return;
        }
        this.excellentEconomyAPI.depositAsync(aPlayer.getUUID(), currencyObj, amount).thenAccept(result -> {
           // Only the success flag of the transaction result reaches the caller.
           asyncResponse.accept(result.success());
        });
    }

    @Override
    public void withdraw(APlayer aPlayer, double amount, String currency, Consumer<Boolean> response) {
        Consumer<Boolean> asyncResponse = success -> {
            if (response == null) return;
            this.plugin.getPluginScheduler().runTaskAsync(task -> response.accept(success));
        };

        // The first bank whose own balance covers the whole amount takes the entire withdrawal,
        // and amounts are never split across banks. For example, with 50 requested and banks
        // holding 30 and 60, the second bank pays.
        for (BankProvider bank : this.banks) {
            if (bank.getBalance(aPlayer) >= amount) {
                bank.withdraw(aPlayer, amount, asyncResponse);
                return;
            }
        }

        ExcellentCurrency currencyObj = this.getCurrency(currency);
        if (currencyObj == null) {
            this.plugin.getLogger().warning("Currency '" + currency + "' not found!");
            asyncResponse.accept(false);
            return;
        }
        // This is reached only when no bank can cover the amount alone.
        this.excellentEconomyAPI.withdrawAsync(aPlayer.getUUID(), currencyObj, amount).thenAccept(result -> {
           asyncResponse.accept(result.success());
        });
    }

    // Falls back to the first registered currency when the id is missing or unknown
    public ExcellentCurrency getCurrency(String currencyId) {
        ExcellentCurrency currency = currencyId == null ? null : this.excellentEconomyAPI.getCurrency(currencyId);
        // If the API has no currencies at all, a RuntimeException is thrown, so the method never
        // returns null.
        if (currency == null) currency = this.excellentEconomyAPI.getCurrencies().stream().findFirst().orElseThrow(RuntimeException::new);
        return currency;
    }
}
