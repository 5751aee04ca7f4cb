/*
 * Runs one fixed-price sale and its purchase with the plug-in's MySQL storage switched on. It
 * checks that the seller's message, the buyer's balance and the bought item all come through.
 */
package com.obsavex.playerauctions;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The same sale in MySQL mode, against the MariaDB that .ci/run starts (database playerauctions,
 * user pa, password pa), with tables of their own per run.
 */
class MySqlJobsTest extends ServerTest {

    @Override
    protected void prepare(Path server) throws IOException {
        // Enables MySQL with the pa account and prefixes the tables with System.nanoTime(), so
        // each run writes to tables of its own.
        config(server, "      enabled: false", "      enabled: true",
                "      username: root", "      username: pa",
                "      password: \"\"", "      password: pa",
                "    table-prefix: playerauctions_", "    table-prefix: t" + System.nanoTime() + "_");
    }

    @Test
    void aSaleIsStoredAndBoughtInMySqlMode() {
        String started = run("wait 40", "join Steve", "join Alex", "perm Steve pa.sell", "perm Steve pa.limit.1",
                "perm Alex pa.open", "perm Alex pa.purchase", "money Alex 100",
                "hand Steve DIAMOND_SWORD 1", "Steve /pa sell 100", "wait 20");
        assertTrue(started.contains("You put 1 x Diamond Sword up for sale for $100"), started);
        String bought = openAllItems("Alex") + run("click Alex 0", "wait 5", "click Alex 26", "wait 20", "money Alex", "inv Alex");
        // Alex had exactly $100, so the $100 sword leaves 0.0.
        assertTrue(bought.contains("[money Alex] 0.0"), bought);
        assertTrue(bought.contains("[inv Alex] 0: DIAMOND_SWORD x1"), bought);
    }
}
