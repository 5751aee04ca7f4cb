// Stand-in for the zAuctionHouse API: fr.maxlego08.zauctionhouse.api.storage.IStorage, where the listings are kept.
package fr.maxlego08.zauctionhouse.api.storage;

import fr.maxlego08.zauctionhouse.api.AuctionItem;
import fr.maxlego08.zauctionhouse.api.AuctionPlugin;
import fr.maxlego08.zauctionhouse.api.enums.StorageType;

import java.util.List;

public interface IStorage {

    /** The listings of that type, in the order they were added; a copy. */
    List<AuctionItem> getItems(AuctionPlugin plugin, StorageType type);
}
