// Stand-in for the zAuctionHouse API: fr.maxlego08.zauctionhouse.api.storage.StorageManager, the service that
// gives the listings' storage.
package fr.maxlego08.zauctionhouse.api.storage;

public interface StorageManager {

    IStorage getIStorage();
}
