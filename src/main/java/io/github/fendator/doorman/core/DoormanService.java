/*
 * Runs an access gate in three stages. A player who joins without membership gets a short code
 * tied to an open request. That code is redeemed from a Discord account to submit an application.
 * A reviewer then approves it, which creates a member, or denies it. Each transition reads a
 * request, builds a changed copy and writes it only if storage still holds the status it read; a
 * lost write is reported with the current state, not retried, and events are published only after
 * a write succeeds. Code expiry is checked lazily, on join and on apply.
 */
package io.github.fendator.doorman.core;

import io.github.fendator.doorman.core.Results.ApplyResult;
import io.github.fendator.doorman.core.Results.JoinDecision;
import io.github.fendator.doorman.core.Results.ReviewResult;
import io.github.fendator.doorman.core.event.DoormanEvent;
import io.github.fendator.doorman.core.event.EventBus;
import io.github.fendator.doorman.core.model.AccessRequest;
import io.github.fendator.doorman.core.model.Member;
import io.github.fendator.doorman.core.model.RequestStatus;
import io.github.fendator.doorman.core.storage.Storage;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * The Doorman business rules: issuing a code, registering a member, approving or denying.
 *
 * <p>State changes are made compare-and-swap style through the {@link Storage} port: the open
 * request a method read is only updated if it is still in that state, so racing actions resolve
 * to one winner instead of a duplicate member. Notifications are published to the
 * {@link EventBus}. Outcomes are returned as sealed results.
 */
public final class DoormanService {

    /**
     * Each attempt draws a fresh code and skips it if any request already holds it; after 20
     * collisions issueCode throws instead of looping forever.
     */
    private static final int MAX_CODE_ATTEMPTS = 20;

    private final Storage storage;
    private final EventBus events;
    private final CodeGenerator codes;
    private final Clock clock;
    /**
     * Volatile so a replacement made through updateSettings is seen by other threads. It is read
     * on every call, so a new validity also applies to codes already issued: a code created at
     * 10:00 under 30 minutes counts as expired at 10:15 once validity drops to 10 minutes.
     */
    private volatile AccessSettings settings;

    public DoormanService(Storage storage, EventBus events, AccessSettings settings) {
        // Uses a default CodeGenerator and the UTC system clock; the other constructor lets
        // callers supply both, for example a fixed clock.
        this(storage, events, settings, new CodeGenerator(), Clock.systemUTC());
    }

