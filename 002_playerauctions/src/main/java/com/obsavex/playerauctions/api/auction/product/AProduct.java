/*
 * Pairs a live product value with an optional serializable form and a supplier for fresh copies,
 * and pushes the amount limits into the serializable form when one is given.
 */
package com.obsavex.playerauctions.api.auction.product;

import java.util.function.Supplier;

public class AProduct<T> {

    private final Long amount;
    private final Supplier<T> supplier;
    private final T product;
    private final ASerializableProduct<T> serializableProduct;

    public AProduct(Long amount, T product, long naturalAmount, long maxAmount, Supplier<T> supplier, ASerializableProduct<T> serializableProduct) {
        this.amount = amount;
        this.supplier = supplier;
        this.product = product;
        this.serializableProduct = serializableProduct;
        // Without a serializable form, the natural and max amounts are dropped. Otherwise a null
        // amount falls back to the natural one: with amount null and natural 64, the serializable
        // form stores 64, while getAmount here still returns null.
        if (this.serializableProduct == null) return;
        this.serializableProduct.setAmount(amount == null ? naturalAmount : amount);
        this.serializableProduct.setNaturalAmount(naturalAmount);
        this.serializableProduct.setMaxAmount(maxAmount);
    }

    public Long getAmount() {
        return this.amount;
    }

    public T getFromSupplier() {
        return this.supplier.get();
    }

    public T get() {
        return this.product;
    }

    public ASerializableProduct<T> getSerializableProduct() {
        return this.serializableProduct;
    }

}
