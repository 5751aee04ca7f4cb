/*
 * Serves read-only JSON views of auctions, categories, players and recent auctions under
 * api/playerauctions, and decides which live socket events each connected client receives. Every
 * handler and every socket filter applies the same gate. When the inherited restricted flag is
 * off, everything is visible. When it is on, access depends on canAccess or canReceive for the
 * UUIDs involved. Lists are cut into pages of 10 with paginate and returned with a totalPages
 * count. Single lookups check for a missing item first (404), then access (403), and only then
 * write the object.
 */
package com.obsavex.playerauctions.database;

import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.recent.ARecent;
import com.obsavex.playerauctions.api.events.auction.PlayerAuctionBidEvent;
import com.obsavex.playerauctions.api.events.auction.PlayerAuctionBidWonEvent;
import com.obsavex.playerauctions.api.events.auction.PlayerAuctionBuyEvent;
import com.obsavex.playerauctions.api.events.auction.PlayerAuctionRemoveEvent;
import com.obsavex.playerauctions.api.events.auction.PlayerAuctionSellEvent;
import com.obsavex.playerauctions.api.events.update.AuctionExpireUpdateEvent;
import com.obsavex.playerauctions.api.events.update.AuctionPlayerUpdateEvent;
import com.obsavex.playerauctions.api.events.update.PlayerAuctionUpdateEvent;
import com.obsavex.playerauctions.core.AuctionPlugin;
import com.obsavex.playerauctions.database.api.ApiController;
import com.obsavex.playerauctions.database.web.Page;
import com.obsavex.playerauctions.utils.NumberParser;

import io.javalin.apibuilder.EndpointGroup;
import io.javalin.http.Context;

import java.util.HashMap;
import java.util.UUID;
import java.util.stream.Collectors;

import static io.javalin.apibuilder.ApiBuilder.get;
import static io.javalin.apibuilder.ApiBuilder.path;

/**
 * Builds on ApiController, which supplies restricted, canAccess, canReceive, paginate,
 * createResponse, addSocketFilter and registerEndpoint.
 */
public class ApiEndpoints extends ApiController {

    @Override
    public void registerSocketFilters() {
        // Keeps the filters the base class registers and adds one per auction event type after
        // them.
        super.registerSocketFilters();

        // PlayerAuctionBidEvent
        addSocketFilter(PlayerAuctionBidEvent.class, (biddedBidEvent, context) -> !restricted ||
                canReceive(biddedBidEvent.getBidder().getUUID(), context) ||
                canReceive(biddedBidEvent.getPlayerAuction().getUUID(), context));

        // PlayerAuctionBidWonEvent
        addSocketFilter(PlayerAuctionBidWonEvent.class, (bidWonEvent, context) -> !restricted ||
                canReceive(bidWonEvent.getPlayerAuction().getUUID(), context));

        // PlayerAuctionBuyEvent
        addSocketFilter(PlayerAuctionBuyEvent.class, (buyEvent, context) -> !restricted ||
                canReceive(buyEvent.getBuyer(), context) ||
                canReceive(buyEvent.getPlayerAuction().getUUID(), context));

        // PlayerAuctionRemoveEvent
        addSocketFilter(PlayerAuctionRemoveEvent.class, (removeEvent, context) -> !restricted ||
                canReceive(removeEvent.getRemover(), context) ||
                canReceive(removeEvent.getPlayerAuction().getUUID(), context));

        // PlayerAuctionSellEvent
        addSocketFilter(PlayerAuctionSellEvent.class, (sellEvent, context) -> !restricted ||
                canReceive(sellEvent.getSeller(), context) ||
                canReceive(sellEvent.getPlayerAuction().getUUID(), context));

        // AuctionPlayerUpdateEvent
        addSocketFilter(AuctionPlayerUpdateEvent.class, (updatedPlayerEvent, context) -> !restricted ||
                canReceive(updatedPlayerEvent.getUpdatedValue().getUUID(), context));

        // PlayerAuctionUpdateEvent
        addSocketFilter(PlayerAuctionUpdateEvent.class, (updateEvent, context) -> !restricted ||
                canReceive(updateEvent.getUpdatedValue().getUUID(), context));

        // AuctionExpireUpdateEvent
        addSocketFilter(AuctionExpireUpdateEvent.class, (expireEvent, context) -> !restricted ||
                canReceive(expireEvent.getPlayerAuction().getUUID(), context));
    }

