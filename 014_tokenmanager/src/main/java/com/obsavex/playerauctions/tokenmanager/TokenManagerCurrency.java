/*
 * Connects the auction plugin's currency interface to the TokenManager plugin's token balances,
 * with settings read from the currencies.tokenmanager config section. onLoad must run before any
 * balance call, because it fetches the plugin instance and decides whether players are keyed by
 * UUID or by name. getBalance reads tokens through a data-manager callback, while deposit and
 * withdraw change tokens directly. deposit and withdraw report the outcome through a callback run
 * as an async scheduler task.
 */
package com.obsavex.playerauctions.tokenmanager;

import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.player.APlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import me.realized.tokenmanager.TokenManagerPlugin;
import me.realized.tokenmanager.util.profile.ProfileUtil;

import org.bukkit.Bukkit;

public class TokenManagerCurrency extends ACurrency {
    private TokenManagerPlugin tokenManager;

    /**
     * Chooses the key for every TokenManager call: the UUID string when true, the player name when
     * false.
     */
    private boolean useUUID;
    /**
     * Extra balance sources that getBalance adds to the token count and that withdraw tries before
     * tokens.
     */
    private List<BankProvider> banks;

    @Override
    public boolean isEnabled() {
        return this.expansionConfig.getBoolean("currencies.tokenmanager.enabled")
                && Bukkit.getServer().getPluginManager().getPlugin("TokenManager") != null;
    }

    @Override
    public String getName() {
        return "TokenManager Currency";
    }

    @Override
    public void onLoad() {
        this.tokenManager = (TokenManagerPlugin) Bukkit.getServer().getPluginManager().getPlugin("TokenManager");
        // Besides "auto", only the exact value "true" selects UUID keys; any other value means
        // name keys.
        String onlineMode = this.tokenManager.getConfiguration().getOnlineMode();
        // TokenManager keys its data by UUID in online mode and by player name otherwise
        this.useUUID = onlineMode.equals("auto") ? ProfileUtil.isOnlineMode() : onlineMode.equals("true");

        this.banks = new ArrayList<>();

        // Only providers that report themselves enabled stay in the list, so getBalance and
        // withdraw consult only those.
        this.banks.removeIf(bankProvider -> !bankProvider.isEnabled());
    }

    @Override
    public String getCurrencyName() {
        return this.expansionConfig.getString("currencies.tokenmanager.name");
    }

    @Override
    public String getCurrencyPrefix(String internalCurrency) {
        return this.expansionConfig.getString("currencies.tokenmanager.prefix");
    }

    @Override
    public double getMinPricePurchaseAmount() {
        return this.expansionConfig.getDouble("currencies.tokenmanager.min-price-purchase");
    }

    @Override
    public double getMinPriceSellAmount() {
        return this.expansionConfig.getDouble("currencies.tokenmanager.min-price-auction");
    }

    @Override
    public double getMaxPriceSellAmount() {
        return this.expansionConfig.getDouble("currencies.tokenmanager.max-price-auction");
    }

    @Override
    public double getMinPriceBidAmount() {
        return this.expansionConfig.getDouble("currencies.tokenmanager.min-bid-amount");
    }

    @Override
    public boolean hasDecimalSupport() {
        // Amounts are cast to long in deposit and withdraw, so fractions are dropped: 12.9 moves
        // 12 tokens.
        return false;
    }

    @Override
    public void getBalance(APlayer aPlayer, String currency, Consumer<Double> balanceConsumer) {
        String player = this.useUUID ? aPlayer.getUUID().toString() : aPlayer.getName();
        // A null consumer ends the call before any lookup runs.
        if (balanceConsumer == null) return;
        // Without a key there is no record to read, so the balance is 0.
        if (player == null) {
            balanceConsumer.accept(0D);
            return;
        }

        // Reported balance is the TokenManager tokens (0 when no record exists) plus every
        // bank's balance; a lookup error reports 0.
        this.tokenManager.getDataManager().get(player, balance -> balanceConsumer.accept(balance.orElse(0L) + banks.stream().mapToDouble(bank -> bank.getBalance(aPlayer)).sum()), error -> balanceConsumer.accept(0D));
    }

    @Override
    public void deposit(APlayer aPlayer, double amount, String currency, Consumer<Boolean> response) {
        // Routes every result to an async task; with a null response the outcome is dropped.
        Consumer<Boolean> asyncResponse = success -> {
            if (response == null) return;
            plugin.getPluginScheduler().runTaskAsync(task -> response.accept(success));
        };
        String player = this.useUUID ? aPlayer.getUUID().toString() : aPlayer.getName();
        if (player == null) {
            asyncResponse.accept(false);
            return;
        }
        // The cast truncates, so a deposit of 5.7 adds 5 tokens.
        this.tokenManager.addTokens(player, (long) amount, true);
        asyncResponse.accept(true);
    }

    @Override
    public void withdraw(APlayer aPlayer, double amount, String currency, Consumer<Boolean> response) {
        Consumer<Boolean> asyncResponse = success -> {
            if (response == null) return;
            plugin.getPluginScheduler().runTaskAsync(task -> response.accept(success));
        };
        String player = this.useUUID ? aPlayer.getUUID().toString() : aPlayer.getName();
        if (player == null) {
            asyncResponse.accept(false);
            return;
        }

        // The first bank whose own balance covers the whole amount pays all of it and reports
        // through asyncResponse. Amounts are never split across banks: with balances of 30 and 80,
        // a withdrawal of 50 comes entirely from the second bank.
        for (BankProvider bank : this.banks) {
            if (bank.getBalance(aPlayer) >= amount) {
                bank.withdraw(aPlayer, amount, asyncResponse);
                return;
            }
        }

        // Reached only when no bank covers the amount; success is reported as soon as removeTokens
        // returns.
        this.tokenManager.removeTokens(player, (long) amount, true);
        asyncResponse.accept(true);
    }

}
