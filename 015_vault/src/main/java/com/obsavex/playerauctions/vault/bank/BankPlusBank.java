/*
 * Exposes one BankPlus bank as a bank provider for the Vault currency, reading and removing
 * balances for the player's offline player through MultiEconomyManager. The constructor resolves
 * which bank to use, and isEnabled decides whether the provider is kept.
 */
package com.obsavex.playerauctions.vault.bank;

import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.player.APlayer;

import java.math.BigDecimal;
import java.util.function.Consumer;

import me.pulsi_.bankplus.account.economy.MultiEconomyManager;
import me.pulsi_.bankplus.guis.BanksManager;

import org.bukkit.Bukkit;

public class BankPlusBank extends ACurrency.BankProvider {

	private final ACurrency mainCurrency;
	private String bank;

	public BankPlusBank(ACurrency mainCurrency) {
		this.mainCurrency = mainCurrency;
		String bank = mainCurrency.expansionConfig.getString("currencies.vault.banks.bankplus.bank");
		try {
			// The configured name is matched ignoring case, falling back to the first bank; any
			// throwable (an empty bank list makes get(0) throw) leaves bank null, which disables
			// the provider.
			this.bank = BanksManager.getBankNames().stream().filter(bankName -> bankName.equalsIgnoreCase(bank)).findFirst().orElse(BanksManager.getBankNames().get(0));
		} catch (Throwable ignored) {
			this.bank = null;
		}
	}

	@Override
	public boolean isEnabled() {
		// All three conditions must hold: the config flag, the BankPlus plugin being present, and
		// a resolved bank.
		return mainCurrency.expansionConfig.getBoolean("currencies.vault.banks.bankplus.enabled") && Bukkit.getPluginManager().getPlugin("BankPlus") != null && this.bank != null;
	}

	@Override
	public double getBalance(APlayer aPlayer) {
		return MultiEconomyManager.getBankBalance(aPlayer.getOfflinePlayer(), this.bank).doubleValue();
	}

	@Override
	public void withdraw(APlayer aPlayer, double amount, Consumer<Boolean> consumer) {
		MultiEconomyManager.removeBankBalance(aPlayer.getOfflinePlayer(), BigDecimal.valueOf(amount), this.bank);
		// The consumer is always told true after the removal call, so it must not be null.
		consumer.accept(true);
	}
}
