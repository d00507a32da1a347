/*
 * Starts StandInDiscord before each test and points the JVM's HTTPS traffic at it, then starts the
 * server through ServerHarness with the Discord settings of config.yml filled in. Each test drives
 * both sides, console lines through server.type and Discord actions through discord, and waits for
 * the matching output on either console. Requests are numbered from 1 because every test has a
 * fresh data folder.
 */
package io.github.fendator.doorman.paper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.discord.StandInDiscord;

/** The Discord jobs: the bot as the plug-in starts it, against the Discord stand-in. */
class DiscordJobsTest {

    private static final String TOKEN = "test-token";

    @TempDir
    Path folder;
    private final ConsoleOutput discordOutput = new ConsoleOutput();
    private StandInDiscord discord;
    private ServerHarness server;

    @BeforeEach
    void startDiscord() throws Exception {
        File store = new File("target/standin-discord.p12");
        discord = new StandInDiscord(TOKEN, 0, 443, store, discordOutput.stream);
        // These JVM-wide properties send HTTPS through the StandInDiscord proxy and make its key
        // store trusted; they are set before the server, and so the bot, starts.
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", Integer.toString(discord.proxyPort()));
        System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", StandInDiscord.STORE_PASSWORD);
    }

    @AfterEach
    void stop() throws Exception {
        // server is still null when the test stopped before start assigned it.
        if (server != null) {
            server.close();
        }
        discord.stop();
    }

    /** The server with Doorman pointed at the stand-in, once the bot is ready. */
    private ServerHarness start(String token, String... more) throws Exception {
        // Pairs of texts to replace: each empty Discord setting of the shipped config gets the
        // matching StandInDiscord value, metrics are turned off, and the caller's pairs follow.
        server = new ServerHarness(folder, Stream.concat(Stream.of(
                "  token: ''", "  token: '" + token + "'",
                "  guild-id: ''", "  guild-id: '" + StandInDiscord.GUILD + "'",
                "  review-channel-id: ''", "  review-channel-id: '" + StandInDiscord.REVIEW_CHANNEL + "'",
                "  reviewer-role-ids: []", "  reviewer-role-ids: ['" + StandInDiscord.REVIEWER_ROLE + "']",
                "  member-role-id: ''", "  member-role-id: '" + StandInDiscord.MEMBER_ROLE + "'",
                "metrics: true", "metrics: false"), Stream.of(more)).toArray(String[]::new));
        // Only the accepted token leads to a ready bot; with any other token, waiting for this
        // line would time out.
        if (token.equals(TOKEN)) {
            server.await("Discord bot ready in Doorman Stand-in");
        }
        return server;
    }

    private String code(String player) throws InterruptedException {
        // The refusal message carries the code after /apply.
        Matcher m = Pattern.compile("/apply ([A-Z0-9]+)").matcher(server.type("connect " + player).await("could not join"));
        assertTrue(m.find());
        return m.group(1);
    }

    private String discord(String line, String expected) throws InterruptedException {
        // Marking before dispatching keeps output from earlier steps from satisfying this wait.
        discordOutput.mark();
        discord.dispatch(line);
        return discordOutput.await(expected);
    }

    /** The card of the request as posted, once the bot has stored its message id. */
    private String card(long request) throws InterruptedException {
        String card = discordOutput.await("[#reviews] posted message");
        // Polls for up to about 10 seconds until the message id is stored, so later steps that
        // change the card do not run ahead of that save.
        for (int i = 0; i < 200
                && server.plugin.service().findRequest(request).orElseThrow().reviewMessageId() == null; i++) {
            Thread.sleep(50);
        }
        return card;
    }

    /** alice applies for Alex with the form; her card lands in the review channel. */
    private void applyWithForm() throws Exception {
        // The form shows q_age with its question text, and q_about; the card then lists both
        // questions with their answers.
        discord("apply alice " + code("Alex"), "[form for alice] Application: q_age (How old are you?), q_about");
        discord("form alice q_age=20 q_about=I build castles", "[bot -> alice] Your application for Alex was submitted.");
        // Request 1, the first one in this test's database.
        String card = card(1);
        assertTrue(card.contains("How old are you?: 20 | Tell us a little about yourself: I build castles")
                && card.contains("buttons: Approve (doorman:approve:1), Deny (doorman:deny:1)"), card);
    }

