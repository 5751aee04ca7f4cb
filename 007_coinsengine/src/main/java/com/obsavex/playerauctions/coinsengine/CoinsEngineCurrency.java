/*
 * Connects the auction plugin's currency interface to CoinsEngine balances, with limits, display
 * name and prefixes read from the expansion config under currencies.coinsengine. getBalance reads
 * CoinsEngine data at once and adds the balances of every bank provider. deposit and withdraw load
 * the user asynchronously, change and save the balance, then report success on an async scheduler
 * task. Currency ids pass through getCurrency, so an unknown id still maps to a real CoinsEngine
 * currency.
 */
package com.obsavex.playerauctions.coinsengine;

import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.player.APlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;

import su.nightexpress.coinsengine.api.CoinsEngineAPI;
import su.nightexpress.coinsengine.api.currency.Currency;
import su.nightexpress.coinsengine.data.impl.CoinsUser;

public class CoinsEngineCurrency extends ACurrency {

    /**
     * Used by getBalance and withdraw; it is set only in onLoad, so onLoad must run before either,
     * or the loop meets null.
     */
    private List<BankProvider> banks;

    @Override
    public boolean isEnabled() {
        // Both the config flag and a loaded CoinsEngine plugin are needed; a missing flag reads as
        // false.
        return this.expansionConfig.getBoolean("currencies.coinsengine.enabled") && Bukkit.getServer()
                .getPluginManager().getPlugin("CoinsEngine") != null;
    }

    @Override
    public String getName() {
        return "CoinsEngine Currency";
    }

    @Override
    public void onLoad() {
        this.banks = new ArrayList<>();
        // Leaves only providers that report themselves enabled, so later loops see no disabled
        // bank.
        this.banks.removeIf(bankProvider -> !bankProvider.isEnabled());
    }

    @Override
    public String getCurrencyName() {
        return this.expansionConfig.getString("currencies.coinsengine.name");
    }

    @Override
    public String getCurrencyPrefix(String internalCurrency) {
        // A null or empty id returns "" before building a config key.
        if (internalCurrency == null || internalCurrency.isEmpty()) return "";
        return this.expansionConfig.getString("currencies.coinsengine.prefixes." + internalCurrency, "");
    }

    @Override
    public List<String> getInternalCurrencies() {
        ConfigurationSection section = this.expansionConfig.getConfigurationSection("currencies.coinsengine.prefixes");
        if (section == null) return new ArrayList<>();
        // Only the top-level keys under prefixes count, so each configured prefix entry defines
        // one internal currency; with no section the list is empty.
        return new ArrayList<>(section.getKeys(false));
    }

    @Override
    public double getMinPricePurchaseAmount() {
        // Bukkit's getDouble gives 0 for a missing key, which leaves this limit at zero.
        return this.expansionConfig.getDouble("currencies.coinsengine.min-price-purchase");
    }

    @Override
    public double getMinPriceSellAmount() {
        return this.expansionConfig.getDouble("currencies.coinsengine.min-price-auction");
    }

    @Override
    public double getMaxPriceSellAmount() {
        return this.expansionConfig.getDouble("currencies.coinsengine.max-price-auction");
    }

    @Override
    public double getMinPriceBidAmount() {
        return this.expansionConfig.getDouble("currencies.coinsengine.min-bid-amount");
    }

    @Override
    public boolean hasDecimalSupport() {
        return true;
    }

    @Override
    public void getBalance(final APlayer aPlayer, final String currency, final Consumer<Double> balanceConsumer) {
        // A null user counts as 0 of CoinsEngine money, yet bank balances are still added: a user
        // holding 50 with banks at 20 and 5 yields 75.
        final CoinsUser coinsUser = CoinsEngineAPI.getUserData(aPlayer.getUUID());
        // With no consumer nothing is computed at all.
        if (balanceConsumer != null)
            balanceConsumer.accept((coinsUser == null ? 0D : coinsUser.getBalance(this.getCurrency(currency))) + this.banks
                    .stream().mapToDouble(bank -> bank.getBalance(aPlayer)).sum());
    }

    @Override
    public void deposit(final APlayer aPlayer, final double amount, final String type, final Consumer<Boolean> response) {
        // delivers the result on an async scheduler task
        final Consumer<Boolean> asyncResponse = success -> {
            if (response == null) return;
            this.plugin.getPluginScheduler().runTaskAsync(task -> response.accept(success));
        };
        CoinsEngineAPI.getUserDataAsync(aPlayer.getUUID()).thenAccept(user -> {
            // With no user data nothing is paid, and the caller hears so.
            if (user == null) {
                asyncResponse.accept(false);
                return;
            }
            user.addBalance(this.getCurrency(type), amount);
            // The save is only requested; true is reported without waiting for it to finish.
            CoinsEngineAPI.getUserManager().saveAsync(user);
            asyncResponse.accept(true);
        });
    }

    @Override
    public void withdraw(final APlayer aPlayer, final double amount, final String type, final Consumer<Boolean> response) {
        final Consumer<Boolean> asyncResponse = success -> {
            if (response == null) return;
            this.plugin.getPluginScheduler().runTaskAsync(task -> response.accept(success));
        };
        // The first bank that can cover the whole amount pays all of it, with no splitting: for
        // 100 and banks at 40 and 120, the second pays. If none can, CoinsEngine is charged.
        for (final BankProvider bank : this.banks) {
            if (bank.getBalance(aPlayer) < amount) continue;
            bank.withdraw(aPlayer, amount, asyncResponse);
            return;
        }
        CoinsEngineAPI.getUserDataAsync(aPlayer.getUUID()).thenAccept(user -> {
            // With no user data nothing is paid, and the caller hears so.
            if (user == null) {
                asyncResponse.accept(false);
                return;
            }
            user.removeBalance(this.getCurrency(type), amount);
            CoinsEngineAPI.getUserManager().saveAsync(user);
            asyncResponse.accept(true);
        });
    }

    public Currency getCurrency(final String currencyId) {
        // If no currencies are registered at all, the fallback throws a RuntimeException, which
        // reaches the caller of getBalance directly or ends the async deposit or withdraw
        // callback.
        Currency currency = CoinsEngineAPI.getCurrency(currencyId);
        if (currency == null) {
            // fall back to the first registered currency
            currency = CoinsEngineAPI.getCurrencyManager().getCurrencies()
                    .stream().findFirst().orElseThrow(RuntimeException::new);
        }
        return currency;
    }
}
