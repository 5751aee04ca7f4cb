/*
 * Defines named auction action constants as ActionType instances, built through two protected
 * constructors that pass through to ActionType.
 */
package com.obsavex.playerauctions.utils;

import com.obsavex.playerauctions.action.ActionType;

public class AuctionAction extends ActionType {

	public static final AuctionAction sell = new AuctionAction("AUCTION_SELL");
	public static final AuctionAction bid = new AuctionAction("AUCTION_BID");
	public static final AuctionAction purchase = new AuctionAction("AUCTION_PURCHASE");
	public static final AuctionAction offer = new AuctionAction("AUCTION_OFFER");

	/**
	 * These two pass false for requiresAuction, while the four auction trades above use the
	 * one-argument constructor.
	 */
	public static final AuctionAction refreshMenu = new AuctionAction("REFRESH_MENU", false);
	public static final AuctionAction sortAuctions = new AuctionAction("SORT_AUCTIONS", false);

	protected AuctionAction(String name) {
		super(name);
	}

	protected AuctionAction(String name, boolean requiresAuction) {
		super(name, requiresAuction);
	}
}
