/*
 * Checks the /pa root command and its sub-commands from both the player and the console side. Each
 * test joins Steve and Alex, grants Steve the permission nodes it names, runs host commands and
 * searches the returned text. prepare turns the purchase-confirm menu off, so a click buys at once
 * and that menu cannot be opened by name, and makes bidding auctions never expire. tab skips chat
 * entirely and asks the server's command map for the completions of /pa directly.
 */
package com.obsavex.playerauctions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The sub-commands of /pa as players and the console run them: how the root command picks one,
 * what it completes, and each sub-command's own job.
 */
class CommandsTest extends ServerTest {

    @Override
    protected void prepare(Path server) throws IOException {
        // The purchase confirmation is off: a purchase buys at once, and /pa open may not show it.
        resource(server, "purchase-confirm.yml", "  name: 'purchase-confirm'", "  name: 'purchase-confirm'\n  enabled: false");
        // Bidding auctions never end.
        config(server, "    expire-time: 24", "    expire-time: -1");
    }

    /**
     * Only Steve gets the nodes; Alex has none unless a test grants them or makes him an operator.
     */
    private void players(String... nodes) {
        run("wait 40", "join Steve", "join Alex");
        for (String node : nodes) run("perm Steve pa." + node);
    }

    /** What the server completes for the player (null: the console) after "/pa ARGS". */
    private List<String> tab(String player, String... args) {
        // Asks the registered "pa" command for its completions, using the console sender when
        // player is null. The last argument is the word being typed, so an empty string asks for
        // everything at that position.
        return this.host.getServer().getCommandMap().getCommand("pa")
                .tabComplete(player == null ? this.host.getServer().getConsoleSender() : this.host.getPlayer(player), "pa", args);
    }

    @Test
    void dispatchPicksTheLongestNameAndChecksPermissionAndSender() {
        players();
        // amount and blacklist list are refused until the blacklist node is granted. apitokens and
        // an unknown name both fall back to the help, so its open line appears twice. The console
        // then tries a player-only command, and Steve a console-only one.
        String out = run("Steve /pa amount", "Steve /pa blacklist list", "perm Steve pa.blacklist",
                "Steve /pa blacklist list", "Steve /pa blacklist", "Steve /pa apitokens", "Steve /pa nothing",
                "console pa sell 10", "Steve /pa dbexec SELECT 1");
        // Each refusal names the node that was missing.
        assertTrue(out.contains("[Steve] [Auctions] You don't have permission (pa.amount)."), out);
        assertTrue(out.contains("[Steve] [Auctions] You don't have permission (pa.blacklist)."), out);
        // "blacklist list" wins over "blacklist"; "blacklist" alone is the parent's usage.
        assertTrue(out.contains("[Steve] [Auctions] You have blacklisted no one."), out);
        assertTrue(out.contains("[Steve] [Auctions] Incorrect syntax, use: /pa blacklist <add|remove|list>"), out);
        // The REST API is off, so apitokens is disabled: it gets the help, like an unknown name.
        assertEquals(2, out.split("\\[Steve] /pa open \\[menu\\|category]", -1).length - 1, out);
        assertTrue(out.contains("[Auctions] Only players can use this command."), out);
        assertTrue(out.contains("[Steve] [Auctions] Only the console can use this command."), out);
    }

    @Test
    void tabCompletionOffersOnlyTheCommandsTheSenderMayRun() {
        players();
        // Before any node is granted, Steve is offered only commands that need none, such as
        // about; a sub-command he may not run completes to nothing, even past its arguments.
        List<String> before = tab("Steve", "");
        assertTrue(before.contains("about"), before.toString());
        assertFalse(before.contains("open") || before.contains("sell") || before.contains("dbexec"), before.toString());
        assertEquals(List.of(), tab("Steve", "sell", "10", ""));

        run("perm Steve pa.open", "perm Steve pa.sell");
        List<String> after = tab("Steve", "");
        assertTrue(after.contains("open") && after.contains("sell"), after.toString());
        // Once pa.sell is held, the word after the price completes to currency names, Money among
        // them.
        assertTrue(tab("Steve", "sell", "10", "").contains("Money"), tab("Steve", "sell", "10", "").toString());
        // open completes menu and category names.
        assertTrue(tab("Steve", "open", "").containsAll(List.of("playerauction", "blocks", "sold")), tab("Steve", "open", "").toString());
        // The console is offered dbexec, which players are not.
        assertTrue(tab(null, "").contains("dbexec"), tab(null, "").toString());
    }

