/*
 * Each test starts the server in a fresh temp folder through ServerHarness, optionally with
 * config.yml edited, and drives it with console lines, using connect, disconnect, op and whitelist
 * to act as players. await looks only at text printed after the last typed line. The server stops
 * when the try block closes.
 */
package io.github.fendator.doorman.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server-side jobs, typed at the console of the server stand-in with Doorman enabled. */
class DoormanPluginTest {

    private static final Pattern CODE = Pattern.compile("/apply ([A-Z0-9]+)");

    @TempDir
    Path folder;

    /**
     * Extracts the code after /apply from a refusal message, failing with the whole message when
     * there is none.
     */
    private static String code(String kick) {
        Matcher m = CODE.matcher(kick);
        assertTrue(m.find(), kick);
        return m.group(1);
    }

    @Test
    void startWritesItsFilesAndStartsMetricsUnlessTheyAreOff() throws Exception {
        try (ServerHarness s = new ServerHarness(folder)) {
            assertTrue(s.plugin.isEnabled());
            // Enabling writes both language files and the SQLite database into plugins/Doorman.
            assertTrue(s.file("lang/en.yml").exists() && s.file("lang/de.yml").exists() && s.file("doorman.db").exists());
            s.await("Discord is not set up yet. Fill in discord.token, discord.guild-id");
            // Metrics are on in the shipped config and write bStats' config beside the plugin
            // folder.
            assertTrue(folder.resolve("plugins/bStats/config.yml").toFile().exists());
        }
        Path off = folder.resolve("off");
        // A separate folder, so the bStats file left by the first server cannot decide this check.
        try (ServerHarness s = new ServerHarness(off, "metrics: true", "metrics: false")) {
            assertTrue(s.plugin.isEnabled());
            assertFalse(off.resolve("plugins/bStats/config.yml").toFile().exists());
        }
    }

    @Test
    void aBrokenConfigOrAnUnknownLanguage() throws Exception {
        // 3 is below the allowed range of 4 to 12, so enabling fails with that message and the
        // plugin ends up disabled.
        try (ServerHarness s = new ServerHarness(folder, "code-length: 6", "code-length: 3")) {
            s.await("config.yml has an error: code length must be between 4 and 12");
            assertFalse(s.plugin.isEnabled());
        }
        try (ServerHarness s = new ServerHarness(folder, "language: en", "language: xx")) {
            // An unknown language only falls back to English; the plugin still answers commands.
            s.await("Language file lang/xx.yml not found, using English.");
            s.type("doorman info Alex").await("Alex is no member and has no open request.");
        }
    }

    @Test
    void aNewPlayerIsRefusedWithTheSameCodeAndInfoShowsIt() throws Exception {
        try (ServerHarness s = new ServerHarness(folder, "invite-link: ''", "invite-link: https://discord.gg/x")) {
            String kick = s.type("connect Alex").await("Alex could not join: Welcome, Alex!");
            // The refusal contains the configured invite link and the time the code stays valid.
            assertTrue(kick.contains("https://discord.gg/x") && kick.contains("valid for 30 more minute(s)"), kick);
            String code = code(kick);
            // A second join within that time shows the same code.
            assertEquals(code, code(s.type("connect Alex").await("Alex could not join")));
            s.type("doorman info Alex").await("Alex has request #1 status awaiting_application, code " + code);
        }
    }

    @Test
    void approveLetsThePlayerInAndWhitelistsThem() throws Exception {
        // With the vanilla whitelist not respected, only membership lets Alex past Doorman;
        // approval still adds him to the vanilla whitelist, which is why turning it on later still
        // lets him in.
        try (ServerHarness s = new ServerHarness(folder, "respect-vanilla-whitelist: true", "respect-vanilla-whitelist: false")) {
            s.type("connect Alex").await("could not join");
            s.type("doorman approve Alex").await("Alex was approved.");
            // A second approval finds no open request.
            s.type("doorman approve Alex").await("Alex has no open request.");
            s.type("whitelist list").await("[Alex]");
            s.type("whitelist on").type("connect Alex").await("Alex joined the game");
            s.type("doorman info Alex").await("Alex is a member since");
        }
    }

