// Stand-in for the zAuctionHouse API: fr.maxlego08.zauctionhouse.api.enums.StorageType, which listings to read.
package fr.maxlego08.zauctionhouse.api.enums;

public enum StorageType {
    /** The listings held in storage. */
    STORAGE
}
