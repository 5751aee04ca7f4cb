/*
 * Drives each screen of the plug-in through clicks and typed chat lines, and checks the views,
 * messages, balances and inventories that result. Before start-up, prepare edits the shipped
 * files: it adds a second ExcellentEconomy currency, view requirements on the expired button,
 * click requirements on refresh and a close action on the preview. Each test calls players(),
 * mostly lists items as Steve and browses as Alex. click() bundles a click, a wait and a view, so
 * each step returns the screen it leads to. Two tests register their own console lines on
 * ConsoleHost to fill or seed an inventory directly.
 */
package com.obsavex.playerauctions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obsavex.stubs.consolehost.ConsoleHost;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/**
 * The screens as players use them: each test opens one screen and clicks its buttons.
 */
class MenuJobsTest extends ServerTest {

    @Override
    protected void prepare(Path server) throws IOException {
        // ExcellentEconomy gets a second internal currency, so the currency button has one to
        // step through.
        resource(server, "expansions.yml", "      gold: \"%price% Gold\"", "      gold: \"%price% Gold\"\n      silver: \"%price% Silver\"");
        // The expired button shows only to players with $500 and pa.expired; a click on refresh
        // greets Steve and turns away everyone else.
        resource(server, "pauction.yml",
                "      name: '&eExpired auctions'", "      name: '&eExpired auctions'\n"
                        + "      view-requirements:\n"
                        + "        rich: {type: has_money, amount: 500, cached: false}\n"
                        + "        member: {type: has_permission, permission: pa.expired, cached: false}\n"
                        + "        guest: {type: has_permission, permission: pa.vip, inverted: true, cached: false}",
                "      name: '&eRefresh'", "      name: '&eRefresh'\n"
                        + "      click-requirements:\n"
                        + "        steve:\n"
                        + "          type: string_equals\n"
                        + "          input: '%player%'\n"
                        + "          output: Steve\n"
                        + "          cached: false\n"
                        + "          success-commands: ['[message] Welcome back']\n"
                        + "          deny-commands: ['[message] Steve only']\n"
                        + "      commands: ['[message] Refreshing']",
                "    title: '&8Preview'", "    title: '&8Preview'\n    close-actions: ['[message] Preview closed']");
    }

    /**
     * limit.2 caps each player at two auctions, which My auctions shows as one used, one free and
     * one red slot.
     */
    private void players(String... names) {
        run("wait 40");
        for (String player : names) {
            run("join " + player);
            for (String node : new String[]{"sell", "bid", "auction", "open", "purchase", "limit.2", "cancel", "collect", "expired"})
                run("perm " + player + " pa." + node);
            run("money " + player + " 1000");
        }
    }

    /** The player opens the auction house on the category "All items". */
    private String house(String player) {
        // The output of openAllItems comes first, then the view of the screen it left open.
        return openAllItems(player) + run("view " + player);
    }

    private String click(String player, String slot) {
        // The wait lets the click be handled before the view, so the view shows the screen the
        // click leads to.
        return run("click " + player + " " + slot, "wait 10", "view " + player);
    }

