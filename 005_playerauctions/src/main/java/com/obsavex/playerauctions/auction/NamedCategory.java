/*
 * A category defined only by its name. Its auction list holds each player auction from the shared
 * AuctionManager that has at least one category with an equal name.
 */
package com.obsavex.playerauctions.auction;

import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.manager.AuctionManager;

import java.util.ArrayList;
import java.util.List;

public class NamedCategory extends ACategory {

	private final String name;
	private final AuctionManager manager = AuctionManager.getInstance();

	public NamedCategory(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public List<Auction> getAuctions() {
		// Filters a new ArrayList, so the removeIf below prunes a copy and leaves the manager's
		// own list untouched.
		List<Auction> auctions = new ArrayList<>(this.manager.getPlayerAuctions());
		// keep only auctions that belong to this category
		auctions.removeIf(auction -> {
			for (ACategory category : auction.getAuctionCategories()) {
				// Categories with a null name never match, and equals(null) is false, so a
				// NamedCategory built with a null name returns an empty list.
				if (category.getName() != null && category.getName().equals(this.name)) {
					return false;
				}
			}
			return true;
		});
		return auctions;
	}
}
