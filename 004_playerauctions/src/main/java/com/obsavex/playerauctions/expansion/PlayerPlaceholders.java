/*
 * Resolves placeholder keys for the pa identifier into auction counts and sums for one player or
 * the whole server. The resolver first matches fixed keys, then tries keys with the player_recent_
 * and server_auctions_ prefixes. Each prefixed lookup sits in its own catch, so any failure falls
 * through to an empty string. isInPeriod narrows earned and spent sums to the current day, week,
 * month or year named by the fourth underscore segment.
 */
package com.obsavex.playerauctions.expansion;

import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.recent.ARecent;
import com.obsavex.playerauctions.api.auction.recent.RecentAuctionType;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.core.AuctionPlugin;
import com.obsavex.playerauctions.utils.MessageUtils;

import java.util.Calendar;
import java.util.Date;

public class PlayerPlaceholders extends PlaceholderExpansion {

    public PlayerPlaceholders() {
        this.author = "ExampleDev";
        this.identifier = "pa";
        this.version = "1.0.0";
        this.placeholderResolver = ((player, params) -> {
            AuctionPlugin manager = AuctionPlugin.getImplementation();
            // A null player leaves aPlayer null, so every player_ key below answers "0" while
            // server keys still resolve.
            APlayer aPlayer = player == null ? null : manager.getAuctionPlayer(player.getUniqueId());
            switch (params) {
                case "player_auctions": {
                    return aPlayer == null ? "0" : MessageUtils.formatNumber(aPlayer.getUsedAuctions(null));
                }
                case "player_available": {
                    // -1 marks a missing player so one check covers it, and Long.MAX_VALUE returns
                    // the pretty maximum without subtracting. Otherwise a maximum of 5 with 2 used
                    // gives the formatted 3.
                    long maximumAuctions = aPlayer == null ? -1 : aPlayer.getMaximumAuctions();
                    if (maximumAuctions < 0) return "0";
                    return maximumAuctions == Long.MAX_VALUE ? aPlayer.getPrettyMaximumAuctions() : MessageUtils.formatNumber(maximumAuctions - aPlayer.getUsedAuctions(null));
                }
                case "player_expired": {
                    return aPlayer == null ? "0" : MessageUtils.formatNumber(aPlayer.getPlayerAuctions().stream().filter(Auction::hasExpired).count());
                }
                case "player_recent": {
                    return aPlayer == null ? "0" : MessageUtils.formatNumber(aPlayer.getRecentAuctions(null).size());
                }
                case "player_maxauctions": {
                    return aPlayer == null ? "0" : aPlayer.getPrettyMaximumAuctions();
                }
                case "server_auctions": {
                    return MessageUtils.formatNumber(manager.getPlayerAuctions().stream().filter(auction -> !auction.hasExpired()).count());
                }
            }
            try {
                // The exact key player_recent was taken by the switch above. For
                // player_recent_sold, split gives player, recent, sold, and index 2 picks sold.
                if (params.startsWith("player_recent_") && params.split("_").length >= 3) {
                    if (aPlayer == null) return "0";
                    String param = params.split("_")[2];
                    switch (param) {
                        case "earned": {
                            // Sums SOLD prices. A key such as player_recent_earned_week passes
                            // week to isInPeriod.
                            return MessageUtils.formatNumber(aPlayer.getRecentAuctions(null).stream().filter(recent -> RecentAuctionType.SOLD == recent.getType() && isInPeriod(recent, params)).mapToDouble(ARecent::getPrice).sum());
                        }
                        case "spent": {
                            return MessageUtils.formatNumber(aPlayer.getRecentAuctions(null).stream().filter(recent -> RecentAuctionType.BOUGHT == recent.getType() && isInPeriod(recent, params)).mapToDouble(ARecent::getPrice).sum());
                        }
                        default: {
                            // Any other segment is read as an upper-cased RecentAuctionType name
                            // and counted with no period filter. A name that matches no constant
                            // throws, is caught, and ends in an empty string.
                            RecentAuctionType type = RecentAuctionType.valueOf(param.toUpperCase());
                            return MessageUtils.formatNumber(aPlayer.getRecentAuctions(null).stream().filter(recent -> type == recent.getType()).count());
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            try {
                if (params.startsWith("server_auctions_") && params.split("_").length >= 3) {
                    // Only the third segment names the category, so server_auctions_tools_extra
                    // looks up tools.
                    ACategory category = manager.getAuctionCategory(params.split("_")[2]);
                    // An unknown category gives an empty string rather than 0.
                    if (category == null) return "";
                    return MessageUtils.formatNumber(category.getAuctions(null).stream().filter(auction -> !auction.hasExpired()).count());
                }
            } catch (Exception ignored) {
            }
            return "";
        });
    }

    private boolean isInPeriod(ARecent recent, String params) {
        try {
            // Without a fourth segment this throws ArrayIndexOutOfBoundsException, which is
            // caught, so every entry counts.
            String period = params.split("_")[3];
            Calendar now = Calendar.getInstance(),
                    savedTime = Calendar.getInstance();
            now.setTime(new Date());
            // The entry's date is read as epoch milliseconds and compared field by field in the
            // default time zone.
            savedTime.setTime(new Date(recent.getAuctionDate()));

            switch (period) {
                case "day": {
                    // ERA and YEAR (the week-based year for weeks) are compared too, since
                    // DAY_OF_YEAR, WEEK_OF_YEAR and MONTH repeat every year.
                    return now.get(Calendar.ERA) == savedTime.get(Calendar.ERA) && now.get(Calendar.YEAR) == savedTime.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == savedTime.get(Calendar.DAY_OF_YEAR);
                }
                case "week": {
                    return now.get(Calendar.ERA) == savedTime.get(Calendar.ERA) && now.getWeekYear() == savedTime.getWeekYear() && now.get(Calendar.WEEK_OF_YEAR) == savedTime.get(Calendar.WEEK_OF_YEAR);
                }
                case "month": {
                    return now.get(Calendar.ERA) == savedTime.get(Calendar.ERA) && now.get(Calendar.YEAR) == savedTime.get(Calendar.YEAR) && now.get(Calendar.MONTH) == savedTime.get(Calendar.MONTH);
                }
                case "year": {
                    return now.get(Calendar.ERA) == savedTime.get(Calendar.ERA) && now.get(Calendar.YEAR) == savedTime.get(Calendar.YEAR);
                }
            }
        } catch (ArrayIndexOutOfBoundsException ignored) {
        }
        // Also reached for an unrecognised period such as hour, so those keys sum every matching
        // entry.
        return true;
    }
}