    @Test
    void theAuctionHousePagesSortsAndSwitchesCategories() {
        players("Steve", "Alex");
        // limit.50 lets Steve hold all 46 listings, well past the limit.2 given by players().
        run("perm Steve pa.limit.50");
        // 46 listings at $1 to $46 fill page 1's slots 0 to 44 and leave one over for page 2. So
        // slot 44 shows $45 and page 2 starts with $46.
        for (int price = 1; price <= 46; price++) run("hand Steve DIRT 1", "Steve /pa sell " + price, "wait 6");
        String first = house("Alex");
        assertTrue(first.contains("title: Auction House (1/2)"), first);
        assertTrue(first.contains("44: DIRT x1 lore=[\"Seller: Steve\", \"Price: $45\""), first);

        // Slot 53 goes to the next page and 45 to the previous one; next on the last page stays on
        // 2/2.
        String second = click("Alex", "53");
        assertTrue(second.contains("title: Auction House (2/2)") && second.contains("0: DIRT x1 lore=[\"Seller: Steve\", \"Price: $46\""), second);
        assertTrue(click("Alex", "53").contains("title: Auction House (2/2)"));
        assertTrue(click("Alex", "45").contains("title: Auction House (1/2)"));

        // Slot 46 changes the sort; Newest first puts the $46 dirt in slot 0, and a right-click
        // gives Oldest first.
        String sorted = click("Alex", "46");
        assertTrue(sorted.contains("Sorted by: Newest first") && sorted.contains("0: DIRT x1 lore=[\"Seller: Steve\", \"Price: $46\""), sorted);
        assertTrue(click("Alex", "46 right").contains("Sorted by: Oldest first"));

        // The swapper goes on to "Blocks" (dirt is one); right-click goes back.
        String blocks = click("Alex", "48");
        assertTrue(blocks.contains("\"> Blocks\"") && blocks.contains("title: Auction House (1/2)"), blocks);
        assertTrue(click("Alex", "48 right").contains("\"> All items\""));
        // The category button shows the category screen; "Tools" holds no dirt.
        assertTrue(click("Alex", "47").contains("title: Categories"));
        // Slot 15 of the category screen is Tools; with no dirt in it the page count is 0/0.
        assertTrue(click("Alex", "15").contains("title: Auction House (0/0)"));

        String refreshed = run("click Alex 48", "wait 10", "click Alex 53", "wait 10", "click Alex 49", "wait 10", "view Alex");
        assertTrue(refreshed.contains("title: Auction House (1/2)"), refreshed);
    }

    @Test
    void myAuctionsShowFreeSlotsCancelToExpiredWhereAClickCollects() {
        players("Steve", "Alex");
        run("hand Steve DIAMOND 5", "Steve /pa sell 100", "wait 6", "hand Steve GOLD_INGOT 3", "Steve /pa sell 30", "wait 6");
        // Shift-right by someone else buys as any other click would; by the seller it cancels.
        house("Steve");
        // The seller's shift-right cancels the diamonds; the test finds them again in expired
        // below.
        String cancelled = click("Steve", "0 shift_right");
        assertFalse(cancelled.contains("DIAMOND"), cancelled);

        // Slot 51 opens My auctions: the remaining gold, then one free slot and one red slot for
        // the limit of 2.
        String mine = click("Steve", "51");
        assertTrue(mine.contains("0: GOLD_INGOT x3"), mine);
        assertTrue(mine.contains("1: LIME_STAINED_GLASS_PANE x1 name=\"Free auction slot\""), mine);
        assertTrue(mine.contains("2: RED_STAINED_GLASS_PANE x1 name=\"Auction limit reached\""), mine);
        // Clicking the gold there cancels it too, so both slots turn free.
        String emptied = click("Steve", "0");
        assertTrue(emptied.contains("0: LIME_STAINED_GLASS_PANE") && emptied.contains("1: LIME_STAINED_GLASS_PANE"), emptied);

        // From My auctions, slot 51 leads on to expired, which now holds both cancelled listings
        // on one page.
        String expired = click("Steve", "51");
        assertTrue(expired.contains("title: Expired Auctions (1/1)"), expired);
        assertTrue(expired.contains("DIAMOND x5") && expired.contains("GOLD_INGOT x3"), expired);
        // Each click on slot 0 collects the first entry, and the next entry then moves into slot
        // 0, so two clicks take both.
        run("click Steve 0", "wait 10", "click Steve 0", "wait 10");
        String collected = run("view Steve", "inv Steve");
        assertTrue(collected.contains("title: Expired Auctions (0/0)"), collected);
        assertTrue(collected.contains("DIAMOND x5") && collected.contains("GOLD_INGOT x3"), collected);
        // Back in the house nothing of it is listed any more.
        assertTrue(click("Steve", "49").contains("title: Auction House (0/0)"));
    }

