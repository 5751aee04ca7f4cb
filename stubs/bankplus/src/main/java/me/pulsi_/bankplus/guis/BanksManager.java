// Stand-in for BankPlus' me.pulsi_.bankplus.guis.BanksManager: the names of the banks.
package me.pulsi_.bankplus.guis;

import com.obsavex.stubs.bankplus.BankPlusStandIn;

import java.util.List;

public final class BanksManager {

    private BanksManager() {
    }

    /** In creation order; a copy. */
    public static List<String> getBankNames() {
        return BankPlusStandIn.bankNames();
    }
}
