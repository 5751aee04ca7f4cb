/*
 * Checks which sort types a config enables and how switching moves through them, using the names
 * set for four types in the constructor.
 */
package com.obsavex.playerauctions.api.auction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class AuctionSortTypeTest {

    private final YamlConfiguration config = new YamlConfiguration();

    AuctionSortTypeTest() {
        // ALPHABETICAL gets an empty name, so it is left out; the enabled cycle is HIGHEST_PRICE,
        // LOWEST_PRICE, NEWEST_DATE.
        config.set("settings.order-name.HIGHEST_PRICE", "Highest price");
        config.set("settings.order-name.LOWEST_PRICE", "Lowest price");
        config.set("settings.order-name.ALPHABETICAL", "");
        config.set("settings.order-name.NEWEST_DATE", "Newest");
    }

    @Test
    void onlyNamedTypesAreEnabledInDeclarationOrder() {
        assertEquals(List.of(AuctionSortType.HIGHEST_PRICE, AuctionSortType.LOWEST_PRICE, AuctionSortType.NEWEST_DATE),
                AuctionSortType.getTypes(config));
    }

    @Test
    void nextSkipsDisabledTypesAndWrapsAround() {
        assertEquals(AuctionSortType.NEWEST_DATE, AuctionSortType.getNext(AuctionSortType.LOWEST_PRICE, config));
        // NEWEST_DATE is the last enabled type, so the next one wraps round to the first.
        assertEquals(AuctionSortType.HIGHEST_PRICE, AuctionSortType.getNext(AuctionSortType.NEWEST_DATE, config));
    }

    @Test
    void switchingBackGoesToThePreviousTypeAndWraps() {
        // With false the switch steps back, and HIGHEST_PRICE wraps to NEWEST_DATE; with true it
        // steps forward as getNext does.
        assertEquals(AuctionSortType.HIGHEST_PRICE, AuctionSortType.handleSwitch(AuctionSortType.LOWEST_PRICE, config, false));
        assertEquals(AuctionSortType.NEWEST_DATE, AuctionSortType.handleSwitch(AuctionSortType.HIGHEST_PRICE, config, false));
        assertEquals(AuctionSortType.NEWEST_DATE, AuctionSortType.handleSwitch(AuctionSortType.LOWEST_PRICE, config, true));
    }
}