    @Override
    public EndpointGroup createEndpoints() {
        // Fetched once when the endpoint group is built, and captured by every handler below.
        AuctionPlugin auctionCore = AuctionPlugin.getImplementation();
        // Handlers are registered through registerEndpoint with a key, and the lambda receives a
        // path string to which the route parameter is appended.
        return () -> path("api/playerauctions", () -> {
            // PlayerAuction endpoints
            registerEndpoint("get.getPlayerAuctionByID", (s) -> get(s + "/{id}", (ctx) -> {
                // A non-numeric id becomes -1 and is still looked up; sendAuction answers 404 when
                // the lookup yields null.
                int id = NumberParser.parseIntOrDefault(ctx.pathParam("id"), -1);
                Auction auction = auctionCore.getPlayerAuction(id, null);

                sendAuction(auction, ctx);
            }));
            registerEndpoint("get.getPlayerAuctions", (s) -> get(s + "/{page}", (ctx) -> {
                // A missing or non-numeric page number falls back to page 1, with 10 entries per
                // page.
                int amount = 10, page = NumberParser.parseIntOrDefault(ctx.pathParam("page"), 1);
                // Inaccessible auctions are removed before paging, so both the page contents and
                // totalPages count only what this caller may see.
                Page<Auction> auctionPage = paginate(page, amount, auctionCore.getPlayerAuctions()
                        .stream().filter(i -> !restricted || canAccess(i.getUUID(), ctx))
                        .collect(Collectors.toList()));

                ctx.json(new HashMap<String, Object>() {{
                    put("auctions", auctionPage.getList());
                    // Rounded up so a partial last page counts. For example, 23 entries give
                    // ceil(2.3) = 3 pages, and 0 entries give 0.
                    put("totalPages", (int) Math.ceil(auctionPage.getTotalSize() / (double) amount));
                }});
            }));

            // Category endpoints
            registerEndpoint("get.getAuctionCategoryByName", (s) -> get(s + "/{categoryname}", (ctx) -> {
                // A name with no matching category yields null and is answered with 404 instead of
                // an empty body.
                ACategory category = auctionCore.getAuctionCategory(ctx.pathParam("categoryname"));
                if (category == null) {
                    ctx.status(404).json(createResponse(404, "The category you are looking for does not exist!", null));
                    return;
                }

                ctx.json(category);
            }));
            registerEndpoint("get.getAuctionCategories", (s) -> get(s + "/{page}", (ctx) -> {
                int amount = 10, page = NumberParser.parseIntOrDefault(ctx.pathParam("page"), 1);
                // Categories are not filtered by the restricted flag; every category is paged.
                Page<ACategory> categoryPage = paginate(page, amount, auctionCore.getAuctionCategories());

                ctx.json(new HashMap<String, Object>() {{
                    put("categories", categoryPage.getList());
                    put("totalPages", (int) Math.ceil(categoryPage.getTotalSize() / (double) amount));
                }});
            }));

            // AuctionPlayer endpoints
            registerEndpoint("get.getAuctionPlayerByUUID", (s) -> get(s + "/{uuid}", (ctx) -> {
                // Stays null when parsing fails, which is what sends the 400 below.
                UUID uuid = null;
                try {
                    // UUID.fromString throws on malformed text, and the catch swallows that so the
                    // null check can answer it.
                    uuid = UUID.fromString(ctx.pathParam("uuid"));
                } catch (Throwable throwable) {
                    // UUID is invalid
                }

                if (uuid == null) {
                    ctx.status(400).json(createResponse(400, "Invalid UUID provided!", null));
                    return;
                }

                // The 400 check comes before the access check, so canAccess is only ever given a
                // parsed UUID.
                if (restricted && !canAccess(uuid, ctx)) {
                    ctx.status(403).json(createResponse(403, "Forbidden, you cannot view this player!", null));
                    return;
                }
                ctx.json(auctionCore.getAuctionPlayer(uuid));
            }));

            // ARecent endpoints
            registerEndpoint("get.getRecentAuctionsByUUID", (s) -> get(s + "/{page}", (ctx) -> {
                // The player is taken from the uuid query parameter, while the page number comes
                // from the path.
                UUID uuid = null;
                try {
                    // A missing query parameter reaches UUID.fromString as null, and the
                    // NullPointerException is swallowed here, so it also ends in the 400 response.
                    uuid = UUID.fromString(ctx.queryParam("uuid"));
                } catch (Throwable throwable) {
                    // UUID is invalid
                }

                if (uuid == null) {
                    ctx.status(400).json(createResponse(400, "Invalid UUID provided!", null));
                    return;
                }

                if (restricted && !canAccess(uuid, ctx)) {
                    ctx.status(403).json(createResponse(403, "Forbidden, you cannot view those recent auctions!", null));
                    return;
                }

                // Paging is computed only after the UUID and access checks have passed.
                int amount = 10, page = NumberParser.parseIntOrDefault(ctx.pathParam("page"), 1);
                Page<ARecent> recentPage = paginate(page, amount,
                        auctionCore.getAuctionPlayer(uuid).getRecentAuctions(null));

                ctx.json(new HashMap<String, Object>() {{
                    put("recents", recentPage.getList());
                    put("totalPages", (int) Math.ceil(recentPage.getTotalSize() / (double) amount));
                }});
            }));
            // Registered under a delete key but served through get, so a plain GET on this path
            // removes the recent entry.
            registerEndpoint("delete.deleteRecentAuctionByID", (s) -> get(s + "/{id}", (ctx) -> {
                int id = NumberParser.parseIntOrDefault(ctx.pathParam("id"), -1);
                // A non-numeric id becomes -1; if no recent auction matches, the handler stops at
                // the 404 below.
                ARecent recent = auctionCore.getRecent(id);
                if (recent == null) {
                    ctx.status(404).json(createResponse(404, "The recent auction you are looking for does not exist!", null));
                    return;
                }
                // Access is judged by the UUID stored on the recent entry, and is checked only
                // after the entry is known to exist.
                if (restricted && !canAccess(recent.getUUID(), ctx)) {
                    ctx.status(403).json(createResponse(403, "Forbidden, you cannot delete that recent auction!", null));
                    return;
                }

                // The deletion happens before the success body is written, so an exception here
                // leaves no 200 message.
                recent.deleteAuction();
                ctx.json(new HashMap<String, Object>() {{
                    put("message", "Successfully deleted the recent auction!");
                    put("status", 200);
                }});
            }));
        });
    }

    /**
     * Shared response path for single auctions. Null gives 404, access is checked next, and only
     * an accessible auction is serialized.
     */
    public void sendAuction(Auction auction, Context context) {
        if (auction == null) {
            context.status(404).json(createResponse(404, "The auction you are looking for does not exist!", null));
            return;
        }
        if (restricted && !canAccess(auction.getUUID(), context)) {
            context.status(403).json(createResponse(403, "Forbidden, you cannot view this auction!", null));
            return;
        }
        context.json(auction);
    }
}
