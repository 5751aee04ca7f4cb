/*
 * Connects an auction currency to the BeastTokens token economy, reading its name, prefix and
 * price limits from the expansion config under currencies.beasttoken. onLoad must run first, since
 * it fetches the tokens manager and sets up the bank list used by getBalance and withdraw. A
 * balance is the player's tokens plus every bank's balance. Deposits go straight to tokens, and
 * withdrawals come from the first bank that holds the whole amount, else from tokens.
 */
package com.obsavex.playerauctions.beasttoken;

import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.player.APlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import me.mraxetv.beasttokens.BeastTokensAPI;
import me.mraxetv.beasttokens.api.handlers.TokensManager;

import org.bukkit.Bukkit;

public class BeastTokenCurrency extends ACurrency {

	private TokensManager tokensManager;
	private List<BankProvider> banks;

	@Override
	public boolean isEnabled() {
		// Enabled only when the config flag is true and a plugin named "BeastToken" is loaded.
		return expansionConfig.getBoolean("currencies.beasttoken.enabled") && Bukkit.getServer().getPluginManager().getPlugin("BeastToken") != null;
	}

	@Override
	public String getName() {
		return "BeastToken Currency";
	}

	@Override
	public void onLoad() {
		tokensManager = BeastTokensAPI.getTokensManager();
		this.banks = new ArrayList<>();
		// Keeps only banks that report enabled, so getBalance and withdraw never consult a
		// disabled bank.
		this.banks.removeIf(bankProvider -> !bankProvider.isEnabled());
	}

	@Override
	public String getCurrencyName() {
		return expansionConfig.getString("currencies.beasttoken.name");
	}

	@Override
	public String getCurrencyPrefix(String internalCurrency) {
		// The internalCurrency argument is ignored, so every currency gets the same configured
		// prefix.
		return expansionConfig.getString("currencies.beasttoken.prefix");
	}

	@Override
	public double getMinPricePurchaseAmount() {
		return expansionConfig.getDouble("currencies.beasttoken.min-price-purchase");
	}

	@Override
	public double getMinPriceSellAmount() {
		return expansionConfig.getDouble("currencies.beasttoken.min-price-auction");
	}

	@Override
	public double getMaxPriceSellAmount() {
		return expansionConfig.getDouble("currencies.beasttoken.max-price-auction");
	}

	@Override
	public double getMinPriceBidAmount() {
		return expansionConfig.getDouble("currencies.beasttoken.min-bid-amount");
	}

	@Override
	public boolean hasDecimalSupport() {
		return true;
	}

	@Override
	public void getBalance(APlayer aPlayer, String currency, Consumer<Double> balanceConsumer) {
		// With no consumer to receive the sum, no lookup is made.
		if (balanceConsumer == null) return;
		// Example: 50 tokens plus banks holding 20 and 5 gives 75.0.
		balanceConsumer.accept(this.tokensManager.getTokens(aPlayer.getOfflinePlayer()) + this.banks.stream().mapToDouble(bank -> bank.getBalance(aPlayer)).sum());
	}

	@Override
	public void deposit(APlayer aPlayer, double amount, String currency, Consumer<Boolean> response) {
		// Delivers the result to the caller on an async task
		Consumer<Boolean> asyncResponse = (success) -> {
			if (response == null) return;
			this.plugin.getPluginScheduler().runTaskAsync((task) -> response.accept(success));
		};
		this.tokensManager.addTokens(aPlayer.getOfflinePlayer(), amount);
		// Success is reported without checking what addTokens did.
		asyncResponse.accept(true);
	}

	@Override
	public void withdraw(APlayer aPlayer, double amount, String currency, Consumer<Boolean> response) {
		// Delivers the result to the caller on an async task
		Consumer<Boolean> asyncResponse = (success) -> {
			if (response == null) return;
			this.plugin.getPluginScheduler().runTaskAsync((task) -> response.accept(success));
		};
		for (BankProvider bank : banks) {
			// The bank must cover the whole amount: with banks holding 30 and 80 and an amount of
			// 50, the second is used, and amounts are never split across banks.
			if (bank.getBalance(aPlayer) >= amount) {
				// The bank reports its own result, and the return stops tokens also being taken.
				bank.withdraw(aPlayer, amount, asyncResponse);
				return;
			}
		}
		// Reached when no bank covers the amount, and success is reported unconditionally.
		this.tokensManager.removeTokens(aPlayer.getOfflinePlayer(), amount);
		asyncResponse.accept(true);
	}
}
