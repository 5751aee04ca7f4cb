/*
 * Connects the auction plugin's currency abstraction to the RivalCredits plugin: keys under
 * currencies.rivalcredits supply the name, prefix and price limits, while CreditAPI holds the
 * credits. A balance is the player's credits plus the balances of the bank providers in banks.
 * Withdraw takes from the first bank that covers the whole amount, otherwise from credits. Deposit
 * and withdraw report through the response consumer on an async task. onLoad must run before
 * getBalance or withdraw, because it creates the bank list.
 */
package com.obsavex.playerauctions.rivalcredits;

import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.player.APlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import me.rivaldev.credits.CreditAPI;

import org.bukkit.Bukkit;

public class RivalCreditsCurrency extends ACurrency {

    /**
     * Bank providers consulted in list order by getBalance and withdraw; null until onLoad runs.
     */
    private List<BankProvider> banks;

    @Override
    public boolean isEnabled() {
        // Both must hold: the config flag is true and a plugin registered exactly as RivalCredits
        // is loaded.
        return this.expansionConfig.getBoolean("currencies.rivalcredits.enabled") && Bukkit.getServer().getPluginManager().getPlugin("RivalCredits") != null;
    }

    @Override
    public String getName() {
        return "RivalCredits Currency";
    }

    @Override
    public void onLoad() {
        this.banks = new ArrayList<>();
        // keep only enabled bank providers
        this.banks.removeIf(bankProvider -> !bankProvider.isEnabled());
    }

    @Override
    public String getCurrencyName() {
        return this.expansionConfig.getString("currencies.rivalcredits.name");
    }

    @Override
    public String getCurrencyPrefix(String internalCurrency) {
        return this.expansionConfig.getString("currencies.rivalcredits.prefix");
    }

    @Override
    public double getMinPricePurchaseAmount() {
        return this.expansionConfig.getDouble("currencies.rivalcredits.min-price-purchase");
    }

    @Override
    public double getMinPriceSellAmount() {
        return this.expansionConfig.getDouble("currencies.rivalcredits.min-price-auction");
    }

    @Override
    public double getMaxPriceSellAmount() {
        return this.expansionConfig.getDouble("currencies.rivalcredits.max-price-auction");
    }

    @Override
    public double getMinPriceBidAmount() {
        return this.expansionConfig.getDouble("currencies.rivalcredits.min-bid-amount");
    }

    @Override
    public boolean hasDecimalSupport() {
        return true;
    }

    @Override
    public void getBalance(APlayer aPlayer, String currency, Consumer<Double> balanceConsumer) {
        // With no consumer the balance has nowhere to go, so nothing is computed.
        if (balanceConsumer == null) return;
        // Example: 40 credits plus banks holding 10 and 5 gives 55.0.
        balanceConsumer.accept(CreditAPI.getInstance().getCredits(aPlayer.getOfflinePlayer()) + this.banks.stream().mapToDouble(bank -> bank.getBalance(aPlayer)).sum());
    }

    @Override
    public void deposit(APlayer aPlayer, double amount, String currency, Consumer<Boolean> response) {
        // Delivers the result on an async task and skips it when response is null.
        Consumer<Boolean> asyncResponse = success -> {
            if (response == null) return;
            this.plugin.getPluginScheduler().runTaskAsync(task -> {
                response.accept(success);
            });
        };
        CreditAPI.getInstance().addCredits(aPlayer.getOfflinePlayer(), amount);
        // Reports true once addCredits returns.
        asyncResponse.accept(true);
    }

    @Override
    public void withdraw(APlayer aPlayer, double amount, String currency, Consumer<Boolean> response) {
        Consumer<Boolean> asyncResponse = success -> {
            if (response == null) return;
            this.plugin.getPluginScheduler().runTaskAsync(task -> {
                response.accept(success);
            });
        };
        // A bank is used only if its own balance covers the amount; with banks at 30 and 50 and an
        // amount of 60, neither qualifies, so credits are charged instead.
        for (BankProvider bank : this.banks) {
            if (bank.getBalance(aPlayer) >= amount) {
                // The bank reports through asyncResponse, so returning here avoids a second
                // report.
                bank.withdraw(aPlayer, amount, asyncResponse);
                return;
            }
        }
        // Reached only when no bank covers the amount; reports true once removeCredits returns.
        CreditAPI.getInstance().removeCredits(aPlayer.getOfflinePlayer(), amount);
        asyncResponse.accept(true);

    }
}
