/*
 * Loads the expansion jars into the host and checks what each one adds: a currency for every sale
 * and purchase, the BankPlus bank, the start menu's currency button, the webhook embeds, the
 * zAuctionHouse import and the way the registry loads jars. Most tests need their own settings, so
 * a JUnit extension stores the running method's name and prepare switches on it to edit
 * expansions.yml or the expansion folder. The embed test also starts a WebhookListener in prepare,
 * which stopWebhook closes after the test.
 */
package com.obsavex.playerauctions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The expansion jars through the host: selling and buying in each currency, the start menu's
 * currency button, the Discord embeds, the zAuctionHouse converter and the registry's rules.
 */
class ExpansionJobsTest extends ServerTest {

    /**
     * Name of the test method about to run, read by prepare.
     */
    private String test;
    /**
     * Set only for the embed test and null otherwise, which stopWebhook checks.
     */
    private WebhookListener webhook;

    /** Tells prepare which test is starting, as each sets the server up its own way. */
    @RegisterExtension
    final BeforeEachCallback testName = context -> this.test = context.getRequiredTestMethod().getName();

    @Override
    protected void prepare(Path server) throws IOException {
        // Cases must match test method names exactly; any other test, the parameterised one
        // included, takes the default and keeps the shipped settings.
        switch (this.test) {
            case "vaultWithBankPlusPaysFromTheConfiguredBankThatCoversThePrice":
                resource(server, "expansions.yml", "        enabled: false\n        bank: \"\"", "        enabled: true\n        bank: main");
                break;
            case "theStartMenuCyclesThroughTheCurrenciesAndTheirInternalCurrencies":
                resource(server, "expansions.yml", "      coins: \"%price% Coins\"", "      coins: \"%price% Coins\"\n      shards: \"%price% Shards\"");
                break;
            case "aSaleAPurchaseARemovalAndABidEachPostTheirEmbed":
                try {
                    // prepare may only throw IOException, so a failure to start the listener is
                    // wrapped in one.
                    this.webhook = new WebhookListener(server);
                } catch (Exception e) {
                    throw new IOException(e);
                }
                resource(server, "expansions.yml", "  auctiondiscord:\n    enabled: false\n    webhook:\n      url: \"\"",
                        "  auctiondiscord:\n    enabled: true\n    webhook:\n      url: \"https://discord.com/api/webhooks/123/abc\"");
                break;
            case "theConverterImportsTheListingsOfOfflineSellers":
                resource(server, "expansions.yml", "  zauctionhouse:\n    enabled: false", "  zauctionhouse:\n    enabled: true");
                break;
            case "aDisabledOrRepeatedExpansionIsNotLoadedAndAReloadLoadsEachOnce":
                resource(server, "expansions.yml", "  beasttoken:\n    enabled: true", "  beasttoken:\n    enabled: false");
                // A second copy of the RivalCredits jar sits beside the first, yet RivalCredits
                // must still load only once.
                Path jars = server.resolve("plugins/PlayerAuctions/expansions");
                Files.copy(jars.resolve("rivalcreditscurrency.jar"), jars.resolve("rivalcreditscurrency-copy.jar"));
                break;
            default:
        }
    }

    @AfterEach
    void stopWebhook() throws IOException {
        if (this.webhook != null) this.webhook.close();
    }

    private void players(String... names) {
        run("wait 40");
        for (String player : names) {
            run("join " + player);
            for (String node : new String[]{"sell", "bid", "open", "purchase", "limit.5", "cancel", "auction"})
                run("perm " + player + " pa." + node);
        }
    }

    /** The player opens the auction house, picks the category "All items" and clicks the auction in the slot. */
    private String openAuction(String player, int slot) {
        return openAllItems(player) + run("click " + player + " " + slot, "wait 5");
    }

