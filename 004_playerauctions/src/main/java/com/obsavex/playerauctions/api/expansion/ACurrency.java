/*
 * Base for currency expansions. Subclasses supply the name, price limits, a formatting prefix and
 * asynchronous balance, deposit and withdraw calls, each of which reports through a consumer
 * instead of returning a value. hasBalance is built on getBalance, and the nested BankProvider
 * offers a synchronous balance check alongside a callback-based withdraw.
 */
package com.obsavex.playerauctions.api.expansion;

import com.obsavex.playerauctions.api.player.APlayer;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public abstract class ACurrency extends Expansion {

    public abstract String getCurrencyName();

    public List<String> getInternalCurrencies() {
        return Collections.emptyList();
    }

    public abstract String getCurrencyPrefix(String cur);

    public String getCurrencyPrefix(String cur, String price) {
        // Blank or whitespace-only names become null, so "" and "  " reach the one-argument
        // overload the same as no currency. The %price% placeholder is then filled in: a prefix
        // "$%price%" with price "5" gives "$5".
        cur = cur == null || cur.trim().isEmpty() ? null : cur;
        return getCurrencyPrefix(cur).replace("%price%", price);
    }

    public abstract double getMinPricePurchaseAmount();

    /**
     * Whether the purchase confirmation may change the amount bought; true unless a currency says
     * otherwise.
     */
    public boolean supportsCustomizableConfirmAmount() {
        return true;
    }

    public abstract double getMinPriceSellAmount();

    public abstract double getMaxPriceSellAmount();

    public abstract double getMinPriceBidAmount();

    public abstract boolean hasDecimalSupport();

    public void hasBalance(APlayer player, double amount, String currency, Consumer<Boolean> consumer) {
        // The answer arrives only when getBalance calls back, and a balance equal to the amount
        // counts as enough: 100 against 100 gives true.
        getBalance(player, currency, (bal) -> consumer.accept(bal >= amount));
    }

    public abstract void getBalance(APlayer player, String currency, Consumer<Double> bal);

    public abstract void deposit(APlayer player, double amount, String currency, Consumer<Boolean> successfullyPaid);

    public abstract void withdraw(APlayer player, double amount, String currency, Consumer<Boolean> successfullyPaid);

    public static abstract class BankProvider {

        public boolean hasBalance(APlayer player, double amount) {
            return getBalance(player) >= amount;
        }

        public abstract boolean isEnabled();

        public abstract double getBalance(APlayer player);

        public abstract void withdraw(APlayer player, double price, Consumer<Boolean> consumer);
    }


}
