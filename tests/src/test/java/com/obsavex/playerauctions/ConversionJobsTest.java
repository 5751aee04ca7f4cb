/*
 * Moves auction data between SQLite and MariaDB through the plugin's convert setting, then checks
 * the copy both in the database and through a purchase after another restart. Each test instance
 * uses its own table prefix, so tables left in the shared MariaDB by other runs are not read.
 * config writes the connection settings and restart applies them. restart also returns the startup
 * output, where the conversion message appears.
 */
package com.obsavex.playerauctions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obsavex.stubs.consolehost.ConsoleHost;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/**
 * settings.database.convert: at the start the other kind of database (SQLite or the MariaDB that
 * .ci/run starts) is copied into the configured one and a restart is dispatched; after the
 * restart, with convert off again, the copied auctions can be bought.
 */
class ConversionJobsTest extends ServerTest {

    /**
     * Bytes put in the backpack column, compared as a blob after the copy.
     */
    private static final byte[] BACKPACK = {1, 2, 3};
    /**
     * nanoTime makes the prefix differ between test instances.
     */
    private final String prefix = "t" + System.nanoTime() + "_";

    @Override
    protected void prepare(Path server) throws IOException {
        config(false, false);
    }

    /** Both kinds of database use this test's table prefix, since the converter reads the other under the same one. */
    private void config(boolean mysql, boolean convert) throws IOException {
        // Switches the MariaDB connection on or off with the credentials mysql() uses, and sets
        // the prefix and the convert flag.
        config(this.server, "      enabled: false", "      enabled: " + mysql,
                "      username: root", "      username: pa",
                "      password: \"\"", "      password: pa",
                "    table-prefix: playerauctions_", "    table-prefix: " + this.prefix,
                "    convert: false", "    convert: " + convert);
    }

    private String restart() {
        this.host.stop();
        this.host = ConsoleHost.start(this.server);
        // The startup lines are joined ahead of the output of the 40-tick wait.
        return String.join("\n", this.host.startupOutput()) + run("wait 40");
    }

    private void players() {
        run("wait 40", "join Steve", "join Alex", "perm Steve pa.sell", "perm Steve pa.limit.2",
                "perm Alex pa.open", "perm Alex pa.purchase", "money Alex 100");
    }

    /** Alex buys the first auction in the list. */
    private String buy() {
        return openAllItems("Alex") + run("click Alex 0", "wait 5", "click Alex 26", "wait 20", "inv Alex");
    }

    private Connection mysql() throws SQLException {
        // Uses the same database name and credentials that config writes, on the default MariaDB
        // port.
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/playerauctions", "pa", "pa");
    }

    @Test
    void sqliteDataIsCopiedToMySqlWithEveryColumnThenTheServerRestarts() throws Exception {
        players();
        run("hand Steve STONE 1", "Steve /pa sell 10", "wait 20", "hand Steve DIAMOND_SWORD 1", "Steve /pa sell 50", "wait 20");
        // Buys the stone in slot 0, so it moves to the recents table at $10 while the sword stays
        // listed at $50.
        buy();
        // The host is stopped before the SQLite file is written to directly.
        this.host.stop();
        try (Connection sqlite = DriverManager.getConnection("jdbc:sqlite:" + this.server.resolve("plugins/PlayerAuctions/data/database.db"));
             PreparedStatement insert = sqlite.prepareStatement("INSERT INTO " + this.prefix + "players(uuid, name, last_known_limit, "
                     + "blacklisted_players, backpack, lang, cooldown, api_secret) VALUES('u-1', 'Kim', 3, 'u-2', ?, 'fr', 'c', 's')")) {
            insert.setBytes(1, BACKPACK);
            insert.executeUpdate();
        }

        config(true, true);
        String converted = restart();
        assertTrue(converted.contains("Data has now been converted, restarting server..."), converted);
        // The restart dispatched after conversion is not a command the host knows.
        assertTrue(converted.contains("Unknown command"), converted);
        try (Connection mysql = mysql()) {
            ResultSet auction = mysql.prepareStatement("SELECT world, server, price FROM " + this.prefix + "auctions").executeQuery();
            assertTrue(auction.next());
            // The copy keeps the world and server columns along with the price.
            assertEquals("world server-1 50.0", auction.getString(1) + " " + auction.getString(2) + " " + auction.getString(3));
            ResultSet recent = mysql.prepareStatement("SELECT world, server, price FROM " + this.prefix + "recents").executeQuery();
            assertTrue(recent.next());
            assertEquals("world server-1 10.0", recent.getString(1) + " " + recent.getString(2) + " " + recent.getString(3));
            ResultSet player = mysql.prepareStatement("SELECT last_known_limit, blacklisted_players, backpack, lang, cooldown, api_secret FROM "
                    + this.prefix + "players WHERE uuid = 'u-1'").executeQuery();
            assertTrue(player.next());
            assertEquals("3 u-2 fr c s", player.getLong(1) + " " + player.getString(2) + " " + player.getString(4) + " "
                    + player.getString(5) + " " + player.getString(6));
            // The blob must arrive byte for byte.
            assertArrayEquals(BACKPACK, player.getBytes(3));
        }

        // Convert is turned off again, so the next start uses the copied data without converting
        // once more.
        config(true, false);
        restart();
        players();
        String bought = buy();
        assertTrue(bought.contains("[inv Alex] 0: DIAMOND_SWORD x1"), bought);
    }

    @Test
    void mySqlDataIsCopiedBackToSqlite() throws Exception {
        // Listings are first made in MariaDB and then converted back to SQLite.
        config(true, false);
        restart();
        players();
        run("hand Steve DIAMOND_SWORD 1", "Steve /pa sell 50", "wait 20");

        config(false, true);
        String converted = restart();
        assertTrue(converted.contains("Data has now been converted, restarting server..."), converted);

        config(false, false);
        restart();
        players();
        String bought = buy();
        assertTrue(bought.contains("[inv Alex] 0: DIAMOND_SWORD x1"), bought);
    }
}
