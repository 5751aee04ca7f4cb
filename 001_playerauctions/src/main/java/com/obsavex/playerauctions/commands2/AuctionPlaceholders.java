/*
 * Supplies the "pa" placeholder set through one handler that maps a placeholder name to a
 * formatted count, sum or text about the requesting player's listings and recent trades, or about
 * live server listings. Names beginning "player_recent_" are tried first, and any exception there
 * falls through to a switch on fixed names, whose default handles per-category
 * "server_auctions_<category>" counts. matchesPeriod limits recent entries to the current day,
 * week, month or year by comparing calendar fields of now with the entry's date. Names that match
 * nothing return an empty string.
 */
package com.obsavex.playerauctions.commands2;

import com.obsavex.playerauctions.api.auction.ACategory;
import com.obsavex.playerauctions.api.auction.Auction;
import com.obsavex.playerauctions.api.auction.recent.ARecent;
import com.obsavex.playerauctions.api.auction.recent.RecentAuctionType;
import com.obsavex.playerauctions.api.player.APlayer;
import com.obsavex.playerauctions.commands.hooks.PlaceholderParser;
import com.obsavex.playerauctions.core.AuctionManager;
import com.obsavex.playerauctions.utils.AuctionUtils;

import java.util.Calendar;
import java.util.Date;

public class AuctionPlaceholders extends PlaceholderParser {

    public AuctionPlaceholders() {
        this.author = "Olzie";
        this.identifier = "pa";
        this.version = "1.0.0";
        this.placeholderHandler = (p, identifier) -> {
            AuctionManager auctionManager = AuctionManager.getInstance();
            // A null Bukkit player leaves player null, and the player-based cases below then
            // answer "0".
            APlayer player = p == null ? null : auctionManager.getAuctionPlayer(p.getUniqueId());
            long expired, available;
            try {
                // Splitting on "_" gives the metric as the third part, e.g.
                // "player_recent_earned_week" becomes player, recent, earned, week; bare
                // "player_recent_" splits into only two parts, so the length check sends it to the
                // switch.
                if (identifier.startsWith("player_recent_") && identifier.split("_").length >= 3) {
                    if (player == null)
                        return "0";
                    String string = identifier.split("_")[2];
                    switch (string) {
                        case "earned":
                            // Sums the prices of SOLD entries within the period;
                            // "player_recent_earned" with no fourth part sums every SOLD entry,
                            // because matchesPeriod then returns true.
                            return AuctionUtils.formatNumber(player.getRecentAuctions().stream()
                                    .filter(recent -> RecentAuctionType.SOLD == recent.getType() && matchesPeriod(recent, identifier))
                                    .mapToDouble(ARecent::getPrice).sum());
                        case "spent":
                            return AuctionUtils.formatNumber(player.getRecentAuctions().stream()
                                    .filter(recent -> RecentAuctionType.BOUGHT == recent.getType() && matchesPeriod(recent, identifier))
                                    .mapToDouble(ARecent::getPrice).sum());
                        default:
                            // Any other third part must name a RecentAuctionType, e.g.
                            // "player_recent_sold" counts SOLD entries with no period filter; an
                            // unknown name makes valueOf throw IllegalArgumentException, which the
                            // catch swallows, and the name then matches no case below and yields
                            // "".
                            RecentAuctionType finalType = RecentAuctionType.valueOf(string.toUpperCase());
                            return AuctionUtils.formatNumber(player.getRecentAuctions().stream()
                                    .filter(recent -> finalType == recent.getType()).count());
                    }
                }
            } catch (Exception ignored) {
            }

            switch (identifier) {
                case "player_auctions":
                    return player == null ? "0" : AuctionUtils.formatNumber(player.getUsedAuctions());
                case "player_available":
                    // -1 stands for the no-player case, so it shares the negative check with a
                    // negative maximum and both give "0".
                    available = player == null ? -1 : player.getMaximumAuctions();

                    if (available < 0)
                        return "0";

                    // Long.MAX_VALUE is shown through getPrettyMaximumAuctions instead of a
                    // subtraction; otherwise the result is maximum minus used, e.g. 5 - 2 gives
                    // "3".
                    if (available == Long.MAX_VALUE)
                        return player.getPrettyMaximumAuctions();

                    return AuctionUtils.formatNumber(available - player.getUsedAuctions());
                case "player_maxauctions":
                    return player == null ? "0" : player.getPrettyMaximumAuctions();
                case "player_expired":
                    return player == null ? "0" : AuctionUtils.formatNumber(player.getPlayerAuctions().stream()
                            .filter(Auction::hasExpired).count());
                case "server_auctions":
                    // Counts listings from all players that have not expired yet.
                    expired = auctionManager.getPlayerAuctions().stream()
                            .filter(auction -> !auction.hasExpired()).count();
                    return AuctionUtils.formatNumber(expired);
                case "player_recent":
                    return player == null ? "0" : AuctionUtils.formatNumber(player.getRecentAuctions().size());
                default:
                    try {
                        // The third underscore part names the category, e.g.
                        // "server_auctions_tools" looks up "tools"; other names, unknown
                        // categories and any exception all give "".
                        if (!identifier.startsWith("server_auctions_") || identifier.split("_").length < 3)
                            return "";
                        ACategory category = auctionManager.getAuctionCategory(identifier.split("_")[2]);
                        if (category == null)
                            return "";
                        expired = category.getAuctions().stream().filter(auction -> !auction.hasExpired()).count();
                        return AuctionUtils.formatNumber(expired);

                    } catch (Exception ignored) {
                    }
                    return "";

            } // switch
        };
    }

    /**
     * Reads the period from the fourth underscore part; when there is no fourth part, the
     * ArrayIndexOutOfBoundsException makes the entry match, and so does an unrecognised period.
     */
    private boolean matchesPeriod(ARecent recent, String identifier) {
        try {
            String period = identifier.split("_")[3];
            // cal1 holds the current time and cal2 the entry's date, read as epoch milliseconds,
            // both in the default time zone and locale.
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(new Date());

            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(new Date(recent.getAuctionDate()));
            switch (period) {
                case "day":
                    // Era and year are compared together with day of year, because the same day
                    // number a year apart would otherwise match.
                    boolean sameDay = cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                            cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                            cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
                    return sameDay;
                case "week":
                    // WEEK_OF_YEAR follows the default locale's week rules and belongs to the
                    // week-based year, so that year is compared, not the calendar year.
                    boolean sameWeek = cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                            cal1.getWeekYear() == cal2.getWeekYear() &&
                            cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR);
                    return sameWeek;
                case "month":
                    // Month numbers repeat every year, so the year and era have to match as well.
                    boolean sameMonth = cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                            cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                            cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
                    return sameMonth;
                case "year":
                    boolean sameYear = cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                            cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
                    return sameYear;
                default:
                    return true;
            }
        } catch (ArrayIndexOutOfBoundsException ignored) {
            return true;
        }
    }
}
