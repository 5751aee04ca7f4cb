/*
 * Enables the plug-in's REST API on a free port and checks it from outside the server with
 * java.net.http. It covers the /pa apitokens commands and the GET routes: 401 without a valid
 * token, 403 for another player's data, 400 and 404 for bad input. It also covers the websocket
 * event feed. token() reads the token out of the command reply, and get() sends it as a Bearer
 * header and returns status and body as one string. The port is picked in prepare, before the
 * server starts, and kept in a field that both get() and the websocket URI read.
 */
package com.obsavex.playerauctions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The REST API and its tokens, as a player and a client use them: the token commands, the routes
 * called over HTTP with and without the token, and the websocket feed.
 */
class RestApiJobsTest extends ServerTest {

    /**
     * The group keeps the token itself: letters, digits, '_' and '-'.
     */
    private static final Pattern TOKEN = Pattern.compile("Your API token: ([A-Za-z0-9_-]+)");

    private final HttpClient client = HttpClient.newHttpClient();
    private int port;

    @Override
    protected void prepare(Path server) throws IOException {
        // Port 0 makes the system pick a free port; the socket is closed again before the server
        // binds that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            this.port = socket.getLocalPort();
        }
        // Turns the API on and replaces the default port 8080 with the one found.
        config(server, "    enabled: false", "    enabled: true", "    port: 8080", "    port: " + this.port);
    }

    private void players() {
        run("wait 40", "join Steve", "join Alex", "wait 20");
        for (String player : new String[]{"Steve", "Alex"}) {
            for (String node : new String[]{"apitokens", "apitokens.generate", "apitokens.delete", "sell", "open", "purchase", "limit.2"})
                run("perm " + player + " pa." + node);
            run("money " + player + " 1000");
        }
    }

    private String token(String player) {
        String out = run(player + " /pa apitokens generate");
        Matcher matcher = TOKEN.matcher(out);
        // Fails the test when the reply holds no token.
        assertTrue(matcher.find(), out);
        return matcher.group(1);
    }

    /** The status and body of GET /api/playerauctions/ROUTE, with the token when one is given. */
    private String get(String route, String token) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + this.port + "/api/playerauctions/" + route));
        // With no token, no Authorization header is sent at all, which is the case the 401 checks
        // need.
        if (token != null) request.header("Authorization", "Bearer " + token);
        HttpResponse<String> response = this.client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // Status first, so asserts can check the code with startsWith.
        return response.statusCode() + " " + response.body();
    }

    @Test
    void aPlayersTokenOpensEachRouteThatRefusesCallsWithoutIt() throws Exception {
        players();
        String token = token("Steve");
        String steve = this.host.getPlayer("Steve").getUniqueId().toString();
        run("hand Steve DIAMOND_SWORD 1", "Steve /pa sell 100", "wait 20");

        // Listing 1 is Steve's sword, and recent entry 1 is that sale's AUCTIONED record, which
        // the last route deletes.
        String[] routes = {"getPlayerAuctionByID/1", "getPlayerAuctions/1", "getAuctionCategoryByName/tools",
                "getAuctionCategories/1", "getAuctionPlayerByUUID/" + steve, "getRecentAuctionsByUUID/1?uuid=" + steve,
                "deleteRecentAuctionByID/1"};
        for (String route : routes) assertTrue(get(route, null).startsWith("401 "), route);
        // A wrong token is refused the same way as none.
        assertTrue(get(routes[0], "wrong").startsWith("401 "));

        String auction = get(routes[0], token);
        assertTrue(auction.startsWith("200 ") && auction.contains("\"price\":100.0") && auction.contains("\"item\":{\"type\":\"DIAMOND_SWORD\""), auction);
        String auctions = get(routes[1], token);
        assertTrue(auctions.startsWith("200 ") && auctions.contains("\"totalPages\":1") && auctions.contains("\"id\":1"), auctions);
        String category = get(routes[2], token);
        assertTrue(category.startsWith("200 ") && category.contains("\"name\":\"tools\"") && category.contains("\"type\":\"DIAMOND_PICKAXE\""), category);
        String categories = get(routes[3], token);
        assertTrue(categories.startsWith("200 ") && categories.contains("\"name\":\"all\"") && categories.contains("\"name\":\"blocks\""), categories);
        String player = get(routes[4], token);
        assertTrue(player.startsWith("200 ") && player.contains("\"name\":\"Steve\""), player);
        String recents = get(routes[5], token);
        assertTrue(recents.startsWith("200 ") && recents.contains("\"type\":\"AUCTIONED\""), recents);
        // The first delete removes entry 1 and the second finds nothing (404); the recents list is
        // then empty.
        assertTrue(get(routes[6], token).startsWith("200 "));
        assertTrue(get(routes[6], token).startsWith("404 "));
        assertTrue(get(routes[5], token).contains("\"recents\":[]"));
    }

    @Test
    void theFeedSendsTheOwnersSaleAndItsPurchase() throws Exception {
        players();
        String token = token("Steve");
        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        // The token goes in the query string of the websocket URI.
        WebSocket socket = this.client.newWebSocketBuilder().buildAsync(URI.create("ws://localhost:" + this.port + "/api/playerauctions/events?token=" + token),
                new WebSocket.Listener() {
                    private final StringBuilder parts = new StringBuilder();

                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        // A text message may arrive in parts; they are gathered until the last one
                        // and then queued whole.
                        this.parts.append(data);
                        if (last) {
                            messages.add(this.parts.toString());
                            this.parts.setLength(0);
                        }
                        // The default onText requests the next message, which keeps the feed
                        // coming.
                        return WebSocket.Listener.super.onText(webSocket, data, last);
                    }
                }).get(10, TimeUnit.SECONDS);
        // The server checks the token once the socket is open.
        Thread.sleep(1000);
        run("hand Steve DIAMOND 4", "Steve /pa sell 40", "wait 20");
        // The sale's event must carry the diamonds and their amount of 4.
        String sold = poll(messages, "PlayerAuctionSellEvent");
        assertTrue(sold.contains("\"type\":\"DIAMOND\"") && sold.contains("\"amount\":4"), sold);

        openAllItems("Alex");
        run("click Alex 0", "wait 5", "click Alex 26", "wait 20");
        assertNotNull(poll(messages, "PlayerAuctionBuyEvent"));
        // abort closes the socket at once, without a closing handshake.
        socket.abort();
    }

    /** The first message naming the event, waiting up to five seconds for it. */
    private static String poll(BlockingQueue<String> messages, String event) throws InterruptedException {
        // Each poll waits up to five seconds again; messages for other events are dropped, and
        // null comes back once a wait ends empty.
        for (String message; (message = messages.poll(5, TimeUnit.SECONDS)) != null; )
            if (message.contains("\"message\":\"" + event + "\"")) return message;
        return null;
    }

    @Test
    void aDeletedTokenIsRefusedAfterTheConfirmation() throws Exception {
        players();
        String token = token("Steve");
        assertTrue(get("getAuctionPlayerByUUID/" + this.host.getPlayer("Steve").getUniqueId(), token).startsWith("200 "));

        String asked = run("Steve /pa apitokens delete");
        assertTrue(asked.contains("Add 'confirm' to delete your token."), asked);
        // Until the delete is confirmed, the token still works.
        assertTrue(get("getAuctionCategories/1", token).startsWith("200 "));
        String deleted = run("Steve /pa apitokens delete confirm", "Steve /pa apitokens delete");
        assertTrue(deleted.contains("The token was deleted.") && deleted.contains("You have no token."), deleted);
        assertTrue(get("getAuctionCategories/1", token).startsWith("401 "));
    }

    @Test
    void aTokenOnlyReachesItsOwnersDataAndBadRequestsAreAnswered() throws Exception {
        players();
        String token = token("Steve");
        String alex = this.host.getPlayer("Alex").getUniqueId().toString();
        run("hand Alex STONE 1", "Alex /pa sell 10", "wait 20");

        // Listing 1 is Alex's, so Steve's token gets 403 for it and an empty list from
        // getPlayerAuctions.
        assertTrue(get("getPlayerAuctionByID/1", token).startsWith("403 "));
        assertTrue(get("getPlayerAuctions/1", token).contains("\"auctions\":[]"));
        assertTrue(get("getAuctionPlayerByUUID/" + alex, token).startsWith("403 "));
        assertTrue(get("getRecentAuctionsByUUID/1?uuid=" + alex, token).startsWith("403 "));
        assertTrue(get("deleteRecentAuctionByID/1", token).startsWith("403 "));
        // 'nobody' is no UUID, hence 400; listing 99 and the category weapons do not exist, hence
        // 404.
        assertTrue(get("getAuctionPlayerByUUID/nobody", token).startsWith("400 "));
        assertTrue(get("getRecentAuctionsByUUID/1?uuid=nobody", token).startsWith("400 "));
        assertTrue(get("getPlayerAuctionByID/99", token).startsWith("404 "));
        assertTrue(get("getAuctionCategoryByName/weapons", token).startsWith("404 "));
    }

    @Test
    void aNewTokenWaitsForAConfirmationThatExpires() {
        players();
        token("Steve");
        // Steve already has a token, so generate asks for confirmation; the 610-long wait lets
        // that request expire, and the late confirm finds nothing.
        String asked = run("Steve /pa apitokens generate", "wait 610", "Steve /pa apitokens generate confirm");
        assertTrue(asked.contains("Steve already has a token. Add 'confirm' to make a new one."), asked);
        assertTrue(asked.contains("The confirmation has expired.") && asked.contains("There is nothing to confirm."), asked);
        String replaced = run("Steve /pa apitokens generate", "Steve /pa apitokens generate confirm");
        assertTrue(TOKEN.matcher(replaced).find(), replaced);

        // The console names the player; without one it is shown the help.
        String console = run("console pa apitokens delete Alex", "console pa apitokens delete Steve", "console pa apitokens delete confirm",
                "console pa apitokens delete");
        // Alex has no token, so the first delete is refused; the console's confirm then deletes
        // Steve's token.
        assertTrue(console.contains("That player has no token.") && console.contains("Add 'confirm' to delete the token of Steve."), console);
        assertTrue(console.contains("The token was deleted.") && console.contains("Documentation: https://"), console);
    }
}