    public DoormanService(Storage storage, EventBus events, AccessSettings settings,
                          CodeGenerator codes, Clock clock) {
        this.storage = Objects.requireNonNull(storage, "storage");
        this.events = Objects.requireNonNull(events, "events");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.codes = Objects.requireNonNull(codes, "codes");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    // ---- settings & wiring -----------------------------------------------------------------

    public AccessSettings settings() {
        return settings;
    }

    /** Replaces the live settings. */
    public void updateSettings(AccessSettings newSettings) {
        this.settings = Objects.requireNonNull(newSettings, "settings");
    }

    public EventBus events() {
        return events;
    }

    // ---- join flow -------------------------------------------------------------------------

    /**
     * Decides whether a joining player may enter. Registered players pass straight through;
     * anyone else is shown their code, reusing an outstanding one if they already have it.
     */
    public JoinDecision checkJoin(UUID playerUuid, String playerName) {
        Optional<Member> member = storage.findMember(playerUuid);
        if (member.isPresent()) {
            Member m = member.get();
            // Members are looked up by UUID, so a player who changed name keeps membership; the
            // stored name is refreshed so name-based lookups find the new one.
            if (!m.playerName().equals(playerName)) {
                m = m.withName(playerName);
                storage.saveMember(m);
            }
            return new JoinDecision.Allowed(m);
        }

        Optional<AccessRequest> open = storage.findOpenRequest(playerUuid);
        if (open.isPresent()) {
            AccessRequest request = open.get();
            // Only AWAITING_APPLICATION requests can expire, so a submitted application waits for
            // review with no time limit.
            if (request.status() == RequestStatus.SUBMITTED) {
                return new JoinDecision.PendingReview(request);
            }
            // A still-valid request is reused, so rejoining shows the same code and deadline
            // rather than issuing a new one.
            if (!isExpired(request)) {
                return new JoinDecision.NeedsApplication(request, expiresAt(request));
            }
            // The result of the conditional write is not checked; a fresh code is issued either
            // way.
            expire(request);
        }

        AccessRequest issued = issueCode(playerUuid, playerName);
        // Published only when a code is newly issued, not when an outstanding one is shown again.
        events.publish(new DoormanEvent.CodeIssued(issued));
        return new JoinDecision.NeedsApplication(issued, expiresAt(issued));
    }

    private AccessRequest issueCode(UUID playerUuid, String playerName) {
        Instant now = clock.instant();
        for (int attempt = 0; attempt < MAX_CODE_ATTEMPTS; attempt++) {
            String code = codes.next(settings.codeLength());
            if (storage.findRequestByCode(code).isPresent()) {
                continue;
            }
            AccessRequest fresh = new AccessRequest(
                    0, code, playerUuid, playerName, null,
                    RequestStatus.AWAITING_APPLICATION, Map.of(), now, now,
                    null, null, null);
            // Callers receive what insertRequest returns, not the local fresh value.
            return storage.insertRequest(fresh);
        }
        throw new IllegalStateException("Could not find a free code after " + MAX_CODE_ATTEMPTS
                + " attempts; raise code-length");
    }

    /**
     * Redeems a code on behalf of the given Discord account, submitting the application for
     * review.
     */
    public ApplyResult apply(String rawCode, String discordId, Map<String, String> answers) {
        Objects.requireNonNull(discordId, "discordId");
        String code = CodeGenerator.normalize(rawCode);
        // An input that normalizes to nothing is rejected without a storage lookup.
        if (code.isEmpty()) {
            return new ApplyResult.UnknownCode();
        }
        Optional<AccessRequest> found = storage.findRequestByCode(code);
        if (found.isEmpty()) {
            return new ApplyResult.UnknownCode();
        }
        AccessRequest request = found.get();

        // Checked before the request's status, so a player who is already a member gets
        // AlreadyMember even if this code was approved or expired.
        Optional<Member> existing = storage.findMember(request.playerUuid());
        if (existing.isPresent()) {
            return new ApplyResult.AlreadyMember(existing.get());
        }
        if (request.status() == RequestStatus.EXPIRED) {
            return new ApplyResult.Expired(request);
        }
        // Covers approved/denied as well as SUBMITTED (someone already applied with this code).
        if (request.status() != RequestStatus.AWAITING_APPLICATION) {
            return new ApplyResult.AlreadyUsed(request);
        }
        // The Expired result carries a locally built EXPIRED copy, whatever the outcome of the
        // write in expire.
        if (isExpired(request)) {
            expire(request);
            return new ApplyResult.Expired(request.withStatus(RequestStatus.EXPIRED, clock.instant()));
        }

        int limit = settings.maxAccountsPerDiscord();
        // A limit of 0 disables the check. Only existing members are counted: with limit 1 and one
        // member already linked to this Discord id, the call is refused. Applications still
        // awaiting review are not counted.
        if (limit > 0 && storage.findMembersByDiscord(discordId).size() >= limit) {
            return new ApplyResult.AccountLimitReached(limit);
        }

        AccessRequest submitted = request.withApplication(discordId, answers, clock.instant());
        // The write succeeds only if the request is still AWAITING_APPLICATION. If it fails, the
        // request is re-read and reported as AlreadyUsed, or as UnknownCode if it no longer
        // exists.
        if (!storage.updateRequestIfStatus(submitted, RequestStatus.AWAITING_APPLICATION)) {
            // A concurrent action changed the request between our read and this write.
            return storage.findRequest(request.id())
                    .<ApplyResult>map(ApplyResult.AlreadyUsed::new)
                    .orElseGet(ApplyResult.UnknownCode::new);
        }
        events.publish(new DoormanEvent.RequestSubmitted(submitted));
        return new ApplyResult.Submitted(submitted);
    }

    // ---- review flow -----------------------------------------------------------------------

    public ReviewResult approve(long requestId, String reviewer) {
        // Lookup by id and lookup by player name both end in the private approve, which holds the
        // rules.
        return storage.findRequest(requestId)
                .map(r -> approve(r, reviewer))
                .orElseGet(ReviewResult.NotFound::new);
    }

    public ReviewResult approveByName(String playerName, String reviewer) {
        return storage.findOpenRequestByName(playerName)
                .map(r -> approve(r, reviewer))
                .orElseGet(ReviewResult.NotFound::new);
    }

    private ReviewResult approve(AccessRequest request, String reviewer) {
        if (!request.status().isOpen()) {
            return new ReviewResult.NotOpen(request);
        }
        Instant now = clock.instant();
        AccessRequest approved = request.withDecision(RequestStatus.APPROVED, reviewer, null, now);
        // The expected status is the one just read, not a fixed value, so exactly one of two
        // racing reviewers wins. The loser reports the request as it now stands, falling back to
        // the copy it read if it is gone.
        if (!storage.updateRequestIfStatus(approved, request.status())) {
            return new ReviewResult.NotOpen(
                    storage.findRequest(request.id()).orElse(request));
        }
        // Saved only after the request write succeeds, so a lost race never creates a member. The
        // member takes its name and Discord id from the request.
        Member member = new Member(request.playerUuid(), request.playerName(),
                request.discordId(), now, reviewer);
        storage.saveMember(member);
        events.publish(new DoormanEvent.RequestApproved(approved, member));
        return new ReviewResult.Approved(approved, member);
    }

    public ReviewResult deny(long requestId, String reviewer, String reason) {
        return storage.findRequest(requestId)
                .map(r -> deny(r, reviewer, reason))
                .orElseGet(ReviewResult.NotFound::new);
    }

    public ReviewResult denyByName(String playerName, String reviewer, String reason) {
        return storage.findOpenRequestByName(playerName)
                .map(r -> deny(r, reviewer, reason))
                .orElseGet(ReviewResult.NotFound::new);
    }

    private ReviewResult deny(AccessRequest request, String reviewer, String reason) {
        if (!request.status().isOpen()) {
            return new ReviewResult.NotOpen(request);
        }
        // A null or blank reason becomes null; any other reason is trimmed, e.g. "  spam \n"
        // becomes "spam".
        String cleanReason = reason == null || reason.isBlank() ? null : reason.strip();
        AccessRequest denied = request.withDecision(RequestStatus.DENIED, reviewer,
                cleanReason, clock.instant());
        if (!storage.updateRequestIfStatus(denied, request.status())) {
            return new ReviewResult.NotOpen(
                    storage.findRequest(request.id()).orElse(request));
        }
        events.publish(new DoormanEvent.RequestDenied(denied));
        return new ReviewResult.Denied(denied);
    }

    public void setReviewMessageId(long requestId, String messageId) {
        storage.setReviewMessageId(requestId, messageId);
    }

    // ---- queries ---------------------------------------------------------------------------

    public Optional<Member> findMember(UUID playerUuid) {
        return storage.findMember(playerUuid);
    }

    public Optional<Member> findMemberByName(String playerName) {
        return storage.findMemberByName(playerName);
    }

    public Optional<AccessRequest> findRequest(long id) {
        return storage.findRequest(id);
    }

    public Optional<AccessRequest> findOpenRequestByName(String playerName) {
        return storage.findOpenRequestByName(playerName);
    }

    public List<AccessRequest> pendingRequests(int limit) {
        // Only SUBMITTED requests, the ones awaiting a reviewer, up to the given limit.
        return storage.findRequests(RequestStatus.SUBMITTED, limit);
    }

    // ---- revocation ------------------------------------------------------------------------

    /** @return the member found by that name, or empty if that name was not a member */
    public Optional<Member> revokeByName(String playerName, String by, String reason) {
        Optional<Member> member = storage.findMemberByName(playerName);
        // The member found is returned even if the delete reported nothing removed.
        member.ifPresent(m -> revoke(m, by, reason));
        return member;
    }

    /** @return every member removed */
    public List<Member> revokeByDiscord(String discordId, String by, String reason) {
        var revoked = new ArrayList<Member>();
        // Only members whose delete succeeded are added to the returned list.
        for (Member m : storage.findMembersByDiscord(discordId)) {
            if (revoke(m, by, reason)) {
                revoked.add(m);
            }
        }
        return revoked;
    }

    private boolean revoke(Member member, String by, String reason) {
        // The event is published only when storage reports a removal, so revoking the same member
        // twice publishes it once.
        if (!storage.deleteMember(member.playerUuid())) {
            return false;
        }
        events.publish(new DoormanEvent.MemberRevoked(member, by, reason));
        return true;
    }

    // ---- expiry ----------------------------------------------------------------------------

    private Instant expiresAt(AccessRequest request) {
        // Counted from the request's createdAt; a code created at 12:00 with 30 minutes of
        // validity expires at 12:30.
        return request.createdAt().plus(settings.codeValidity());
    }

    private boolean isExpired(AccessRequest request) {
        // At exactly expiresAt the code already counts as expired, since only instants strictly
        // before it are valid.
        return request.status() == RequestStatus.AWAITING_APPLICATION
                && !clock.instant().isBefore(expiresAt(request));
    }

    private void expire(AccessRequest request) {
        // Conditional on the status that was read, so a request another action has just changed is
        // left alone without an error.
        storage.updateRequestIfStatus(request.withStatus(RequestStatus.EXPIRED, clock.instant()),
                request.status());
    }
}