    @Test
    void theBiddingMenuCountsTheBidTakesOneTypedAndPlacesIt() {
        players("Steve", "Alex");
        run("hand Steve GOLD_INGOT 3", "Steve /pa bid 50", "wait 6");
        house("Alex");
        // The bid menu opens at $51, one dollar above the $50 start.
        assertTrue(click("Alex", "0").contains("26: LIME_WOOL x1 name=\"Bid $51\""));
        run("click Alex 15", "wait 2", "click Alex 16", "wait 2");
        // Three button clicks move the bid from $51 to $61, and the lore shows $1,000 minus 61 =
        // $939 left.
        String counted = click("Alex", "11");
        assertTrue(counted.contains("name=\"Bid $61\" lore=[\"Balance: $1,000\", \"Left after the bid: $939\"]"), counted);
        // Slot 18 leaves the menu and returns to the house.
        assertTrue(click("Alex", "18").contains("title: Auction House"));

        run("click Alex 0", "wait 10");
        String typed = run("click Alex 22", "wait 5", "view Alex", "Alex 80", "wait 10", "view Alex");
        assertTrue(typed.contains("Type your bid in the chat.") && typed.contains("no open inventory"), typed);
        assertTrue(typed.contains("name=\"Bid $80\""), typed);
        // Placing the bid takes the $80 at once: 1000 - 80 = 920.
        String bid = run("click Alex 26", "wait 20", "money Alex", "view Alex");
        assertTrue(bid.contains("[Alex] [Auctions] You bid $80 on Gold Ingot."), bid);
        assertTrue(bid.contains("[money Alex] 920.0") && bid.contains("\"Top bidder: Alex\""), bid);
    }

    @Test
    void thePurchaseConfirmCountsItemsTakesATypedAmountAndBuys() {
        players("Steve", "Alex");
        run("hand Steve DIAMOND 10", "Steve /pa sell 100", "wait 6");
        house("Alex");
        // Ten diamonds for $100 is $10 each, and the menu starts at one.
        assertTrue(click("Alex", "0").contains("name=\"Buy 1 for $10\""));
        run("click Alex 15", "wait 2", "click Alex 15", "wait 2");
        String counted = click("Alex", "11");
        // The clicks leave an amount of 2: $20, with $980 left after the purchase.
        assertTrue(counted.contains("13: DIAMOND x2") && counted.contains("name=\"Buy 2 for $20\" lore=[\"Balance: $1,000\", \"Left after the purchase: $980\"]"), counted);
        assertTrue(click("Alex", "18").contains("title: Auction House"));

        // A typed amount above what the auction holds buys all of it.
        run("click Alex 0", "wait 10", "click Alex 22", "wait 5", "Alex 50", "wait 10");
        assertTrue(run("view Alex").contains("name=\"Buy 10 for $100\""));
        String bought = run("click Alex 26", "wait 20", "money Alex", "inv Alex", "view Alex");
        assertTrue(bought.contains("[Alex] [Auctions] You bought 10 x Diamond for $100."), bought);
        assertTrue(bought.contains("[money Alex] 900.0") && bought.contains("[inv Alex] 0: DIAMOND x10"), bought);
        // All ten were bought, so the house holds nothing.
        assertTrue(bought.contains("title: Auction House (0/0)"), bought);
    }

