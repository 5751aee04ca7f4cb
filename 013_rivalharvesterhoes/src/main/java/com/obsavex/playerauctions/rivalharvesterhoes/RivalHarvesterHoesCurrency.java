/*
 * Exposes the RivalHarvesterHoes plugin's economy as an auction currency, reading its name, prefix
 * and price limits from the expansion config under currencies.rivalharvesterhoes. onLoad must run
 * before the balance and transfer methods, since it fetches the plugin instance and creates the
 * bank list they use. Balances add the plugin's economy amount to the sum of every listed bank.
 * Withdrawals try a bank before falling back to the plugin's economy.
 */
package com.obsavex.playerauctions.rivalharvesterhoes;

import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.player.APlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import me.rivaldev.harvesterhoes.Main;

import org.bukkit.Bukkit;

public class RivalHarvesterHoesCurrency extends ACurrency {

    /**
     * Extra balance sources, summed into getBalance and tried in list order by withdraw.
     */
    private List<BankProvider> banks;
    private Main harvesterHoesPlugin;

    @Override
    public boolean isEnabled() {
        // Both the config switch and the plugin's presence are required, since onLoad takes the
        // plugin instance from the plugin manager by this same name.
        return this.expansionConfig.getBoolean("currencies.rivalharvesterhoes.enabled") && Bukkit.getServer().getPluginManager().getPlugin("RivalHarvesterHoes") != null;
    }

    @Override
    public String getName() {
        return "RivalHarvesterHoes Currency";
    }

    @Override
    public void onLoad() {
        this.harvesterHoesPlugin = (Main) Bukkit.getServer().getPluginManager().getPlugin("RivalHarvesterHoes");
        this.banks = new ArrayList<>();
        banks.removeIf(bankProvider -> !bankProvider.isEnabled());
    }

    @Override
    public String getCurrencyName() {
        return this.expansionConfig.getString("currencies.rivalharvesterhoes.name");
    }

    @Override
    public String getCurrencyPrefix(String internalCurrency) {
        return this.expansionConfig.getString("currencies.rivalharvesterhoes.prefix");
    }

    @Override
    public double getMinPricePurchaseAmount() {
        return this.expansionConfig.getDouble("currencies.rivalharvesterhoes.min-price-purchase");
    }

    @Override
    public double getMinPriceSellAmount() {
        return this.expansionConfig.getDouble("currencies.rivalharvesterhoes.min-price-auction");
    }

    @Override
    public double getMaxPriceSellAmount() {
        return this.expansionConfig.getDouble("currencies.rivalharvesterhoes.max-price-auction");
    }

    @Override
    public double getMinPriceBidAmount() {
        return this.expansionConfig.getDouble("currencies.rivalharvesterhoes.min-bid-amount");
    }

    @Override
    public boolean hasDecimalSupport() {
        return true;
    }

    @Override
    public void getBalance(APlayer aPlayer, String currency, Consumer<Double> balanceConsumer) {
        // The total is the economy amount plus each bank's balance: 100 in the economy and banks
        // holding 20 and 5 give 125. A null consumer skips the lookup entirely.
        if (balanceConsumer != null)
            balanceConsumer.accept(harvesterHoesPlugin.getEconomy().getEconomyAmount(aPlayer.getOfflinePlayer()) + banks.stream().mapToDouble(bank -> bank.getBalance(aPlayer)).sum());
    }

    @Override
    public void deposit(APlayer aPlayer, double amount, String currency, Consumer<Boolean> response) {
        // Hands the result to the caller on an async task.
        Consumer<Boolean> asyncResponse = success -> {
            if (response == null) return;
            // The callback runs in a scheduler task, so callers must not assume it has run when
            // deposit or withdraw returns.
            this.plugin.getPluginScheduler().runTaskAsync(task -> response.accept(success));
        };

        this.harvesterHoesPlugin.getEconomy().giveEconomyAmount(aPlayer.getOfflinePlayer(), amount);
        asyncResponse.accept(true);
    }

    @Override
    public void withdraw(APlayer aPlayer, double amount, String currency, Consumer<Boolean> response) {
        // Hands the result to the caller on an async task.
        Consumer<Boolean> asyncResponse = success -> {
            if (response == null) return;
            this.plugin.getPluginScheduler().runTaskAsync(task -> response.accept(success));
        };

        for (BankProvider bank : this.banks) {
            // Only a bank covering the whole amount is used, and a withdrawal is never split
            // across banks: a 50 withdrawal with banks at 30 and 40 skips both.
            if (bank.getBalance(aPlayer) >= amount) {
                bank.withdraw(aPlayer, amount, asyncResponse);
                return;
            }
        }

        // Reached when no bank covers the amount; true is reported once the removal call returns.
        this.harvesterHoesPlugin.getEconomy().removeEconomyAmount(aPlayer.getOfflinePlayer(), amount);
        asyncResponse.accept(true);
    }
}
