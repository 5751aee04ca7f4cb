package com.obsavex.playerauctions.api.auction.product;

import java.util.function.Supplier;

public class AProduct<T> {

    private final Long amount;
    private final Supplier<T> supplier;
    private final T t;
    private final ASerializableProduct<T> serializableProduct;

    public AProduct(Long amount, T t, long naturalAmount, long maxAmount, Supplier<T> supplier, ASerializableProduct<T> db) {
        this.amount = amount;
        this.supplier = supplier;
        this.t = t;
        this.serializableProduct = db;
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
        return this.t;
    }

    public ASerializableProduct<T> getSerializableProduct() {
        return this.serializableProduct;
    }

}