    @Test
    void theStartAuctionMenuSwitchesTypeAndCurrencyTakesPriceAndAmountAndLists() {
        players("Steve", "Alex");
        // The start menu opens on fixed price in Money, with no cost and the $1,000 balance
        // unchanged.
        String opened = run("hand Steve DIAMOND 10", "Steve /pa auction", "wait 5", "view Steve");
        assertTrue(opened.contains("20: EMERALD x1 name=\"Type: fixed price\""), opened);
        assertTrue(opened.contains("\"Cost: $0\", \"Balance after: $1,000\""), opened);
        assertTrue(opened.contains("24: SUNFLOWER x1 name=\"Currency: Money\""), opened);
        // Slot 20 toggles the type between fixed price and bidding.
        assertTrue(click("Steve", "20").contains("20: CLOCK x1 name=\"Type: bidding\""));
        // A typed price reopens the menu on the chosen type.
        assertTrue(run("click Steve 13", "wait 5", "Steve 1", "wait 10", "view Steve").contains("20: CLOCK"));
        assertTrue(click("Steve", "20").contains("20: EMERALD"));

        // One round of the currency button: each currency once, ExcellentEconomy's gold and
        // silver in a row, then Vault again.
        List<String> prices = new ArrayList<>();
        // Clicks the currency button up to 12 times and stops once the price reads $1 again; the 1
        // is the price typed above.
        for (int i = 0; i < 12 && !prices.contains("$1"); i++) {
            String view = click("Steve", "24");
            // 13 is the length of name="Price: , so the cut runs from after it up to the quote
            // before the lore.
            prices.add(view.substring(view.indexOf("name=\"Price: ") + 13, view.indexOf("\" lore=[\"Click to type a price")));
            // Any price not in dollars must show a gold ingot on the currency button.
            if (!prices.get(prices.size() - 1).startsWith("$")) assertTrue(view.contains("24: GOLD_INGOT"), view);
        }
        assertEquals("$1", prices.get(prices.size() - 1), prices.toString());
        // Silver, added in prepare, must come right after Gold.
        assertEquals(prices.indexOf("1 Gold") + 1, prices.indexOf("1 Silver"), prices.toString());
        assertTrue(prices.contains("1 Diamonds") && prices.contains("1 Gems"), prices.toString());

        // Slot 13 takes a typed price and slot 22 a typed amount; each chat line reopens the menu,
        // here with 250 and 4.
        String priced = run("click Steve 13", "wait 5", "Steve 250", "wait 10", "click Steve 22", "wait 5", "Steve 4", "wait 10", "view Steve");
        assertTrue(priced.contains("13: OAK_SIGN x1 name=\"Price: $250\"") && priced.contains("4: DIAMOND x4"), priced);
        String listed = run("click Steve 26", "wait 20", "inv Steve");
        assertTrue(listed.contains("[Steve] [Auctions] You put 4 x Diamond up for sale for $250."), listed);
        // Four of the ten diamonds were listed, so six stay in hand.
        assertTrue(listed.contains("[inv Steve] 0: DIAMOND x6"), listed);
    }

    @Test
    void theBackpackKeepsWhatDidNotFitUntilAClickTakesIt() {
        players("Steve", "Alex");
        // Registers the console line 'fill <player> <material|none>', which sets or clears all 36
        // storage slots so that a purchase cannot fit.
        ConsoleHost.registerLine("fill", (host, args) -> {
            // The 36 slots of the player's own inventory.
            for (int slot = 0; slot < 36; slot++)
                Bukkit.getPlayerExact(args[0]).getInventory().setItem(slot, args[1].equals("none") ? null : new ItemStack(Material.matchMaterial(args[1])));
        });
        run("hand Steve DIAMOND 5", "Steve /pa sell 100", "wait 6", "fill Alex STONE");
        house("Alex");
        // The four clicks on slot 15 raise the amount from 1 to all 5 diamonds before slot 26
        // buys.
        String bought = run("click Alex 0", "wait 10", "click Alex 15", "wait 2", "click Alex 15", "wait 2", "click Alex 15", "wait 2",
                "click Alex 15", "wait 2", "click Alex 26", "wait 20");
        // The count is of stacks, not of items.
        assertTrue(bought.contains("[Alex] [Auctions] 1 items went to your backpack (1 items in it)."), bought);

        String packed = run("Alex /pa open backpack", "wait 10", "view Alex");
        assertTrue(packed.contains("0: DIAMOND x5 lore=[\"Amount: 5\", \"Click to claim\"]"), packed);
        // While the inventory is still full the claim is refused and the stack stays in the
        // backpack.
        assertTrue(click("Alex", "0").contains("Your inventory is full."));
        run("fill Alex none");
        // Once the inventory is emptied, the claim moves the stack into slot 0 and the backpack is
        // left empty.
        String taken = run("click Alex 0", "wait 10", "view Alex", "inv Alex");
        assertTrue(taken.contains("title: Backpack (0/0)") && taken.contains("[inv Alex] 0: DIAMOND x5"), taken);
    }

