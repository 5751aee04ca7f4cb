/*
 * Starts a server with its linked plug-ins and checks what each link changes for players. It
 * covers filled menu placeholders, and the same placeholders left as written once their jar is
 * deleted. It also covers the sign editor's search, sorting a menu versus sorting an inventory,
 * and the data bridge's sync delivering a kept sale notice. Every test calls players() to join
 * Steve and Alex with selling rights and list two of Steve's items. It then drives the host with
 * console lines through run and reads back their output. Tests that change the plugins folder stop
 * the host first and start a new one on the same directory, so the change is seen at start-up.
 */
package com.obsavex.playerauctions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.obsavex.stubs.consolehost.ConsoleHost;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.Test;

/**
 * The links with other plug-ins, through their stand-ins: PlaceholderAPI fills the plug-in's %pa_…%
 * placeholders in menus, ProtocolLib's sign editor searches a menu, ChestSort leaves menus
 * unsorted, and the MySQL player-data bridge's sync hands a joining player what was kept for them.
 */
class IntegrationJobsTest extends ServerTest {

    @Override
    protected void prepare(Path server) throws IOException {
        // Gives the 'My auctions' button a name that carries the player's auction count and
        // maximum, so the tests can tell whether the placeholders were filled.
        resource(server, "pauction.yml", "      name: '&eMy auctions'",
                "      name: '&eMy auctions (%pa_player_auctions%/%pa_player_maxauctions%)'");
    }

    private void players() {
        run("wait 40", "join Steve", "join Alex");
        for (String player : new String[]{"Steve", "Alex"}) {
            // limit.5 is the maximum that %pa_player_maxauctions% later shows.
            for (String node : new String[]{"sell", "open", "purchase", "limit.5"})
                run("perm " + player + " pa." + node);
            run("money " + player + " 1000");
        }
        // The two sales are the 2 that %pa_player_auctions% counts for Steve, which gives the
        // expected (2/5).
        run("hand Steve DIAMOND_SWORD 1", "Steve /pa sell 100", "wait 20",
                "hand Steve GOLDEN_APPLE 3", "Steve /pa sell 50", "wait 20");
    }

    @Test
    void aMenuItemShowsThePlayersAuctionPlaceholders() {
        players();
        openAllItems("Steve");
        String view = run("view Steve");
        // Slot 51 holds the 'My auctions' button: 2 listings out of a limit of 5 fill its name.
        assertTrue(view.contains("51: CHEST x1 name=\"My auctions (2/5)\""), view);
    }

    @Test
    void withoutPlaceholderApiThePlaceholdersStayAsWritten() throws IOException {
        // The jar is deleted only while the host is stopped, and the new host starts on the same
        // directory without PlaceholderAPI.
        this.host.stop();
        Files.delete(this.server.resolve("plugins/PlaceholderAPI.jar"));
        this.host = ConsoleHost.start(this.server);
        players();
        openAllItems("Steve");
        String view = run("view Steve");
        assertTrue(view.contains("51: CHEST x1 name=\"My auctions (%pa_player_auctions%/%pa_player_maxauctions%)\""), view);
    }

    @Test
    void withTheDataBridgeTheSyncNotTheJoinHandsOverWhatWasKept() throws IOException {
        this.host.stop();
        // The bridge jar lies there renamed with .disabled; giving it its .jar name while the host
        // is stopped enables it on the next start.
        Files.move(this.server.resolve("plugins/MysqlPlayerDataBridge.jar.disabled"), this.server.resolve("plugins/MysqlPlayerDataBridge.jar"));
        this.host = ConsoleHost.start(this.server);
        players();
        // Steve is offline when Alex buys, so the sale notice has to be kept for him.
        run("quit Steve");
        openAllItems("Alex");
        // Slot 0 is the first listing, the $100 diamond sword, and slot 26 confirms the purchase;
        // other tests buy with the same pair of clicks.
        run("click Alex 0", "wait 5", "click Alex 26", "wait 20");
        String joined = run("join Steve", "wait 40");
        // With the bridge on, the join alone must not deliver the kept notice; only the bridge's
        // sync below does.
        assertFalse(joined.contains("While you were away"), joined);
        String synced = run("bridgesync Steve", "wait 20");
        assertTrue(synced.contains("[Steve] [Auctions] Alex bought 1 x Diamond Sword from you for $100."), synced);
    }

    @Test
    void thePlaceholdersCountSalesByTypePeriodAndCategory() {
        players();
        openAllItems("Alex");
        run("click Alex 0", "wait 5", "click Alex 26", "wait 20");
        String text = run("papi Steve %pa_player_auctions% %pa_player_available% %pa_player_recent_sold% "
                + "%pa_player_recent_earned% %pa_player_recent_earned_day% %pa_player_recent_spent% "
                + "%pa_server_auctions% %pa_server_auctions_all% %pa_server_auctions_tools% %pa_player_recent_nonsense% %pa_nonsense%|",
                "papi Alex %pa_player_recent_bought% %pa_player_recent_spent_year%");
        // For Steve after Alex bought the sword: 1 auction left (the apples), 4 of 5 still free, 1
        // sale earning $100 today, $0 spent, 1 auction on the server and 0 in tools. Both unknown
        // placeholders come out empty, which leaves two spaces before the bar.
        assertTrue(text.contains("[papi Steve] 1 4 1 100 100 0 1 1 0  |"), text);
        assertTrue(text.contains("[papi Alex] 1 100"), text);
    }

    @Test
    void theSignSearchFiltersTheMenu() {
        players();
        openAllItems("Alex");
        // Slot 50 opens a sign editor with the prompt 'Enter a search'.
        String sign = run("click Alex 50", "wait 5");
        assertTrue(sign.contains("[Alex] (sign at 0 319 0)  | ^^^^^^^^^^ | Enter a search |"), sign);
        // The typed word reopens the house filtered by it, so the sword stays and the golden
        // apples are gone.
        String view = run("sign Alex sword", "wait 5", "view Alex");
        assertTrue(view.contains("title: Search: sword"), view);
        assertTrue(view.contains("0: DIAMOND_SWORD x1"), view);
        assertFalse(view.contains("GOLDEN_APPLE"), view);
        // The editor is closed once answered.
        assertTrue(run("sign Alex apple").contains("Alex has no sign editor open"));
    }

    @Test
    void chestSortLeavesAMenuAsItIsButSortsThePlayersInventory() {
        players();
        openAllItems("Alex");
        String before = run("view Alex");
        // Sorting while the house is open must leave the view exactly as it was.
        assertEquals(before, run("sort Alex", "view Alex"));

        // With the menu closed, the sort below applies to Alex's own inventory.
        run("close Alex", "wait 10");
        PlayerInventory inventory = this.host.getPlayer("Alex").getInventory();
        // STONE before APPLE is out of order, so the sort swaps slots 9 and 10.
        inventory.setItem(9, new ItemStack(Material.STONE));
        inventory.setItem(10, new ItemStack(Material.APPLE));
        String sorted = run("sort Alex", "inv Alex");
        assertTrue(sorted.contains("9: APPLE x1"), sorted);
        assertTrue(sorted.contains("10: STONE x1"), sorted);
    }
}