    @Test
    void applyWithTheFormThenAReviewerApproves() throws Exception {
        start(TOKEN);
        // --- normalizes to an empty code, which the bot answers as unknown.
        discord("apply alice ---", "[bot -> alice] That code is unknown.");
        applyWithForm();
        // The console list shows the request with the Discord id it was submitted from, 1200.
        server.type("doorman pending").await("#1 Alex Discord 1200");
        // bob has no reviewer role yet and is turned away; once he has it, the same command
        // approves.
        discord("approve bob 1", "[bot -> bob] You may not review applications.");
        discord("reviewer bob", "reviewer role");
        discord("approve bob 1", "[role] alice got the member role");
        discordOutput.await("Status: Approved by Discord: bob");
        discordOutput.await("[DM to alice] Welcome to Doorman Stand-in!");
        server.type("connect Alex").await("Alex joined the game");
    }

    @Test
    void denyWithAReasonThroughTheReasonForm() throws Exception {
        start(TOKEN);
        applyWithForm();
        discord("reviewer bob", "reviewer role");
        discord("deny bob 1", "[form for bob] Deny application: reason (Reason (optional))");
        discord("form bob reason=too young", "Status: Denied by Discord: bob | Reason: too young");
        discordOutput.await("[DM to alice] Application denied | Your application for Alex on Doorman Stand-in was denied. | Reason: too young");
    }

    @Test
    void withoutQuestionsApplySubmitsAtOnceAndConsoleDecisionsFollow() throws Exception {
        String config;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Replaces the whole questions block, up to the line before storage:, with an empty list,
        // so apply submits without a form.
        start(TOKEN, config.substring(config.indexOf("  questions:"), config.indexOf("\nstorage:")), "  questions: []");
        // normalize keeps !!, which can never be a drawn code, so it is unknown.
        discord("apply carol !!", "[bot -> carol] That code is unknown.");
        discord("apply carol " + code("Sam"), "[bot -> carol] Your application for Sam was submitted.");
        // Waits until the card's message id is stored, so the console denial can update the card.
        card(1);
        server.type("doorman deny Sam spam").await("Sam was denied.");
        discordOutput.await("Status: Denied by Console | Reason: spam");
        discordOutput.await("[DM to carol] Application denied");
    }

    @Test
    void revokeAtTheConsoleAndLeavingTheGuild() throws Exception {
        start(TOKEN);
        applyWithForm();
        server.type("doorman approve Alex").await("Alex was approved.");
        discordOutput.await("[role] alice got the member role");
        server.type("doorman revoke Alex").await("Alex no longer has access.");
        discordOutput.await("[role] alice lost the member role");
        discordOutput.await("[DM to alice] Access revoked");

        discord("apply dave " + code("Kim"), "[form for dave]");
        // dave answers only q_age; the submission still posts a card.
        discord("form dave q_age=30", "[#reviews] posted message");
        server.type("doorman approve Kim").await("Kim was approved.");
        server.type("connect Kim").await("Kim joined the game");
        // Leaving the guild revokes Kim and kicks him from the server, but sends dave no
        // access-revoked DM, as the last assertion checks.
        discord("leave dave", "dave left the guild");
        server.output.await("Kim was kicked: Your access to this server was revoked.");
        server.type("doorman info Kim").await("Kim is no member and has no open request.");
        assertFalse(discordOutput.text().contains("[DM to dave] Access revoked"));
    }

    @Test
    void aWrongTokenLeavesTheServerRunning() throws Exception {
        start("wrong-token");
        // With a rejected token the plugin stays enabled and still refuses unknown players with a
        // code.
        server.await("Could not start the Discord bot. Check the token in config.yml.");
        server.type("connect Alex").await("Alex could not join: Welcome, Alex!");
    }
}
