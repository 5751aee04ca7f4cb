/*
 * Bridges a Vault economy into the auction currency system. Labels and price limits come from the
 * expansion config. Balance reads, deposits and withdrawals go to the Vault economy from the
 * registry, keyed by player name or by offline player according to the use-name setting. onLoad
 * sets useName and the bank list, so it has to run before any balance call. If no economy is
 * found, onLoad unloads the currency instead. Enabled bank providers add to the reported balance
 * and are tried first when withdrawing. Economy calls are routed through handleThread with async
 * false, so they run on the main thread.
 */
package com.obsavex.playerauctions.vault;

import com.obsavex.playerauctions.api.expansion.ACurrency;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.vault.bank.BankPlusBank;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;

public class VaultCurrency extends ACurrency {

	private boolean useName;
	private List<BankProvider> banks;

	@Override
	public boolean isEnabled() {
		return expansionConfig.getBoolean("currencies.vault.enabled");
	}

	@Override
	public String getName() {
		return "Vault Currency";
	}

	@Override
	public void onLoad() {
		if (this.registry.getVaultExpansionEconomy() == null) {
			this.unload();
			this.plugin.getLogger().info("Unloading " + this.getName() + " as it cannot find an economy plugin!");
			return;
		}
		this.useName = expansionConfig.getBoolean("currencies.vault.use-name");
		this.banks = new ArrayList<>();
		this.banks.add(new BankPlusBank(this));
		// Providers that report themselves disabled are dropped here, so later code treats every
		// remaining bank as usable; with BankPlus off the list ends up empty.
		this.banks.removeIf(bankProvider -> !bankProvider.isEnabled());
	}

	@Override
	public String getCurrencyName() {
		return expansionConfig.getString("currencies.vault.name");
	}

	@Override
	public String getCurrencyPrefix(String internalCurrency) {
		return expansionConfig.getString("currencies.vault.prefix");
	}

	@Override
	public double getMinPricePurchaseAmount() {
		return expansionConfig.getDouble("currencies.vault.min-price-purchase");
	}

	@Override
	public double getMinPriceSellAmount() {
		return expansionConfig.getDouble("currencies.vault.min-price-auction");
	}

	@Override
	public double getMaxPriceSellAmount() {
		return expansionConfig.getDouble("currencies.vault.max-price-auction");
	}

	@Override
	public double getMinPriceBidAmount() {
		return expansionConfig.getDouble("currencies.vault.min-bid-amount");
	}

	@Override
	public boolean hasDecimalSupport() {
		return true;
	}

	@Override
	public void getBalance(APlayer aPlayer, String currency, Consumer<Double> balanceConsumer) {
		this.handleThread(() -> {
			String name = aPlayer.getName();
			// A player without a name has no account to read, so the balance is 0.
			if (name == null) {
				if (balanceConsumer != null) balanceConsumer.accept(0D);
				return;
			}
			net.milkbowl.vault.economy.Economy economy = this.registry.getVaultExpansionEconomy();
			// The use-name setting picks the name-based Vault lookup; otherwise the offline player
			// is used.
			double amount = useName ? economy.getBalance(name) : economy.getBalance(aPlayer.getOfflinePlayer());
			this.debug("Get balance for: " + name + ", result: " + amount + ", provider: " + economy.getName());
			// The reported balance is the wallet plus every bank, so a wallet of 100 and a bank of
			// 40 gives 140.
			if (balanceConsumer != null)
				balanceConsumer.accept(amount + (banks.isEmpty() ? 0 : banks.stream().mapToDouble(bank -> bank.getBalance(aPlayer)).sum()));
		}, false);
	}

	@Override
	public void deposit(APlayer aPlayer, double amount, String currency, Consumer<Boolean> response) { // This is ran on the main thread
		// The economy call runs on the main thread, but the caller's callback is handed to an
		// async task; a null response means the result is simply dropped.
		Consumer<Boolean> asyncResponse = success -> {
			if (response == null) return;
			this.plugin.getPluginScheduler().runTaskAsync(task -> response.accept(success));
		};
		this.handleThread(() -> {
			String name = aPlayer.getName();
			if (name == null) {
				asyncResponse.accept(false);
				return;
			}
			net.milkbowl.vault.economy.Economy economy = this.registry.getVaultExpansionEconomy();
			asyncResponse.accept(this.debug(useName ? economy.depositPlayer(name, amount) : economy.depositPlayer(aPlayer.getOfflinePlayer(), amount)));
		}, false);
	}

	@Override
	public void withdraw(APlayer aPlayer, double amount, String currency, Consumer<Boolean> response) { // This is ran on the main thread
		Consumer<Boolean> asyncResponse = success -> {
			if (response == null) return;
			this.plugin.getPluginScheduler().runTaskAsync(task -> response.accept(success));
		};
		this.handleThread(() -> {
			String name = aPlayer.getName();
			if (name == null) {
				asyncResponse.accept(false);
				return;
			}
			// A single bank must hold the whole amount to pay it, and funds are never split across
			// sources. With 60 in the bank, a withdrawal of 50 comes from the bank; with 30 in the
			// bank, the full 50 is charged to the wallet.
			if (!this.banks.isEmpty())
				for (BankProvider bank : banks)
					if (bank.getBalance(aPlayer) >= amount) {
						bank.withdraw(aPlayer, amount, asyncResponse);
						return;
					}
			net.milkbowl.vault.economy.Economy economy = this.registry.getVaultExpansionEconomy();
			asyncResponse.accept(this.debug(useName ? economy.withdrawPlayer(name, amount) : economy.withdrawPlayer(aPlayer.getOfflinePlayer(), amount)));
		}, false);
	}

	/**
	 * Turns a Vault response into a boolean and logs any non-blank error message on failure,
	 * regardless of the debug setting.
	 */
	private boolean debug(net.milkbowl.vault.economy.EconomyResponse response) {
		if (response.transactionSuccess()) return true;
		String msg = response.errorMessage;
		if (msg != null && !msg.trim().isEmpty())
			this.plugin.getLogger().info("[Vault Currency] " + msg);
		return false;
	}

	private void debug(String s) {
		// Debug lines are printed unless settings.debug is NONE (any case); a missing key defaults
		// to DEBUG, so logging stays on.
		if (this.config.getString("settings.debug", "DEBUG").equalsIgnoreCase("NONE")) return;
		this.plugin.getLogger().info("[Vault Currency Debug] " + s);
	}

	// Runs the task directly when already on the requested thread, otherwise schedules it there
	private void handleThread(Runnable runnable, boolean async) {
		boolean isPrimary = Bukkit.isPrimaryThread();
		// Runs inline when the current thread already matches the request: the main thread with
		// async false, or another thread with async true.
		if (isPrimary && !async || !isPrimary && async) {
			runnable.run();
			return;
		}
		if (async) {
			this.plugin.getPluginScheduler().runTaskAsync(s -> runnable.run());
			return;
		}
		// The only remaining case is a main-thread task requested from another thread, so it is
		// scheduled on the main thread.
		this.plugin.getPluginScheduler().runTask(runnable);
	}
}
