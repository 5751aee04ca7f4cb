// Stand-in for the zAuctionHouse API: fr.maxlego08.zauctionhouse.api.AuctionPlugin, the plug-in as its API names it.
package fr.maxlego08.zauctionhouse.api;

import org.bukkit.plugin.Plugin;

public interface AuctionPlugin extends Plugin {
}
