/*
 * Drives a console-hosted server through whole auction jobs. Each test starts with players() and
 * then sends host commands through run, whose returned text the assertions search for chat lines,
 * balances and inventory listings. prepare edits the shipped config so that bidding auctions last
 * an hour, sales take a 10 % cut, one purchase is allowed within the purchase-limit time, and a
 * /pa cancel leaves the item to be collected. The My auctions menu is set to return a cancelled
 * item at once. Every balance asserted below starts from the 1000 that players() gives each
 * player.
 */
package com.obsavex.playerauctions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;

import com.obsavex.stubs.consolehost.ConsoleHost;

import org.junit.jupiter.api.Test;

/**
 * The auction jobs of the data layer, as players run them: sell, buy, bid, cancel and collect,
 * with the money moved through Vault and the item through inventories.
 */
class AuctionJobsTest extends ServerTest {

    /**
     * Each pair of strings is a piece of shipped text followed by the text put in its place, so a
     * pair stops matching if the shipped text changes.
     */
    @Override
    protected void prepare(Path server) throws IOException {
        // Bidding auctions run one hour; sales (not bids) give the seller 90 %.
        config(server, "    expire-time: 24", "    expire-time: 1",
                "    percentage-cut: -1", "    percentage-cut: 10",
                "    purchase-limit: -1", "    purchase-limit: 1",
                "    purchase-limit-time: -1", "    purchase-limit-time: 3600",
                "    cancel-command-collect: true", "    cancel-command-collect: false");
        // Cancelling from "My auctions" removes the auction and hands the item back at once.
        resource(server, "myauctions.yml", "  name: 'myauctions'", "  name: 'myauctions'\n  cancel-collect: true");
    }

    private void players() {
        run("wait 40", "join Steve", "join Alex");
        run("join Bob");
        for (String player : new String[]{"Steve", "Alex", "Bob"}) {
            // limit.2 lets each player hold two listings at once, which
            // theLimitPermissionCapsTheListings relies on; every player then gets 1000 money, the
            // base of each balance asserted below.
            for (String node : new String[]{"sell", "bid", "open", "purchase", "limit.2", "cancel", "collect"})
                run("perm " + player + " pa." + node);
            run("money " + player + " 1000");
        }
    }

    /** Alex opens the auction house, picks the category "All items" and clicks the first auction. */
    private void openFirstAuction() {
        openAllItems("Alex");
        // The 5-tick wait lets the auction's menu open before the tests click slot 26 to confirm.
        run("click Alex 0", "wait 5");
    }

    @Test
    void aSaleBoughtFromTheMenuPaysTheSellerLessTheCut() {
        players();
        String sold = run("hand Steve DIAMOND_SWORD 1", "Steve /pa sell 100", "wait 20", "inv Steve");
        assertTrue(sold.contains("You put 1 x Diamond Sword up for sale for $100"), sold);
        // The sold item leaves the seller's hand as soon as it is listed.
        assertTrue(sold.contains("[inv Steve] empty"), sold);

        openFirstAuction();
        String bought = run("click Alex 26", "wait 20", "money Steve", "money Alex", "inv Alex");
        assertTrue(bought.contains("[Alex] [Auctions] You bought 1 x Diamond Sword for $100."), bought);
        // The seller gets 1000 + 100 less the 10 % cut = 1090, while the buyer pays the full
        // price: 1000 - 100 = 900.
        assertTrue(bought.contains("[money Steve] 1090.0"), bought);
        assertTrue(bought.contains("[money Alex] 900.0"), bought);
        assertTrue(bought.contains("[inv Alex] 0: DIAMOND_SWORD x1"), bought);
    }

    @Test
    void aSellerWhoIsAwayIsToldOnJoinAndTheRestStaysListed() {
        players();
        // Steve quits before the purchase, so news of the sale can only reach him when he next
        // joins.
        run("hand Steve DIAMOND 2", "Steve /pa sell 50", "wait 20", "quit Steve");
        openFirstAuction();
        // The confirm menu starts at one item: half the stack for half the price.
        run("click Alex 26", "wait 20");
        String back = run("join Steve", "wait 40", "money Steve") + openAllItems("Alex") + run("view Alex");
        // Half of the 2-diamond, $50 listing is $25; less the 10 % cut that is $22.50, and 1000 +
        // 22.5 = 1022.5.
        assertTrue(back.contains("[Steve] [Auctions] Alex bought 1 x Diamond from you for $22.50."), back);
        assertTrue(back.contains("[money Steve] 1022.5"), back);
        // The diamond that was not bought stays listed in slot 0.
        assertTrue(back.contains("0: DIAMOND x1"), back);
    }

    @Test
    void theTopBidIsHeldThenPaidToTheSellerWhenTheAuctionEnds() {
        players();
        // Once the bid is taken Alex holds less than it: the minute timer must not drop the bid.
        run("money Alex 150");
        run("hand Steve GOLDEN_APPLE 3", "Steve /pa bid 100", "wait 20");
        openFirstAuction();
        // With the extra click on slot 16, the bid comes to $111, and it is taken from Alex at
        // once: 150 - 111 = 39.
        String bid = run("click Alex 16", "click Alex 26", "wait 20", "money Alex");
        assertTrue(bid.contains("[Alex] [Auctions] You bid $111 on Golden Apple."), bid);
        assertTrue(bid.contains("[money Alex] 39.0"), bid);

        // 72000 ticks is one hour at 20 ticks a second, the configured expire-time. The seller
        // gets the whole 111 (1000 + 111 = 1111) because the cut applies only to sales, and Alex's
        // balance does not move again.
        String ended = run("wait 72000", "money Steve", "money Alex");
        assertTrue(ended.contains("[Alex] [Auctions] You won 3 x Golden Apple for $111."), ended);
        assertTrue(ended.contains("[money Steve] 1111.0"), ended);
        assertTrue(ended.contains("[money Alex] 39.0"), ended);
    }

