/*
 * Listens for sell, buy, remove and bid auction events. When the matching embed is enabled in
 * config and the event is not cancelled, it sends one embed to each webhook client of the
 * expansion. Each handler wraps the event's data in EmbedData and hands it to the DiscordEmbed of
 * the matching EmbedType. Sell and remove pass only the auction, while buy and bid also pass the
 * buyer or bidder, the product and the price.
 */
package com.obsavex.playerauctions.discord.events;

import club.minnced.discord.webhook.WebhookClient;

import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.product.ASerializableProduct;
import com.obsavex.playerauctions.api.events.auction.PlayerAuctionBidEvent;
import com.obsavex.playerauctions.api.events.auction.PlayerAuctionBuyEvent;
import com.obsavex.playerauctions.api.events.auction.PlayerAuctionRemoveEvent;
import com.obsavex.playerauctions.api.events.auction.PlayerAuctionSellEvent;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.discord.AuctionDiscordExpansion;
import com.obsavex.playerauctions.discord.embed.EmbedData;
import com.obsavex.playerauctions.discord.embed.EmbedType;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class AuctionEvents implements Listener {

    private final AuctionDiscordExpansion expansion;

    public AuctionEvents(AuctionDiscordExpansion expansion) {
        this.expansion = expansion;
    }

    @EventHandler
    public void onSell(PlayerAuctionSellEvent event) {
        if (!this.expansion.expansionConfig.getBoolean("expansions.auctiondiscord.embeds.sell.enabled")) return;
        if (event.isCancelled()) return;
        // The EmbedData and embed are rebuilt for every client rather than once per event.
        this.expansion.getClients().forEach(client -> client.send(EmbedType.SELL.getMessageEmbed().getEmbed(getEmbedData(event.getPlayerAuction(), null)).build()));
    }

    @EventHandler
    public void onBuy(PlayerAuctionBuyEvent event) {
        if (!this.expansion.expansionConfig.getBoolean("expansions.auctiondiscord.embeds.buy.enabled")) return;
        if (event.isCancelled()) return;
        // The buyer arrives as a Bukkit Player and is looked up as an APlayer by UUID; a null
        // buyer stays null.
        this.expansion.getClients().forEach(client -> client.send(EmbedType.BUY.getMessageEmbed().getEmbed(getEmbedData(event.getPlayerAuction(), getPlayer(event.getBuyer()), event.getSerializableProduct(), event.getPrice())).build()));
    }

    @EventHandler
    public void onRemove(PlayerAuctionRemoveEvent event) {
        if (!this.expansion.expansionConfig.getBoolean("expansions.auctiondiscord.embeds.remove.enabled")) return;
        // Removals of an auction with zero items left send nothing.
        if (event.getPlayerAuction().getItemAmount() == 0) return;
        if (event.isCancelled()) return;
        this.expansion.getClients().forEach(client -> client.send(EmbedType.REMOVE.getMessageEmbed().getEmbed(getEmbedData(event.getPlayerAuction(), null)).build()));
    }

    @EventHandler
    public void onBid(PlayerAuctionBidEvent event) {
        if (!this.expansion.expansionConfig.getBoolean("expansions.auctiondiscord.embeds.bid.enabled")) return;
        // Bids without a bidder send nothing.
        if (event.getBidder() == null) return;
        if (event.isCancelled()) return;
        // The send is passed to postEvent as a callback instead of running here, so the embed
        // data, including the auction's product, is read only when that callback runs.
        event.postEvent(() -> this.expansion.getClients().forEach(client -> client.send(EmbedType.BID.getMessageEmbed().getEmbed(getEmbedData(event.getPlayerAuction(), event.getBidder(), event.getPlayerAuction().getSerializableProduct(), event.getPrice())).build())));
    }

    private APlayer getPlayer(Player player) {
        if(player == null) return null;
        return this.expansion.api.getAuctionPlayer(player.getUniqueId());
    }

    /**
     * A price of -1 and a null product make EmbedData take the item amount from the auction.
     */
    public EmbedData getEmbedData(Auction auction, APlayer buyer) {
        return getEmbedData(auction, buyer, null, -1);
    }

    public EmbedData getEmbedData(Auction auction, APlayer buyer, ASerializableProduct<?> product, double price) {
        return new EmbedData(this.expansion, auction, buyer, product, price);
    }

}