    /**
     * Each row gives the currency name typed after the price in /pa sell and the host command that
     * sets or reads that balance, with %s standing for the player.
     */
    @ParameterizedTest
    @CsvSource({"Tokens, beasttokens %s", "coins, coins %s coins", "gold, excellent %s gold", "Gems, gems %s",
            "Credits, credits %s", "Essence, essence %s", "TM Tokens, tmtokens %s"})
    void aSaleInEachCurrencyMovesBothBalances(String currency, String balance) {
        players("Steve", "Alex");
        run(String.format(balance, "Alex") + " 500");
        String sold = run("hand Steve DIAMOND_SWORD 1", "Steve /pa sell 100 " + currency, "wait 20");
        assertTrue(sold.matches("(?s).*You put 1 x Diamond Sword up for sale for 100 [A-Z][a-zA-Z ]+\\..*"), sold);
        openAuction("Alex", 0);
        String bought = run("click Alex 26", "wait 20", String.format(balance, "Alex"), String.format(balance, "Steve"), "inv Alex");
        // Alex starts at 500 and pays 100, leaving 400; Steve's balance reads 100. The patterns
        // allow a trailing .0 and extra lower-case words around the name, since each balance
        // command prints in its own way.
        assertTrue(bought.matches("(?s).*\\[[a-z ]*Alex[a-z ]*] 400(\\.0)?\n.*"), bought);
        assertTrue(bought.matches("(?s).*\\[[a-z ]*Steve[a-z ]*] 100(\\.0)?\n.*"), bought);
        assertTrue(bought.contains("[inv Alex] 0: DIAMOND_SWORD x1"), bought);
    }

    @Test
    void theItemCurrencyCountsAndMovesTheConfiguredItem() {
        players("Steve", "Alex");
        // Alex holds 10 diamonds and the sword costs 5 Diamonds, so the purchase moves 5 diamonds
        // to Steve and leaves 5 with Alex.
        run("hand Alex DIAMOND 10", "hand Steve DIAMOND_SWORD 1", "Steve /pa sell 5 Diamonds", "wait 20");
        String menu = openAuction("Alex", 0) + run("view Alex");
        assertTrue(menu.contains("Balance: 10 Diamonds"), menu);
        String bought = run("click Alex 26", "wait 20", "inv Alex", "inv Steve");
        assertTrue(bought.contains("[inv Alex] 0: DIAMOND x5"), bought);
        assertTrue(bought.contains("[inv Alex] 1: DIAMOND_SWORD x1"), bought);
        assertTrue(bought.contains("[inv Steve] 0: DIAMOND x5"), bought);
    }

    @Test
    void vaultWithBankPlusPaysFromTheConfiguredBankThatCoversThePrice() {
        players("Steve", "Alex", "Bob");
        // Alex has 50 in cash and 150 in main; Bob has 60 in main and 60 in other.
        run("money Alex 50", "bank Alex main 150", "bank Bob main 60", "bank Bob other 60");
        run("hand Steve DIAMOND_SWORD 1", "Steve /pa sell 100", "wait 20", "hand Steve STONE 1", "Steve /pa sell 100", "wait 20");
        openAuction("Alex", 0);
        // The 100 is taken from the main bank (150 - 100 = 50), Alex's cash stays at 50 and the
        // seller is paid 100.
        String alex = run("click Alex 26", "wait 20", "money Alex", "bank Alex main", "money Steve");
        assertTrue(alex.contains("[money Alex] 50.0"), alex);
        assertTrue(alex.contains("[bank Alex main] 50"), alex);
        assertTrue(alex.contains("[money Steve] 100.0"), alex);
        // Only the configured bank counts: 60 there (and 60 in another bank) do not cover 100.
        openAuction("Bob", 0);
        String bob = run("click Bob 26", "wait 20", "bank Bob main", "inv Bob");
        assertTrue(bob.contains("[bank Bob main] 60"), bob);
        assertTrue(bob.contains("[inv Bob] empty"), bob);
    }

    @Test
    void theStartMenuCyclesThroughTheCurrenciesAndTheirInternalCurrencies() {
        players("Steve");
        // Steve holds 7 shards, the second internal CoinsEngine currency that prepare adds.
        run("coins Steve shards 7", "hand Steve DIAMOND_SWORD 1", "Steve /pa auction", "wait 5");
        // Captures the currency name and the balance text of the button in slot 24.
        Pattern button = Pattern.compile("24: \\w+ x1 name=\"Currency: ([^\"]+)\" lore=\\[\"Balance: ([^\"]+)\"");
        List<String> shown = new ArrayList<>();
        // Each click moves the button to the next state, and the view after it is parsed for that
        // state.
        for (int click = 0; click < 10; click++) {
            Matcher matcher = button.matcher(run("click Steve 24", "wait 5", "view Steve"));
            assertTrue(matcher.find());
            shown.add(matcher.group(1) + ": " + matcher.group(2));
        }
        // Nine currencies, CoinsEngine with two internal ones, then back to the default.
        assertEquals(10, shown.stream().distinct().count(), shown.toString());
        assertEquals("Money: $0", shown.get(9), shown.toString());
        for (String state : new String[]{"Coins: 0 Coins", "Coins: 7 Shards", "Excellent: 0 Gold", "Diamonds: 0 Diamonds", "TM Tokens: 0 TM Tokens"})
            assertTrue(shown.contains(state), shown.toString());
    }