    @Test
    void aCancelledAuctionComesBackToTheSeller() {
        players();
        run("hand Steve STONE 5", "Steve /pa sell 10", "wait 20");
        // With cancel-command-collect off, /pa cancel leaves the stone waiting for /pa collect
        // instead of returning it.
        String cancelled = run("Steve /pa cancel", "wait 20", "Steve /pa collect", "wait 20", "inv Steve");
        assertTrue(cancelled.contains("Your auctions were cancelled."), cancelled);
        assertTrue(cancelled.contains("You collected 1 expired auctions."), cancelled);
        assertTrue(cancelled.contains("[inv Steve] 0: STONE x5"), cancelled);
    }

    @Test
    void onlyAnAdminCancelsAnAuctionWithBidsAndTheBidIsRefunded() {
        players();
        run("hand Steve GOLDEN_APPLE 3", "Steve /pa bid 100", "wait 20");
        openFirstAuction();
        run("click Alex 16", "click Alex 26", "wait 20");
        // While the auction has a bid, its seller cannot cancel it without pa.admin.cancel.
        String refused = run("Steve /pa cancel", "wait 20");
        assertTrue(refused.contains("You can't cancel an auction that has bids.")
                && !refused.contains("Your auctions were cancelled."), refused);

        // With pa.admin.cancel, clicking the auction in My auctions cancels it, and Alex's held
        // bid is returned in full.
        String cancelled = run("perm Steve pa.admin.cancel", "Steve /pa open myauctions", "wait 10", "click Steve 0",
                "wait 20", "money Alex");
        assertTrue(cancelled.contains("[money Alex] 1000.0"), cancelled);
    }

    @Test
    void theLimitPermissionCapsTheListings() {
        players();
        // A negated limit permission does not raise the limit.
        run("perm Steve pa.limit.9 false");
        String listed = run("hand Steve STONE 1", "Steve /pa sell 1", "wait 20", "hand Steve DIRT 1", "Steve /pa sell 1",
                "wait 20", "hand Steve SAND 1", "Steve /pa sell 1", "wait 20", "inv Steve");
        // Splitting with a -1 limit keeps a trailing empty piece, so the piece count less one is
        // exactly how often "up for sale" appears: two listings, the limit.2 cap.
        assertEquals(2, listed.split("up for sale", -1).length - 1, listed);
        // The third item is refused and stays in Steve's inventory.
        assertTrue(listed.contains("[inv Steve] 0: SAND x1"), listed);
    }

    @Test
    void aListedItemComesBackFromTheDatabaseAfterARestart() {
        players();
        run("hand Steve DIAMOND_SWORD 1", "Steve /pa sell 100", "wait 20");
        // The host is stopped and started on the same server folder, so the listing can only come
        // from storage; players() runs again so the players join the new host with their
        // permissions and money.
        this.host.stop();
        this.host = ConsoleHost.start(this.server);
        players();
        openFirstAuction();
        String bought = run("click Alex 26", "wait 20", "inv Alex");
        assertTrue(bought.contains("[inv Alex] 0: DIAMOND_SWORD x1"), bought);
    }

    @Test
    void anOutbidBidderGetsTheirMoneyBack() {
        players();
        run("hand Steve GOLDEN_APPLE 3", "Steve /pa bid 100", "wait 20");
        openFirstAuction();
        // Alex confirms without raising and holds the opening bid; Bob then raises with slot 16
        // and pays 112, and Alex's held money comes back.
        run("click Alex 26", "wait 20");
        openAllItems("Bob");
        run("click Bob 0", "wait 5", "click Bob 16", "click Bob 26", "wait 20");
        String refunded = run("money Alex", "money Bob");
        assertTrue(refunded.contains("[money Alex] 1000.0"), refunded);
        assertTrue(refunded.contains("[money Bob] 888.0"), refunded);
    }

    @Test
    void aSecondPurchaseWithinTheWindowIsRefused() {
        players();
        run("hand Steve DIAMOND 2", "Steve /pa sell 50", "wait 20");
        openFirstAuction();
        // Alex buys one diamond for $25, leaving 975 and using up the single purchase allowed
        // within the purchase-limit time.
        run("click Alex 26", "wait 20");
        openFirstAuction();
        String refused = run("click Alex 26", "wait 20", "money Alex");
        assertTrue(refused.contains("You have bought too much lately"), refused);
        // The refused purchase takes no money.
        assertTrue(refused.contains("[money Alex] 975.0"), refused);
    }

    @Test
    void anUncollectedAuctionIsPurgedAfterItsTime() {
        players();
        run("hand Steve STONE 5", "Steve /pa sell 10", "wait 20", "Steve /pa cancel", "wait 20");
        // purge-expire is 30 minutes: the timer takes a minute off each 1200 ticks.
        String purged = run("wait 40000", "Steve /pa collect", "wait 20");
        // 40000 ticks hold 33 whole 1200-tick minutes, more than the 30, so the cancelled stone is
        // gone before the collect.
        assertTrue(purged.contains("You have no expired auctions."), purged);
    }
}