    @Test
    void openingAnInventoryClearsMenuItemsLeftInThePlayersOwn() {
        players("Steve");
        // Puts into slot 0 a stone tagged with the playerauctions menu-item key, as a menu item
        // left in the player's inventory would be.
        ConsoleHost.registerLine("menuitem", (host, args) -> {
            ItemStack item = new ItemStack(Material.STONE);
            ItemMeta meta = item.getItemMeta();
            meta.getPersistentDataContainer().set(new NamespacedKey("playerauctions", "menu-item"), PersistentDataType.STRING, "");
            item.setItemMeta(meta);
            Bukkit.getPlayerExact(args[0]).getInventory().setItem(0, item);
        });
        String out = run("menuitem Steve", "inv Steve", "Steve /pa", "wait 10", "inv Steve");
        // The stone is there before /pa and gone once the menu has opened.
        assertTrue(out.contains("[inv Steve] 0: STONE x1") && out.contains("[inv Steve] empty"), out);
    }

    @Test
    void aRightClickPreviewsAFilledBoxAndClosingGoesBack() {
        players("Steve", "Alex");
        // boxfill fills the box in hand: 70 gold ingots show in the preview as stacks of 64 and 6.
        run("hand Steve SHULKER_BOX 1", "boxfill Steve DIAMOND 5", "boxfill Steve GOLD_INGOT 70", "Steve /pa sell 100", "wait 6",
                "hand Steve RED_SHULKER_BOX 1", "Steve /pa sell 50", "wait 6");
        String listed = house("Alex");
        assertTrue(listed.contains("\"Left-click to buy\", \"Right-click to preview\"") && listed.contains("1: RED_SHULKER_BOX"), listed);
        // An empty box has nothing to preview: the house stays open.
        assertTrue(click("Alex", "1 right").contains("title: Auction House (1/1)"));

        String preview = click("Alex", "0 right");
        assertTrue(preview.contains("title: Preview") && preview.contains("0: DIAMOND x5"), preview);
        assertTrue(preview.contains("1: GOLD_INGOT x64") && preview.contains("2: GOLD_INGOT x6"), preview);
        // Closing the preview runs the close action added in prepare and reopens the house.
        String closed = run("close Alex", "wait 10", "view Alex");
        assertTrue(closed.contains("[Alex] Preview closed") && closed.contains("title: Auction House (1/1)"), closed);
    }

    @Test
    void recentScreensOpenByType() {
        players("Steve", "Alex");
        run("hand Steve DIAMOND 10", "Steve /pa sell 100", "wait 6");
        house("Alex");
        // Alex buys one diamond for $10, recorded as bought for Alex and sold for Steve.
        run("click Alex 0", "wait 10", "click Alex 26", "wait 20");
        String bought = run("Alex /pa open bought", "wait 10", "view Alex");
        assertTrue(bought.contains("title: Recent: bought (1/1)") && bought.contains("0: DIAMOND x1 lore=[\"Bought for $10\""), bought);
        String sold = run("Steve /pa open sold", "wait 10", "view Steve");
        assertTrue(sold.contains("title: Recent: sold (1/1)") && sold.contains("\"Sold for $10\""), sold);
        // Removing an entry needs pa.recent.remove.
        assertTrue(click("Steve", "0").contains("You don't have permission (pa.recent.remove)."));
        // With the node granted, the same click removes the entry.
        String removed = run("perm Steve pa.recent.remove", "click Steve 0", "wait 10", "view Steve");
        assertTrue(removed.contains("title: Recent: sold (0/0)"), removed);
        assertTrue(click("Steve", "49").contains("title: Auction House"));
    }