    @Test
    void pendingListsSubmittedApplicationsAndDenyDecidesThem() throws Exception {
        try (ServerHarness s = new ServerHarness(folder)) {
            s.type("doorman pending").await("No applications are waiting for review.");
            String code = code(s.type("connect Alex").await("could not join"));
            // Redeems the code directly through the service with Discord id 4242, without going
            // through Discord.
            s.plugin.service().apply(code, "4242", Map.of());
            s.type("connect Alex").await("Alex could not join: Alex, your application is waiting for review.");
            s.type("doorman pending").await("1 application(s) waiting for review:\n#1 Alex Discord 4242, 1m ago");
            // The rest of the line after the name becomes the stored reason.
            s.type("doorman deny Alex too young").await("Alex was denied.");
            assertEquals("too young", s.plugin.service().findRequest(1).orElseThrow().reason());
            s.type("doorman pending").await("No applications are waiting for review.");
            s.type("doorman deny Alex").await("Alex has no open request.");
        }
    }

    @Test
    void revokeKicksAnOnlineMemberAndUnwhitelistsThem() throws Exception {
        try (ServerHarness s = new ServerHarness(folder)) {
            s.type("connect Alex").await("could not join");
            s.type("doorman approve Alex").await("approved");
            s.type("connect Alex").await("joined the game");
            // An online member is kicked with the revoked message and taken off the vanilla
            // whitelist.
            s.type("doorman revoke Alex").await("Alex was kicked: Your access to this server was revoked.");
            s.type("whitelist list").await("Whitelist (off): []");
            s.type("doorman revoke Alex").await("Alex is not a member.");
        }
    }

    @Test
    void reloadAppliesANewCodeLengthAndLanguage() throws Exception {
        try (ServerHarness s = new ServerHarness(folder)) {
            // Both edits take effect on reload: new codes have eight characters and texts are in
            // German.
            s.config("code-length: 6", "code-length: 8", "language: en", "language: de");
            s.type("doorman reload").await("Doorman-Konfiguration neu geladen.");
            String kick = s.type("connect Alex").await("Alex could not join: Willkommen, Alex!");
            assertEquals(8, code(kick).length());
        }
    }

    @Test
    void usageAndTabCompletion() throws Exception {
        try (ServerHarness s = new ServerHarness(folder)) {
            s.type("doorman").await("Doorman 1.0.0\n/doorman pending");
            s.type("tab doorman ").await("[pending, approve, deny, revoke, info, reload, help]");
            // As op, Alex joins and is online, which makes him a completion for info.
            s.type("op Alex").type("connect Alex").await("joined");
            s.type("tab doorman info a").await("[Alex]");
            // pending takes no player name, so nothing is completed.
            s.type("tab doorman pending a").await("[]");
        }
    }

    @Test
    void operatorsAndWhitelistedPlayersPassWhenTheSettingsSaySo() throws Exception {
        try (ServerHarness s = new ServerHarness(folder)) {
            // With the defaults, operators and whitelisted players join without being members, and
            // no request is created for them.
            s.type("op Alex").type("connect Alex").await("Alex joined the game");
            s.type("whitelist add Sam").type("connect Sam").await("Sam joined the game");
            s.type("doorman info Sam").await("Sam is no member and has no open request.");
            s.config("allow-operators: true", "allow-operators: false",
                    "respect-vanilla-whitelist: true", "respect-vanilla-whitelist: false");
            s.type("doorman reload").await("reloaded");
            // Each player disconnects first, so the next connect is checked again under the new
            // settings.
            s.type("disconnect Alex").type("connect Alex").await("Alex could not join: Welcome");
            s.type("disconnect Sam").type("connect Sam").await("Sam could not join: Welcome");
        }
    }

    @Test
    void aFailedCheckRefusesUnlessAllowOnError() throws Exception {
        try (ServerHarness s = new ServerHarness(folder)) {
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + s.file("doorman.db"))) {
                // Dropping the members table makes every access check fail.
                c.createStatement().executeUpdate("DROP TABLE doorman_members");
            }
            s.type("connect Alex").await("Alex could not join: Your access could not be checked.");
            // With allow-on-error true, a failed check lets the player in.
            s.config("allow-on-error: false", "allow-on-error: true");
            s.type("doorman reload").await("reloaded");
            s.type("connect Alex").await("Alex joined the game");
        }
    }
}