    @Test
    void openFindsCategoriesAndMenusAndOpensForAnotherPlayer() {
        players("open", "sell", "limit.5");
        // limit.5 lets Steve hold both listings: one block and one item that is not a block.
        run("hand Steve STONE 3", "Steve /pa sell 10", "wait 20", "hand Steve DIAMOND_SWORD 1", "Steve /pa sell 20", "wait 20");
        // The category is named with a capital, unlike its completion, and -page 1 is accepted
        // alongside it.
        String blocks = run("Steve /pa open Blocks -page 1", "wait 20", "view Steve", "close Steve", "wait 20");
        assertTrue(blocks.contains("[view Steve] 0: STONE x3"), blocks);
        assertFalse(blocks.contains("DIAMOND_SWORD"), blocks);
        // The category button's lore names the category being shown.
        assertTrue(blocks.contains("lore=[\"Current: Blocks\"]"), blocks);

        // Runs an unknown name, then -player from Steve without pa.admin.open, then the console
        // without and with -player.
        String other = run("Steve /pa open nothing", "Steve /pa open playerauction -player Alex", "wait 20", "view Alex",
                "console pa open playerauction", "console pa open playerauction -player Alex", "wait 20", "view Alex");
        assertTrue(other.contains("[Steve] [Auctions] That menu or category doesn't exist."), other);
        // Without pa.admin.open the -player option is ignored; the console may use it.
        assertTrue(other.contains("[view Alex] no open inventory"), other);
        assertTrue(other.contains("[Auctions] That player has never joined."), other);
        // Only the console's -player Alex opens the menu for Alex, where the sword follows the
        // stone in slot 1.
        assertTrue(other.contains("[view Alex] 1: DIAMOND_SWORD x1"), other);

        // purchase-confirm is disabled in prepare, so naming it, even with -auction, counts as
        // unknown.
        String confirm = run("close Alex", "wait 5", "Steve /pa open purchase-confirm -auction 1", "wait 20", "view Steve");
        assertTrue(confirm.contains("[Steve] [Auctions] That menu or category doesn't exist."), confirm);
        assertFalse(confirm.contains("Confirm your purchase"), confirm);
    }

    @Test
    void searchShowsTheAuctionsWhoseNameHoldsTheText() {
        players("open", "sell", "search", "limit.5");
        // Lists DIAMOND, DIAMOND_SWORD and STONE; the lower-case search text still matches the
        // Diamond names.
        run("hand Steve DIAMOND 2", "Steve /pa sell 10", "wait 20", "hand Steve DIAMOND_SWORD 1", "Steve /pa sell 20",
                "wait 20", "hand Steve STONE 1", "Steve /pa sell 1", "wait 20");
        // /pa search with no text gives the usage; the stone and sword searches each show their
        // single match in slot 0.
        String found = run("Steve /pa search diamond", "wait 20", "view Steve", "Steve /pa search", "close Steve");
        String stone = run("Steve /pa search stone", "wait 20", "view Steve", "Steve /pa search sword", "wait 20", "view Steve");
        assertTrue(stone.contains("[view Steve] 0: STONE x1") && stone.contains("[view Steve] 0: DIAMOND_SWORD x1"), stone);
        assertTrue(found.contains("[view Steve] 0: DIAMOND x2"), found);
        assertTrue(found.contains("[view Steve] 1: DIAMOND_SWORD x1"), found);
        assertFalse(found.contains("STONE"), found);
        assertTrue(found.contains("\"Current search: diamond\""), found);
        assertTrue(found.contains("[Steve] [Auctions] Incorrect syntax, use: /pa search <text>"), found);
    }