    @Test
    void aSaleAPurchaseARemovalAndABidEachPostTheirEmbed() throws InterruptedException {
        players("Steve", "Alex", "Bob");
        run("money Alex 1000", "money Bob 1000");
        run("hand Steve DIAMOND_SWORD 1", "Steve /pa sell 100", "wait 20", "hand Steve STONE 1", "Steve /pa sell 10", "wait 20");
        // Each assertion expects the running total of posts, so each action must add exactly one
        // embed.
        assertEquals(2, this.webhook.awaitPosts(2).size());
        openAuction("Alex", 0);
        run("click Alex 26", "wait 20");
        assertEquals(3, this.webhook.awaitPosts(3).size());
        run("Steve /pa cancel", "wait 20");
        assertEquals(4, this.webhook.awaitPosts(4).size());
        run("hand Steve GOLDEN_APPLE 3", "Steve /pa bid 100", "wait 20");
        openAuction("Bob", 0);
        run("click Bob 16", "click Bob 26", "wait 20");
        // The six posts are the two sales, the purchase, the cancel of the remaining stone, the
        // bid auction and Bob's bid of $111.
        List<String> posts = this.webhook.awaitPosts(6);
        String[] titles = {"New auction", "New auction", "Auction bought", "Auction removed", "New auction", "New bid"};
        assertEquals(titles.length, posts.size(), posts.toString());
        for (int i = 0; i < titles.length; i++)
            assertTrue(posts.get(i).contains("\"title\":\"" + titles[i] + "\""), posts.get(i));
        assertTrue(posts.get(2).contains("**Alex** bought **1x Diamond Sword** from **Steve**"), posts.get(2));
        assertTrue(posts.get(5).contains("$111"), posts.get(5));
    }

    @Test
    void theConverterImportsTheListingsOfOfflineSellers() {
        // Adds a zAuctionHouse listing for Steve; the reload that follows loads the converter
        // expansion, which imports it.
        run("wait 40", "zah add Steve DIAMOND 80 160");
        String reload = run("console pa reload", "wait 60");
        assertTrue(reload.contains("Found zAuctionHouse Converter integrating support"), reload);
        // Alex joins only after the import and Steve never joins, so the imported listings belong
        // to an offline seller.
        players("Alex");
        String listed = openAllItems("Alex") + run("view Alex");
        // Each stack becomes an auction at its share of the price.
        assertTrue(listed.contains("0: DIAMOND x64 lore=[\"Seller: Steve\", \"Price: $80\""), listed);
        assertTrue(listed.contains("1: DIAMOND x16 lore=[\"Seller: Steve\", \"Price: $80\""), listed);
    }

    @Test
    void aDisabledOrRepeatedExpansionIsNotLoadedAndAReloadLoadsEachOnce() {
        // The startup output must show no BeastToken line, since prepare disabled it, and only one
        // RivalCredits line despite the copied jar; the reload must give the same.
        String start = String.join("\n", this.host.startupOutput());
        assertFalse(start.contains("Found BeastToken Currency integrating"), start);
        assertEquals(1, start.split("Found RivalCredits Currency integrating", -1).length - 1, start);
        String reload = run("console pa reload", "wait 60");
        assertFalse(reload.contains("Found BeastToken Currency integrating"), reload);
        assertEquals(1, reload.split("Found RivalCredits Currency integrating", -1).length - 1, reload);
        players("Steve");
        // Credits from the single RivalCredits load still works for a sale.
        String sold = run("hand Steve DIAMOND_SWORD 1", "Steve /pa sell 100 Credits", "wait 20");
        assertTrue(sold.contains("up for sale for 100 Credits."), sold);
    }
}
