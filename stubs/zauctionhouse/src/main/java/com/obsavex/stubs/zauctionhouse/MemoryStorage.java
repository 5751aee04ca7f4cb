// Stand-in for zAuctionHouse's storage service: the listings kept in memory, in the order they were added.
package com.obsavex.stubs.zauctionhouse;

import fr.maxlego08.zauctionhouse.api.AuctionItem;
import fr.maxlego08.zauctionhouse.api.AuctionPlugin;
import fr.maxlego08.zauctionhouse.api.enums.StorageType;
import fr.maxlego08.zauctionhouse.api.storage.IStorage;
import fr.maxlego08.zauctionhouse.api.storage.StorageManager;

import java.util.ArrayList;
import java.util.List;

final class MemoryStorage implements StorageManager, IStorage {

    private final List<AuctionItem> storage = new ArrayList<>();

    @Override
    public IStorage getIStorage() {
        return this;
    }

    @Override
    public synchronized List<AuctionItem> getItems(AuctionPlugin plugin, StorageType type) {
        return switch (type) {
            case STORAGE -> new ArrayList<>(storage);
        };
    }

    synchronized void add(AuctionItem item) {
        storage.add(item);
    }
}