    @Test
    void auctionOpensTheStartMenuWithThePriceGiven() {
        players("auction");
        // The price argument fills the price button, and the held stack appears in slot 4 of the
        // start menu.
        String out = run("hand Steve EMERALD 4", "Steve /pa auction 250", "wait 20", "view Steve");
        assertTrue(out.contains("[view Steve] title: Start an auction"), out);
        assertTrue(out.contains("[view Steve] 4: EMERALD x4"), out);
        assertTrue(out.contains("name=\"Price: $250\""), out);
    }

    @Test
    void cancelTakesOneAuctionByIdAndAnotherPlayersOnlyForAdmins() {
        players("sell", "cancel", "limit.5");
        // Listing ids follow the order of sale: the stone is 1 and the dirt is 2.
        // cancel-command-collect keeps its shipped value here, so Steve's own cancel gives the
        // dirt straight back.
        run("perm Alex pa.cancel", "hand Steve STONE 1", "Steve /pa sell 10", "wait 20", "hand Steve DIRT 1",
                "Steve /pa sell 10", "wait 20");
        String own = run("Steve /pa cancel 2", "wait 20", "inv Steve", "Steve /pa cancel x");
        assertTrue(own.contains("[inv Steve] 0: DIRT x1"), own);
        assertFalse(own.contains("STONE"), own);
        assertTrue(own.contains("[Steve] [Auctions] That is not a valid number."), own);

        // Cancelling another player's auction needs pa.admin.cancel: the first try is refused and
        // the second succeeds.
        String other = run("Alex /pa cancel 1 Steve", "perm Alex pa.admin.cancel", "Alex /pa cancel 1 Steve", "wait 20");
        assertTrue(other.contains("[Alex] [Auctions] You don't have permission (pa.admin.cancel)."), other);
        assertTrue(other.contains("[Alex] [Auctions] Your auctions were cancelled."), other);
        // The admin's cancel leaves the item with its owner, who collects it.
        String items = run("inv Alex", "perm Steve pa.collect", "Steve /pa collect", "wait 20", "inv Steve");
        assertFalse(items.contains("[inv Alex] 0: STONE"), items);
        assertTrue(items.contains("STONE x1"), items);
    }

    @Test
    void aBidOnANeverEndingAuctionLeavesItNeverEnding() {
        players("bid", "limit.5");
        run("op Alex", "money Alex 500", "hand Steve DIAMOND 1", "Steve /pa bid 100", "wait 20");
        // Alex, as an operator, goes through the main menu to the auction and confirms a bid;
        // dbexec then reads the stored expiry straight from the table.
        String out = run("Alex /pa", "wait 5", "click Alex 11", "wait 5", "click Alex 0", "wait 10", "click Alex 26", "wait 20",
                "console pa dbexec SELECT expire FROM playerauctions_auctions", "wait 10");
        assertTrue(out.contains("[Alex] [Auctions] You bid $101 on Diamond."), out);
        // -1 is the never-ending value set in prepare, and the bid leaves it unchanged.
        assertTrue(out.contains("Result 1: expire=-1"), out);
    }

    @Test
    void amountAboutAndAddAuctionsReportAndChangeTheAllowance() {
        players("amount", "limit.5");
        // Steve's limit.5 plus 3 extra makes 8. Taking 10 from 3 extra stops at 0, so the reported
        // change is -3 and the total drops back to 5.
        String out = run("console pa addauctions Steve 3", "wait 20", "Steve /pa amount", "console pa addauctions Steve -10",
                "wait 20", "console pa amount Steve", "console pa addauctions Steve x", "console pa addauctions Nobody 1",
                "Steve /pa about", "op Alex", "Alex /pa amount");
        assertTrue(out.contains("[Auctions] Gave Steve 3 extra auctions, they now have 8."), out);
        assertTrue(out.contains("[Auctions] Gave Steve -3 extra auctions, they now have 5."), out);
        assertTrue(out.contains("[Steve] [Auctions] You use 0 of 8 auctions (extra 3)."), out);
        assertTrue(out.contains("[Auctions] Steve uses 0 of 5 auctions (extra 0)."), out);
        assertTrue(out.contains("[Auctions] Incorrect syntax, use: /pa addauctions <player> <amount>"), out);
        assertTrue(out.contains("[Auctions] That player has never joined."), out);
        // An operator has no cap, which is shown as unlimited.
        assertTrue(out.contains("[Alex] [Auctions] You use 0 of unlimited auctions (extra 0)."), out);
        assertTrue(out.contains("[Steve] [Auctions] The version of this plugin is: v"), out);
    }

