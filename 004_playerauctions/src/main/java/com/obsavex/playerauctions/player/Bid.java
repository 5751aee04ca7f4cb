package com.obsavex.playerauctions.player;

import java.util.UUID;

/**
 * One bid on an auction. Bids sort highest first, so the first of a sorted list leads.
 */
public class Bid implements Comparable<Bid> {

    private final UUID uuid;
    private final double price;

    public Bid(UUID uuid, double price) {
        this.uuid = uuid;
        this.price = price;
    }

    public UUID getUuid() {
        return this.uuid;
    }

    public double getPrice() {
        return this.price;
    }

    @Override
    public int compareTo(Bid other) {
        return Double.compare(other.price, this.price);
    }

    /**
     * The form the auctions table stores: "uuid:price".
     */
    @Override
    public String toString() {
        return this.uuid + ":" + this.price;
    }
}
