/*
 * Runs DoormanService against a real JdbcStorage on a fresh SQLite file per test, with a clock the
 * tests move by hand and a list that records every published DoormanEvent. checkJoin issues codes,
 * which codeOf collects and apply redeems; approve, deny and revoke then decide on them. Each test
 * asserts the result type returned at every step and, where it matters, the last recorded event.
 */
package io.github.fendator.doorman.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.fendator.doorman.core.Results.ApplyResult;
import io.github.fendator.doorman.core.Results.JoinDecision;
import io.github.fendator.doorman.core.Results.ReviewResult;
import io.github.fendator.doorman.core.event.DoormanEvent;
import io.github.fendator.doorman.core.event.EventBus;
import io.github.fendator.doorman.core.model.RequestStatus;
import io.github.fendator.doorman.core.storage.Dialect;
import io.github.fendator.doorman.core.storage.JdbcStorage;

import java.nio.file.Path;
import java.sql.DriverManager;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The core jobs through DoormanService on JdbcStorage over SQLite. */
class DoormanServiceTest {

    /** A clock the test moves forward. */
    static final class TestClock extends Clock {
        /**
         * Fixed start instant; a test moves time by assigning now, and every instant() call sees
         * the change at once.
         */
        Instant now = Instant.parse("2026-01-01T12:00:00Z");

        @Override
        public ZoneId getZone() {
            return ZoneOffset.UTC;
        }

        /**
         * Returns itself rather than a copy, so the service always reads the one instant that the
         * test controls.
         */
        @Override
        public Clock withZone(ZoneId zone) {
            return this;
        }

        @Override
        public Instant instant() {
            return now;
        }
    }

    private final TestClock clock = new TestClock();
    private final List<DoormanEvent> events = new ArrayList<>();
    private DoormanService service;

    @BeforeEach
    void setUp(@TempDir Path dir) {
        String url = "jdbc:sqlite:" + dir.resolve("doorman.db");
        // A new database file in the JUnit temp folder for each test, so no rows carry over from
        // one test to the next.
        JdbcStorage storage = new JdbcStorage(() -> DriverManager.getConnection(url), Dialect.SQLITE, "doorman_");
        storage.init();
        EventBus bus = new EventBus(Logger.getLogger("test"));
        bus.subscribe(DoormanEvent.class, events::add);
        // In these tests the defaults act as six-character codes valid for 30 minutes and one
        // member per Discord account; the AccessSettings(6, 30 minutes, 0) used below lets one
        // account hold several members.
        service = new DoormanService(storage, bus, AccessSettings.defaults(), new CodeGenerator(), clock);
    }

    private String codeOf(String name) {
        // Fails the test unless the join was refused with NeedsApplication, then returns the code
        // that the refusal carries.
        JoinDecision decision = service.checkJoin(uuid(name), name);
        return assertInstanceOf(JoinDecision.NeedsApplication.class, decision).request().code();
    }

    private static UUID uuid(String name) {
        // A name-based UUID, so the same name always maps to the same player id across calls.
        return UUID.nameUUIDFromBytes(name.getBytes());
    }

    @Test
    void joinShowsTheSameCodeUntilItExpiresThenANewOne() {
        String code = codeOf("Alex");
        assertTrue(code.matches("[A-HJ-NP-Z2-9]{6}"), code);
        // 29 minutes in, the first code is still valid, so a second join shows it again instead of
        // issuing another.
        clock.now = clock.now.plus(Duration.ofMinutes(29));
        assertEquals(code, codeOf("Alex"));

        // At exactly 30 minutes the code counts as expired: the join issues a new one, and
        // redeeming the old one answers Expired.
        clock.now = clock.now.plus(Duration.ofMinutes(1));
        String fresh = codeOf("Alex");
        assertNotEquals(code, fresh);
        assertInstanceOf(ApplyResult.Expired.class, service.apply(code, "d1", Map.of()));
        // Two issued codes in total show that the repeated join at 29 minutes published no event.
        assertEquals(2, events.stream().filter(e -> e instanceof DoormanEvent.CodeIssued).count());
    }

    @Test
    void applyRedeemsACodeOnceAndAnswersEachOtherCase() {
        String code = codeOf("Alex");
        // For example the code "ABCDEF" is typed as "abc- DEF", which normalize turns back into
        // the code.
        String typed = code.substring(0, 3).toLowerCase() + "- " + code.substring(3);
        ApplyResult.Submitted submitted = assertInstanceOf(ApplyResult.Submitted.class,
                service.apply(typed, "d1", Map.of("age", "20")));
        assertEquals("d1", submitted.request().discordId());
        assertEquals(Map.of("age", "20"), service.findRequest(submitted.request().id()).orElseThrow().answers());
        assertInstanceOf(DoormanEvent.RequestSubmitted.class, events.getLast());
        assertInstanceOf(JoinDecision.PendingReview.class, service.checkJoin(uuid("Alex"), "Alex"));

        assertInstanceOf(ApplyResult.AlreadyUsed.class, service.apply(code, "d2", Map.of()));
        assertInstanceOf(ApplyResult.UnknownCode.class, service.apply("ZZZZZZ", "d1", Map.of()));
        // " - " normalizes to an empty code, which is answered as unknown rather than failing.
        assertInstanceOf(ApplyResult.UnknownCode.class, service.apply(" - ", "d1", Map.of()));

        String expired = codeOf("Sam");
        clock.now = clock.now.plus(Duration.ofMinutes(30));
        assertInstanceOf(ApplyResult.Expired.class, service.apply(expired, "d1", Map.of()));
    }