    @Test
    void aMaxOfZeroRecentsKeepsNoneAndThePurchaseGoesThrough() throws IOException {
        // The file is changed while the server runs; the pa reload below makes the plug-in read
        // it.
        resource(this.server, "lang/en.yml", "  max-auctions: 50", "  max-auctions: 0");
        players("Steve", "Alex");
        run("console pa reload", "wait 40", "hand Steve DIAMOND 10", "Steve /pa sell 100", "wait 6");
        house("Alex");
        String out = run("click Alex 0", "wait 10", "click Alex 26", "wait 20", "inv Alex", "Alex /pa open bought", "wait 10", "view Alex");
        assertTrue(out.contains("[inv Alex] 0: DIAMOND x1"), out);
        assertTrue(out.contains("title: Recent: bought (0/0)"), out);
        // The purchase must go through with nothing kept, and no IndexOutOfBoundsException may
        // show in the output.
        assertFalse(out.contains("IndexOutOfBoundsException"), out);
    }

    @Test
    void aListingFeeIsConfirmedInTheAuctionConfirmMenu() throws IOException {
        // A listing fee of 5, read after the reload below, makes /pa sell ask for confirmation
        // first.
        config(this.server, "      sell-price: 0", "      sell-price: 5");
        players("Steve");
        run("console pa reload", "wait 40");
        String asked = run("hand Steve STONE 3", "Steve /pa sell 10", "wait 10", "view Steve");
        assertTrue(asked.contains("title: Confirm your auction"), asked);
        // Slot 15 declines: the stones stay and no fee is charged.
        String denied = run("click Steve 15", "wait 10", "inv Steve", "money Steve");
        assertTrue(denied.contains("[inv Steve] 0: STONE x3") && denied.contains("[money Steve] 1000.0"), denied);
        String again = run("Steve /pa sell 10", "wait 10", "view Steve");
        assertTrue(again.contains("title: Confirm your auction"), again);
        // Slot 11 accepts: the stones are listed and the fee leaves 1000 - 5 = 995.
        String accepted = run("click Steve 11", "wait 20", "inv Steve", "money Steve");
        assertTrue(accepted.contains("You put 3 x Stone up for sale for $10"), accepted);
        assertTrue(accepted.contains("[inv Steve] empty") && accepted.contains("[money Steve] 995.0"), accepted);
    }

    @Test
    void viewAndClickRequirementsDecideWhatAPlayerSeesAndWhatAClickRuns() {
        players("Steve", "Alex");
        // Alex is below $500 and Steve lacks pa.expired, so neither sees the barrel in slot 52.
        run("money Alex 100", "perm Steve pa.expired false");
        assertFalse(house("Alex").contains("52: BARREL"));
        assertFalse(house("Steve").contains("52: BARREL"));
        // With both conditions met both see it; granting pa.vip then hides it from Alex through
        // the inverted guest requirement.
        run("money Alex 500", "perm Steve pa.expired true");
        assertTrue(house("Alex").contains("52: BARREL"));
        assertTrue(house("Steve").contains("52: BARREL"));
        run("perm Alex pa.vip");
        assertFalse(house("Alex").contains("52: BARREL"));

        // Slot 49 is refresh; its string_equals requirement compares the clicking player's name
        // with Steve.
        String steve = run("click Steve 49", "wait 10");
        assertTrue(steve.contains("[Steve] Welcome back") && !steve.contains("Steve only"), steve);
        String alex = run("click Alex 49", "wait 10");
        assertTrue(alex.contains("[Alex] Steve only") && !alex.contains("Welcome back"), alex);
        // A button's own commands run only when its click requirements pass.
        assertTrue(steve.contains("[Steve] Refreshing") && !alex.contains("Refreshing"), alex);
    }
}
