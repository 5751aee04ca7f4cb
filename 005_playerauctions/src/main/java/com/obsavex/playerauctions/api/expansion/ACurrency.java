package com.obsavex.playerauctions.api.expansion;

import com.obsavex.playerauctions.api.player.APlayer;

import java.util.function.Consumer;

/**
 * This is the currency expansion class to extend.<br>
 * This expansion allows you to make a custom currency that is able to be used on the auctions.<br>
 */
public abstract class ACurrency extends Expansion {

    /**
     * Return the name of the currency.<br>
     *
     * @return the name of the currency.<br>
     */
    public abstract String getCurrencyName();

    /**
     * Return the prefix of the currency.<br>
     * The price should be replaced with '%price%'.<br>
     * <br>
     * e.g. '£%price%'.<br>
     * e.g. '%price% USD'.<br>
     *
     * @return the prefix of the currency.<br>
     */
    public abstract String getCurrencyPrefix();

    /**
     * Return the minimum price the auction can be.<br>
     * @return the minimum lowest price the auction can be.<br>
     */
    public abstract double getMinPriceAmount();

    /**
     * Return true if decimals are supported in the auction amount.<br>
     *
     * @return true if decimals are supported.<br>
     */
    public abstract boolean hasDecimalSupport();

    /**
     * Return the prefix of the currency with the '%price%' placeholder replaced by the amount.<br>
     *
     * @param amount the amount.<br>
     * @return the prefix of the currency.<br>
     */
    public String getCurrencyPrefix(String amount) {
        // Every "%price%" is replaced, so '%price% USD' with amount "5" gives '5 USD'. A prefix
        // with no placeholder comes back unchanged and the amount is dropped.
        return getCurrencyPrefix().replace("%price%", amount);
    }

    /**
     * Checks if the player has an amount.<br>
     *
     * @param aPlayer the {@link APlayer} of the player to get the balance of.<br>
     * @param amount the amount the balance should have.<br>
     * @param hasAmount the callback to get the result.<br>
     */
    public void hasBalance(APlayer aPlayer, double amount, Consumer<Boolean> hasAmount) {
        // The answer comes only through the balance callback, so hasAmount runs whenever
        // getBalance calls back, which may be later or on another thread. The check is inclusive,
        // so a balance of exactly amount passes.
        getBalance(aPlayer, balance -> hasAmount.accept(balance >= amount));
    }

    /**
     * Get the balance of a player.<br>
     *
     * @param aPlayer the {@link APlayer} of the player to get the balance of.<br>
     * @param balance the callback to get the balance.<br>
     */
    public abstract void getBalance(APlayer aPlayer, Consumer<Double> balance);

    /**
     * Deposit an amount to the player's balance.<br>
     *
     * @param aPlayer the {@link APlayer} of the player to deposit the amount to.<br>
     * @param amount the amount to deposit to the player's balance.<br>
     */
    public abstract void deposit(APlayer aPlayer, double amount);

    /**
     * Withdraw an amount from the player's balance.<br>
     *
     * @param aPlayer the {@link APlayer} of the player to withdraw the amount from.<br>
     * @param amount the amount to withdraw from the player's balance.<br>
     */
    public abstract void withdraw(APlayer aPlayer, double amount);

}