    @Test
    void dbexecRunsSqlAndReportsCountsRowsAndErrors() {
        players();
        // INSERT reports one changed row, each SELECT prints its columns as label=value (a
        // repeated label included), the misspelt statement reports its error and the empty one
        // gets the usage.
        String out = run("console pa dbexec CREATE TABLE notes (id INT, text VARCHAR(20))",
                "console pa dbexec INSERT INTO notes VALUES (1, 'hello')", "console pa dbexec SELECT * FROM notes",
                "console pa dbexec SELEKT", "console pa dbexec", "console pa dbexec SELECT 1 AS n, 2 AS n");
        assertTrue(out.contains("[Auctions] The statement changed 1 rows."), out);
        assertTrue(out.contains("[Auctions] Result 1: n=1, n=2"), out);
        assertTrue(out.contains("[Auctions] Result 1: id=1, text=hello"), out);
        assertTrue(out.contains("[Auctions] The statement failed: "), out);
        assertTrue(out.contains("[Auctions] Incorrect syntax, use: /pa dbexec <sql>"), out);
    }

    @Test
    void reloadKeepsTheCommandsAndTheAuctions() {
        players("open", "sell", "amount", "limit.5");
        run("hand Steve STONE 1", "Steve /pa sell 10", "wait 20");
        // The first reload is refused without pa.admin.reload; after the granted reload, the
        // amount still counts Steve's one listing against limit.5.
        String out = run("Steve /pa reload", "perm Steve pa.admin.reload", "Steve /pa reload", "wait 40", "Steve /pa amount");
        assertTrue(out.contains("[Steve] [Auctions] You don't have permission (pa.admin.reload)."), out);
        assertTrue(out.contains("[Steve] [Auctions] Reloaded."), out);
        assertTrue(out.contains("[Steve] [Auctions] You use 1 of 5 auctions (extra 0)."), out);
    }

    @Test
    void blacklistAddsListsAndRemovesPlayers() {
        players("blacklist");
        // Blacklists Alex, then Alex again, then an unknown name; lists page one, then a second
        // page that does not exist with one entry; removes Alex twice; and finally runs add with
        // no name.
        String out = run("Steve /pa blacklist add Alex", "wait 20", "Steve /pa blacklist add Alex", "Steve /pa blacklist add Nobody",
                "Steve /pa blacklist list", "Steve /pa blacklist list 2", "Steve /pa blacklist remove Alex", "wait 20",
                "Steve /pa blacklist remove Alex", "Steve /pa blacklist add");
        assertTrue(out.contains("[Steve] [Auctions] Alex may no longer buy from you."), out);
        assertTrue(out.contains("[Steve] [Auctions] That player is already blacklisted."), out);
        assertTrue(out.contains("[Steve] [Auctions] That player has never joined."), out);
        assertTrue(out.contains("[Steve] 1. Alex"), out);
        assertTrue(out.contains("[Steve] [Auctions] That page doesn't exist."), out);
        assertTrue(out.contains("[Steve] [Auctions] Alex may buy from you again."), out);
        assertTrue(out.contains("[Steve] [Auctions] That player is not blacklisted."), out);
        assertTrue(out.contains("[Steve] [Auctions] Incorrect syntax, use: /pa blacklist add <player>"), out);
    }
}
