/*
 * Checks one start, reload and stop: the startup log reports Vault found and no library failing to
 * load, a stack of stone put up for sale is still listed after a reload, and stopping the host
 * leaves exactly one file in the data backups folder.
 */
package com.obsavex.playerauctions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The start, a reload and the stop, as the server and an admin drive them. */
class StartTest extends ServerTest {

    @Test
    void aReloadKeepsTheAuctionsAndTheStopBacksUpTheDatabase() throws IOException {
        String started = String.join("\n", this.host.startupOutput());
        assertTrue(started.contains("Found Vault Currency integrating support"), started);
        assertFalse(started.contains("Could not load the library"), started);

        // All 5 stones in Steve's hand go up for sale at 10; the waits give the sale and the
        // reload time to finish before the listing is opened.
        String reloaded = run("wait 40", "join Steve", "op Steve", "hand Steve STONE 5", "Steve /pa sell 10", "wait 20",
                "Steve /pa reload", "wait 40") + openAllItems("Steve") + run("view Steve");
        assertTrue(reloaded.contains("[Steve] [Auctions] Reloaded."), reloaded);
        assertTrue(reloaded.contains("0: STONE x5"), reloaded);

        // The host is stopped here, not left to the @AfterEach stop, because the backup is only
        // expected once the stop has run.
        this.host.stop();
        try (Stream<?> backups = Files.list(this.server.resolve("plugins/PlayerAuctions/data/backups"))) {
            assertEquals(1, backups.count());
        }
    }
}
