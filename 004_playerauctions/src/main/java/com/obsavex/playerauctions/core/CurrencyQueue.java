package com.obsavex.playerauctions.core;

import com.obsavex.playerauctions.api.expansion.ACurrency;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Currencies offered before the core could take them. AuctionPlugin#load registers each one with
 * the expansion registry, then empties the list, before it checks that a currency exists.
 */
public final class CurrencyQueue {

    public static final List<ACurrency> pending = Collections.synchronizedList(new ArrayList<>());

    private CurrencyQueue() {
    }
}
