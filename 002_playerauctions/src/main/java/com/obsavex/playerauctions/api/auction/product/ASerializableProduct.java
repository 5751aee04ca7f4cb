/*
 * Holds a product as raw bytes, plus a serializable decoding function and the name of the provider
 * that made it, so a listing can be stored with Java serialization and rebuilt later. Amount,
 * natural amount and max amount are mutable and default to zero. getAProduct decodes the bytes
 * into a new AProduct, and getSerializableProduct clones the record with a new amount.
 */
package com.obsavex.playerauctions.api.auction.product;

import com.obsavex.playerauctions.api.PlayerAuctionsAPI;
import com.obsavex.playerauctions.api.expansion.AProductProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ASerializableProduct<T> implements Serializable {

    private final byte[] bytes;
    private final SerializableFunction<byte[], T> function;
    private final String productProvider;
    private long amount;
    private long naturalAmount;
    private long maxAmount;

    public ASerializableProduct(String productProvider, byte[] bytes, SerializableFunction<byte[], T> function) {
        this.bytes = bytes;
        this.function = function;
        this.productProvider = productProvider;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setMaxAmount(long maxAmount) {
        this.maxAmount = maxAmount;
    }

    public long getAmount() {
        return this.amount;
    }

    public long getMaxAmount() {
        return this.maxAmount;
    }

    public void setNaturalAmount(long naturalItemAmount) {
        this.naturalAmount = naturalItemAmount;
    }

    public long getNaturalAmount() {
        return this.naturalAmount;
    }

    public AProductProvider<?> getProductProvider(PlayerAuctionsAPI playerAuctions) {
        // Looks the provider up by name among the registered product-provider expansions, and
        // returns the first match, or null when none has that name.
        return playerAuctions.getExpansionRegistry().getExpansions(AProductProvider.class).stream().filter(productProvider -> productProvider.getName().equals(this.productProvider)).findFirst().orElse(null);
    }

    public byte[] getBytes() {
        return this.bytes;
    }

    public T getHandleProduct() {
        // Runs the decoder on every call; nothing is cached.
        return this.function.apply(this.bytes);
    }

    public AProduct getProduct() {
        return this.getAProduct();
    }

    public AProduct getAProduct() {
        T t = this.getHandleProduct();
        // Decodes once and uses that same value for both the product and its supplier. The
        // AProduct constructor then writes the stored amounts back into this object.
        return new AProduct<T>(this.amount, t, this.naturalAmount,this.maxAmount, () -> t, this);
    }

    public ASerializableProduct<T> getSerializableProduct(long amount) {
        ASerializableProduct<T> product = new ASerializableProduct<>(this.productProvider, this.bytes, this.function);
        // Zero means use the natural amount: with natural amount 16, getSerializableProduct(0)
        // yields amount 16, while 5 yields 5. The bytes and function are shared with the copy.
        product.setAmount(amount == 0 ? this.getNaturalAmount() : amount);
        product.setMaxAmount(this.maxAmount);
        product.setNaturalAmount(this.naturalAmount);
        return product;
    }

    public byte[] serialize() {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ObjectOutputStream o = new ObjectOutputStream(b);
            // Writes the whole object, including the decoder, which is why SerializableFunction
            // extends Serializable. Any failure is printed and null is returned.
            o.writeObject(this);
            o.flush();
            o.close();
            return b.toByteArray();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    public static ASerializableProduct<?> deserialize(byte[] bytes) throws Exception {
        ObjectInputStream o = new ObjectInputStream(new ByteArrayInputStream(bytes));
        return (ASerializableProduct<?>) o.readObject();
    }

    public interface SerializableFunction<Z, T> extends Serializable {
        T apply(Z z);
    }

}
