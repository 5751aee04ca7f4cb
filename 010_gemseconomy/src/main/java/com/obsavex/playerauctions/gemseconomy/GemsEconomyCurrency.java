/*
 * Connects the auction plugin's currency interface to the GemsEconomy plugin. Names, prefix and
 * price limits come from config keys under currencies.gemseconomy, while balances and transfers go
 * through the GemsEconomy account for the player's UUID. onLoad must run before getBalance,
 * deposit or withdraw, because it sets the economy, currency and bank fields they read. Results
 * reach callers through consumers run as async tasks on the plugin scheduler.
 */
package com.obsavex.playerauctions.gemseconomy;

import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.player.APlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import me.xanium.gemseconomy.GemsEconomy;
import me.xanium.gemseconomy.account.Account;
import me.xanium.gemseconomy.currency.Currency;

import org.bukkit.Bukkit;

public class GemsEconomyCurrency extends ACurrency {

    private GemsEconomy economy = null;
    private Currency currency = null;
    private List<BankProvider> banks;

    @Override
    public boolean isEnabled() {
        return this.expansionConfig.getBoolean("currencies.gemseconomy.enabled")
                && Bukkit.getServer().getPluginManager().getPlugin("GemsEconomy") != null;
    }

    @Override
    public String getName() {
        return "GemsEconomy Currency";
    }

    @Override
    public void onLoad() {
        this.economy = (GemsEconomy) Bukkit.getPluginManager().getPlugin("GemsEconomy");
        this.currency = this.economy.getCurrencyManager()
                .getCurrency(this.expansionConfig.getString("currencies.gemseconomy.currency"));
        // If the configured currency name does not resolve, the default GemsEconomy currency is
        // used instead.
        if (this.currency == null) {
            this.currency = this.economy.getCurrencyManager().getDefaultCurrency();
        }
        this.banks = new ArrayList<>();
        // Drops providers whose isEnabled is false, so balance sums and withdrawals only consult
        // enabled banks.
        this.banks.removeIf(bankProvider -> !bankProvider.isEnabled());
    }

    @Override
    public String getCurrencyName() {
        return this.expansionConfig.getString("currencies.gemseconomy.name");
    }

    /**
     * The argument is not read; every internal currency gets the same configured prefix.
     */
    @Override
    public String getCurrencyPrefix(String internalCurrency) {
        return this.expansionConfig.getString("currencies.gemseconomy.prefix");
    }

    @Override
    public double getMinPricePurchaseAmount() {
        return this.expansionConfig.getDouble("currencies.gemseconomy.min-price-purchase");
    }

    @Override
    public double getMinPriceSellAmount() {
        return this.expansionConfig.getDouble("currencies.gemseconomy.min-price-auction");
    }

    @Override
    public double getMaxPriceSellAmount() {
        return this.expansionConfig.getDouble("currencies.gemseconomy.max-price-auction");
    }

    @Override
    public double getMinPriceBidAmount() {
        return this.expansionConfig.getDouble("currencies.gemseconomy.min-bid-amount");
    }

    @Override
    public boolean hasDecimalSupport() {
        return true;
    }

    /**
     * The currency argument is not read; the currency chosen in onLoad is always used.
     */
    @Override
    public void getBalance(APlayer aPlayer, String currency, Consumer<Double> balanceConsumer) {
        Account account = this.economy.getAccountManager().getAccount(aPlayer.getUUID());
        // The account is looked up on the calling thread, but the total is computed on the async
        // task. For example, an account balance of 50 plus banks holding 20 and 30 gives 100.
        this.plugin.getPluginScheduler().runTaskAsync(task -> {
            balanceConsumer.accept(account.getBalance(this.currency) + this.banks.stream()
                    .mapToDouble(bank -> bank.getBalance(aPlayer)).sum());
        });
    }

    @Override
    public void deposit(APlayer aPlayer, double amount, String currency, Consumer<Boolean> response) {
        Account account = this.economy.getAccountManager().getAccount(aPlayer.getUUID());
        // The deposit itself runs synchronously and only its result is reported asynchronously; a
        // null response skips reporting.
        boolean success = account.deposit(this.currency, amount);
        if (response != null) this.plugin.getPluginScheduler().runTaskAsync(task -> response.accept(success));
    }

    @Override
    public void withdraw(APlayer aPlayer, double amount, String currency, Consumer<Boolean> response) {
        // Delivers the result to the caller on an async task
        Consumer<Boolean> asyncResponse = success -> {
            if (response == null) return;
            this.plugin.getPluginScheduler().runTaskAsync(task -> response.accept(success));
        };
        // The whole amount comes from the first bank that can cover it and is never split across
        // banks. With banks holding 10 and 40, a withdrawal of 30 goes to the second bank. If no
        // bank can cover it, the GemsEconomy account is charged.
        for (BankProvider bank : this.banks) {
            if (bank.getBalance(aPlayer) >= amount) {
                bank.withdraw(aPlayer, amount, asyncResponse);
                return;
            }
        }
        Account account = this.economy.getAccountManager().getAccount(aPlayer.getUUID());
        asyncResponse.accept(account.withdraw(this.currency, amount));
    }
}
