package com.obsavex.playerauctions.api.expansion;

import com.obsavex.playerauctions.api.auction.product.ASerializableProduct;

/**
 * This is the converter expansion class to extend.<br>
 */
public abstract class AConverter extends Expansion {

    /**
     * Reads a stored product that this plug-in's own format no longer reads, or returns null when
     * the bytes are not this converter's.
     */
    public ASerializableProduct<?> convertProduct(byte[] bytes) {
        return null;
    }
}