    @Test
    void aDiscordAccountAtItsLimitAndAMemberAreRefused() {
        String alex = codeOf("Alex");
        service.apply(alex, "d1", Map.of());
        service.approveByName("Alex", "Console");
        // Alex, approved with d1, fills that account's single slot, so a second player's code
        // redeemed from d1 is refused.
        assertInstanceOf(ApplyResult.AccountLimitReached.class, service.apply(codeOf("Sam"), "d1", Map.of()));
        // Once Alex is a member, redeeming his used code from another account answers
        // AlreadyMember rather than AlreadyUsed.
        assertInstanceOf(ApplyResult.AlreadyMember.class, service.apply(alex, "d2", Map.of()));

        service.updateSettings(new AccessSettings(6, Duration.ofMinutes(30), 0));
        assertInstanceOf(ApplyResult.Submitted.class, service.apply(codeOf("Kim"), "d1", Map.of()));
    }

    @Test
    void approveAndDenyByIdAndByNameDecideOnlyOpenRequests() {
        service.apply(codeOf("Alex"), "d1", Map.of());
        // Lookup by name ignores case: "alex" finds Alex's open request.
        ReviewResult.Approved approved = assertInstanceOf(ReviewResult.Approved.class,
                service.approveByName("alex", "Console"));
        assertEquals("d1", approved.member().discordId());
        assertEquals(RequestStatus.APPROVED, service.findRequest(approved.request().id()).orElseThrow().status());
        assertInstanceOf(DoormanEvent.RequestApproved.class, events.getLast());
        assertInstanceOf(JoinDecision.Allowed.class, service.checkJoin(uuid("Alex"), "Alex"));
        assertInstanceOf(ReviewResult.NotOpen.class, service.deny(approved.request().id(), "Console", "late"));
        // By name, a player with no open request answers NotFound, while by id an already decided
        // request answers NotOpen.
        assertInstanceOf(ReviewResult.NotFound.class, service.approveByName("Alex", "Console"));
        assertInstanceOf(ReviewResult.NotFound.class, service.approve(999, "Console"));

        // Sam never applied, yet his request awaiting an application is already open and can be
        // denied by id.
        codeOf("Sam");
        long sam = service.findOpenRequestByName("Sam").orElseThrow().id();
        ReviewResult.Denied denied = assertInstanceOf(ReviewResult.Denied.class, service.deny(sam, "Bob", "  too young "));
        // The reason is trimmed, and a blank one is stored as null, as Kim's denial below shows.
        assertEquals("too young", denied.request().reason());
        assertInstanceOf(DoormanEvent.RequestDenied.class, events.getLast());
        assertInstanceOf(ReviewResult.NotOpen.class, service.approve(sam, "Bob"));

        codeOf("Kim");
        ReviewResult.Denied noReason = assertInstanceOf(ReviewResult.Denied.class, service.denyByName("Kim", "Bob", " "));
        assertNull(noReason.request().reason());
        // Empty because Alex was approved and both Sam and Kim were denied.
        assertTrue(service.pendingRequests(20).isEmpty());
    }

    @Test
    void revokeByNameAndByDiscordRemovesMembers() {
        service.updateSettings(new AccessSettings(6, Duration.ofMinutes(30), 0));
        for (String name : List.of("Alex", "Sam", "Kim")) {
            // d1 ends up linked to Alex and Sam, and d2 to Kim.
            service.apply(codeOf(name), name.equals("Kim") ? "d2" : "d1", Map.of());
            service.approveByName(name, "Console");
        }
        assertEquals("Kim", service.revokeByName("kim", "Console", "gone").orElseThrow().playerName());
        DoormanEvent.MemberRevoked revoked = assertInstanceOf(DoormanEvent.MemberRevoked.class, events.getLast());
        assertEquals("Console", revoked.by());
        assertTrue(service.revokeByName("Kim", "Console", "gone").isEmpty());

        // Revoking by Discord account removes every member linked to it, here Alex and Sam.
        assertEquals(2, service.revokeByDiscord("d1", "left", "left").size());
        assertTrue(service.findMemberByName("Alex").isEmpty());
        // A revoked player is back to needing an application.
        assertInstanceOf(JoinDecision.NeedsApplication.class, service.checkJoin(uuid("Alex"), "Alex"));
    }
}
