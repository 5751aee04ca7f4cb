// Stand-in for the Bukkit API: org.bukkit.attribute.AttributeModifier, an amount added to an attribute.
package org.bukkit.attribute;

import java.util.Objects;

import org.bukkit.NamespacedKey;

public class AttributeModifier {
    private final NamespacedKey key;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(NamespacedKey key, double amount, Operation operation) {
        // A null key or operation throws NullPointerException here, where Bukkit throws
        // IllegalArgumentException.
        this.key = Objects.requireNonNull(key, "key");
        this.amount = amount;
        this.operation = Objects.requireNonNull(operation, "operation");
    }

    public NamespacedKey getKey() {
        return key;
    }

    public double getAmount() {
        return amount;
    }

    public Operation getOperation() {
        return operation;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AttributeModifier other && key.equals(other.key) && amount == other.amount
                && operation == other.operation;
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, amount, operation);
    }

    public enum Operation {
        ADD_NUMBER, ADD_SCALAR, MULTIPLY_SCALAR_1
    }
}
