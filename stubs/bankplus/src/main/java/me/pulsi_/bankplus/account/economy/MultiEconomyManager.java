// Stand-in for BankPlus' me.pulsi_.bankplus.account.economy.MultiEconomyManager: a player's balances in the banks.
package me.pulsi_.bankplus.account.economy;

import com.obsavex.stubs.bankplus.BankPlusStandIn;

import java.math.BigDecimal;

import org.bukkit.OfflinePlayer;

public final class MultiEconomyManager {

    private MultiEconomyManager() {
    }

    /** The player's total over all banks. */
    public static BigDecimal getBankBalance(OfflinePlayer player) {
        BigDecimal total = BigDecimal.ZERO;
        for (String bank : BankPlusStandIn.bankNames()) {
            total = total.add(BankPlusStandIn.balance(player.getUniqueId(), bank));
        }
        return total;
    }

    /** The player's balance in one bank; 0 if there is no such bank. */
    public static BigDecimal getBankBalance(OfflinePlayer player, String bankName) {
        return BankPlusStandIn.balance(player.getUniqueId(), bankName);
    }

    /** False (and nothing taken) if there is no such bank or the player holds less than the amount in it. */
    public static boolean removeBankBalance(OfflinePlayer player, BigDecimal amount, String bankName) {
        synchronized (BankPlusStandIn.class) {
            if (BankPlusStandIn.findBank(bankName) == null) return false;
            BigDecimal balance = BankPlusStandIn.balance(player.getUniqueId(), bankName);
            if (balance.compareTo(amount) < 0) return false;
            return BankPlusStandIn.setBalance(player.getUniqueId(), bankName, balance.subtract(amount));
        }
    }
}
