/*
 * Tests the update check against a local HTTP listener. The registered extension runs before each
 * test's setup and picks the version the listener will answer. prepare then starts the listener on
 * a free port and rewrites the config to turn on notifying and downloading, with both URLs
 * pointing at that listener. Each test reads the startup output and what later waits and joins
 * print, and checks whether the served jar was written to plugins/update.
 */
package com.obsavex.playerauctions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The update check at the start and on an admin's join, against a small HTTP listener on this
 * machine that answers a version (check URL) and a jar (download URL).
 */
class UpdateJobsTest extends ServerTest {

    /**
     * The body served at the download path; the first test compares the file written under
     * plugins/update with these bytes.
     */
    private static final byte[] JAR = "new jar".getBytes(StandardCharsets.UTF_8);
    private HttpServer updates;
    private String version;

    /** Runs before the server starts: the listener answers the running version in the test named so. */
    @RegisterExtension
    final BeforeEachCallback answer = context -> this.version =
            context.getRequiredTestMethod().getName().startsWith("theRunningVersion") ? "1.0-SNAPSHOT" : "2.0";

    @Override
    protected void prepare(Path server) throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build the URLs.
        this.updates = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.updates.createContext("/check", exchange -> answer(exchange, this.version.getBytes(StandardCharsets.UTF_8)));
        this.updates.createContext("/download/playerauctions/releases/PlayerAuctions.jar", exchange -> answer(exchange, JAR));
        this.updates.start();
        String url = "http://127.0.0.1:" + this.updates.getAddress().getPort();
        // Each pair turns one config line into two, switching the feature on and adding its URL;
        // because update-check-url is now in the text, resource() does not add its default one.
        config(server, "  notify-update: false", "  notify-update: true\n  update-check-url: \"" + url + "/check?resource=\"",
                "  download-update: false", "  download-update: true\n  update-download-url: \"" + url + "/download/\"");
    }

    private static void answer(com.sun.net.httpserver.HttpExchange exchange, byte[] body) throws IOException {
        // The body length is sent up front as a fixed length; closing the response stream ends the
        // exchange.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @AfterEach
    void stopUpdates() {
        // prepare creates a new listener for each test, so each one is stopped, with no delay,
        // after its test.
        this.updates.stop(0);
    }

    private String start() {
        // The check's messages can arrive after startup, so what a wait of 40 prints is added to
        // the startup output.
        return String.join("\n", this.host.startupOutput()) + run("wait 40");
    }

    private static int count(String text, String part) {
        // A limit of -1 keeps trailing empty pieces, so the count is pieces minus 1: "a is out! b
        // is out!" split on "is out!" gives "a ", " b " and "", so 3 - 1 = 2. The quoting keeps
        // "." in versions literal.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void aNewerVersionIsAnnouncedOnceDownloadedAndToldToAdminsOnJoin() throws IOException {
        String started = start();
        // The newer version must be announced exactly once in the startup output.
        assertEquals(1, count(started, "PlayerAuctions v2.0 is out! You are still running v1.0-SNAPSHOT!"), started);
        // bStats (relocated into the jar, switched off by its own config) is set up last in onEnable.
        assertFalse(started.contains("Error occurred while enabling"), started);
        assertArrayEquals(JAR, Files.readAllBytes(this.server.resolve("plugins/update/PlayerAuctions.jar")));

        // Only Admin holds pa.admin.update, so the single notice must be Admin's and Steve's join
        // must add none.
        String joined = run("perm Admin pa.admin.update", "join Admin", "join Steve", "wait 40");
        assertEquals(1, count(joined, "is out!"), joined);
        assertTrue(joined.contains("[Admin] [Auctions] PlayerAuctions v2.0 is out! You are still running v1.0-SNAPSHOT!"), joined);
    }

    @Test
    void theRunningVersionIsNeitherAnnouncedNorDownloaded() {
        // Here the listener answers 1.0-SNAPSHOT, the running version, so no notice, no error and
        // no download should follow, even when an admin joins.
        String started = start() + run("perm Admin pa.admin.update", "join Admin", "wait 40");
        assertFalse(started.contains("is out!"), started);
        assertFalse(started.contains("Cannot look for updates"), started);
        assertFalse(Files.exists(this.server.resolve("plugins/update/PlayerAuctions.jar")));
    }
}
