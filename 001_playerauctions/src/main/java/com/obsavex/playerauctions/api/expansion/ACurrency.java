package com.obsavex.playerauctions.api.expansion;

import com.obsavex.playerauctions.api.player.APlayer;

import java.util.function.Consumer;

/**
 * A currency expansion. Balance lookups answer through a callback, while deposit and withdraw
 * return nothing, so they report no outcome to the caller.
 */
@SuppressWarnings("unused")
public abstract class ACurrency extends Expansion {

    /**
     * A bank provider lets a currency take money
     * from the balance of a player without the
     * player being online.
     */
    public static abstract class BankProvider {

        /**
         * Checks if the player has enough balance in his bank
         *
         * @param player The player to check the balance for
         * @param amount The amount to check if the player has
         * @return if the player has enough balance
         */
        public boolean hasBalance(APlayer player, double amount) {
            // A balance exactly equal to the amount counts as enough. The result depends only on
            // getBalance, so a subclass that overrides getBalance changes this check too.
            return getBalance(player) >= amount;
        }

        /**
         * Is the bank provider enabled
         * on the server
         *
         * @return is enabled
         */
        public abstract boolean isEnabled();

        /**
         * Gets the balance of the player
         *
         * @param player The player to get the balance from
         * @return The balance of the player
         */
        public abstract double getBalance(APlayer player);

        /**
         * Withdraw an amount from a player
         *
         * @param player The player to withdraw the amount from
         * @param amount The amount to withdraw from the player
         */
        public abstract void withdraw(APlayer player, double amount);

    }

    /**
     * Name of the currency.
     *
     * @return name of the currency
     */
    public abstract String getCurrencyName();

    /**
     * Prefix of the currency.
     *
     * @return prefix of the currency
     */
    public abstract String getCurrencyPrefix();

    /**
     * Prefix of the currency.
     * with the price
     *
     * @param price price of the autcion
     * @return prefix of the currency with the price
     */
    public String getCurrencyPrefix(String price) {
        // Every "%price%" in the prefix is replaced. A prefix without the placeholder comes back
        // unchanged, with no price in it.
        return getCurrencyPrefix().replace("%price%", price);
    }

    /**
     * The min amount of the price
     * if the currency is purchasble
     *
     * @return minimum purchase amount
     */
    public abstract double getMinPricePurchaseAmount();

    /**
     * The min amount of the price
     * if the currency is sellable
     *
     * @return minimum sell amount
     */
    public abstract double getMinPriceSellAmount();

    /**
     * The max amount of the price
     * if the currency is sellable
     *
     * @return maximum sell amount
     */
    public abstract double getMaxPriceSellAmount();

    /**
     * The min amount of the price
     * of bidding if the currency is
     * allowed to bid.
     *
     * @return minimum bid amount
     */
    public abstract double getMinPriceBidAmount();

    /**
     * Does the currency have decimal
     * support.
     *
     * @return supports decimal
     */
    public abstract boolean hasDecimalSupport();

    /**
     * Check if the player has balance
     *
     * @param player player to check
     * @param amount amount to check
     * @param consumer straight after has the balance check
     */
    public void hasBalance(APlayer player, double amount, Consumer<Boolean> consumer) {
        // The answer arrives through the consumer whenever getBalance calls back, which may be
        // after this method returns.
        getBalance(player, balance -> {
            // Uses the same rule as BankProvider: a balance equal to the amount passes.
            consumer.accept(balance >= amount);
        });
    }

    /**
     * Get the balance of the player
     *
     * @param player player to get the balance from
     * @param response straight after has the balance check
     */
    public abstract void getBalance(APlayer player, Consumer<Double> response);

    /**
     * Deposit an amount to a player
     *
     * @param player The player to deposit the amount to
     * @param amount The amount to deposit to the player
     */
    public abstract void deposit(APlayer player, double amount);

    /**
     * Withdraw an amount from a player
     *
     * @param player The player to withdraw the amount from
     * @param amount The amount to withdraw from the player
     */
    public abstract void withdraw(APlayer player, double amount);

}
