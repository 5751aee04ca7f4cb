/*
 * Checks that a serializable product keeps its handle and its amount, natural amount and maximum
 * through serialize and deserialize, and how a part of it is sized with and without an asked
 * amount.
 */
package com.obsavex.playerauctions.api.auction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obsavex.playerauctions.api.auction.product.AProduct;
import com.obsavex.playerauctions.api.auction.product.ASerializableProduct;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ASerializableProductTest {

    private static ASerializableProduct<String> product(long amount, long natural, long max) {
        ASerializableProduct<String> product = new ASerializableProduct<>("Item", "diamond".getBytes(StandardCharsets.UTF_8),
                bytes -> new String(bytes, StandardCharsets.UTF_8));
        // The AProduct is not kept; the assertions rely on its construction giving the
        // serializable product all three amounts.
        new AProduct<>(amount, "diamond", natural, max, () -> "diamond", product);
        return product;
    }

    @Test
    void blobRoundTripKeepsProductAndAmounts() throws Exception {
        ASerializableProduct<?> read = ASerializableProduct.deserialize(product(5, 1, 64).serialize());

        assertEquals("diamond", read.getHandleProduct());
        assertEquals(5, read.getAmount());
        assertEquals(1, read.getNaturalAmount());
        assertEquals(64, read.getMaxAmount());
    }

    @Test
    void partOfAProductTakesTheNaturalAmountWhenNoneIsAsked() {
        ASerializableProduct<String> product = product(5, 1, 64);

        // From a product of 5, asking 3 gives 3, asking 0 gives the natural amount 1, and the
        // maximum 64 carries over either way.
        assertEquals(3, product.getSerializableProduct(3).getAmount());
        assertEquals(1, product.getSerializableProduct(0).getAmount());
        assertEquals(64, product.getSerializableProduct(0).getMaxAmount());
    }
}
